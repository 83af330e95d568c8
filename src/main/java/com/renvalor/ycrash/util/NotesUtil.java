/*
 * Records an error count in an incident's notes file by appending one line through StoreMan.
 */
package com.renvalor.ycrash.util;

import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.Arrays;

public class NotesUtil {

	/**
	 * Appends "key=count" to the notes of the incident in storageDir, the key being the error
	 * type's.
	 */
	public static void writeErrorCountToNotes(StoreMan storeMan, NotesParser.ErrorType errorType, int count, StringBuilder storageDir) {
		// The path is storageDir followed directly by the notes file name. Calling again for the
		// same error type adds another line; it does not replace the earlier one.
		storeMan.createOrAppend(storageDir + YCrashDataType.NOTES.fileName(), Arrays.asList(errorType.getError() + "=" + count));
	}
}
