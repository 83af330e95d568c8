/*
 * Matches a trimmed text as a UUID: hex groups of 8, 4, 4, 4 and 12, in either case. The version
 * and variant digits are not checked.
 */
package io.cyrizo.detective;

import java.util.regex.Pattern;

public class UUIDDetective {
	private static final Pattern UUID = Pattern.compile(
			"[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	public static boolean doDetect(String text) {
		return text != null && UUID.matcher(text.trim()).matches();
	}
}
