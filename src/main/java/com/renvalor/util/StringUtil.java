/*
 * trim drops all characters up to space, so null, "" and "\t " are all invalid.
 */
package com.renvalor.util;

public class StringUtil {

	/**
	 * A string is valid when it holds at least one character that is not white space.
	 */
	public static boolean isValid(String text) {
		return text != null && !text.trim().isEmpty();
	}
}
