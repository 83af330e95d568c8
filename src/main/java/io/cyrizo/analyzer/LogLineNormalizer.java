/*
 * Turns a raw log line into a template through three regex replacements applied in a fixed order.
 * A null line becomes the empty string.
 */
package io.cyrizo.analyzer;

import java.util.regex.Pattern;

/**
 * Replaces the parts of a log line that change from one occurrence to the next (ids, addresses,
 * numbers) with "*", so that lines of the same statement read alike. "Took 42ms for user 7"
 * becomes "Took *ms for user *".
 */
public class LogLineNormalizer {
	private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
	private static final Pattern HEX = Pattern.compile("\\b0[xX][0-9a-fA-F]+\\b");
	private static final Pattern NUMBER = Pattern.compile("\\d+");

	public static String normalizeLogLine(String line) {
		if (line == null) {
			return "";
		}
		// UUIDs are masked first, because masking digits first would break them into pieces the
		// UUID pattern no longer matches.
		String normalized = UUID.matcher(line).replaceAll("*");
		normalized = HEX.matcher(normalized).replaceAll("*");
		// Hex is masked before plain numbers, so "0x1F" becomes "*" rather than "*x*F". Each run
		// of digits collapses to one "*", and the trim comes last.
		return NUMBER.matcher(normalized).replaceAll("*").trim();
	}
}
