/*
 * Accepts a trimmed signed integer or decimal, with either a dot or a comma as the decimal mark,
 * such as "-3,5".
 */
package io.cyrizo.detective;

import java.util.regex.Pattern;

public class NumericDetective {
	private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+([.,]\\d+)?");

	public static boolean doDetect(String text) {
		return text != null && NUMBER.matcher(text.trim()).matches();
	}
}
