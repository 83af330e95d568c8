/*
 * An ASCII-only filter: accented letters are dropped too, so "é-1" gives "1".
 */
package com.renvalor.util;

public class TextUtil {

	/**
	 * Keeps only the letters A-Z, a-z and the digits 0-9. A null text stays null.
	 */
	public static String removeNonAlphanumeric(String text) {
		if (text == null) {
			return null;
		}
		return text.replaceAll("[^A-Za-z0-9]", "");
	}
}
