/*
 * Turns binary data into text that can be used in paths.
 */
package com.renvalor.util;

import java.util.Base64;

public class CodecUtil {

	/**
	 * Base64 with the URL and file name safe alphabet ('-' and '_' for '+' and '/'), so that the
	 * result can be used as a folder name.
	 */
	public static String base64Encode(byte[] bytes) {
		// Padding is kept: 16 bytes encode to 24 characters ending in "==".
		return Base64.getUrlEncoder().encodeToString(bytes);
	}
}
