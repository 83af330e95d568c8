/*
 * Recognises a timestamp by trying a fixed list of formatter patterns in order. It returns the
 * first pattern that reads the whole text and also yields valid field values. The formatters are
 * built once at class load, in English, at the same indexes as PATTERNS.
 */
package io.cyrizo.detective;

import java.text.ParsePosition;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the DateTimeFormatter pattern of a timestamp text, such as "yyyy-MM-dd HH:mm:ss,SSS" for
 * "2024-05-01 10:00:03,411". A date alone or a time alone is recognised too, so that the words of
 * a split timestamp can be joined again.
 */
public class TimestampDetective {

	/**
	 * Tried in order, the fuller patterns before the ones they start with.
	 */
	public static final String[] PATTERNS = {
			"yyyy-MM-dd HH:mm:ss,SSS", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
			"yyyy/MM/dd HH:mm:ss,SSS", "yyyy/MM/dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss", "dd-MM-yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss",
			"dd/MMM/yyyy:HH:mm:ss Z", "dd MMM yyyy HH:mm:ss,SSS", "dd MMM yyyy HH:mm:ss",
			"MMM dd, yyyy h:mm:ss a", "MMM dd HH:mm:ss", "MM-dd HH:mm:ss.SSS",
			"yyyy-MM-dd", "yyyy/MM/dd", "HH:mm:ss,SSS", "HH:mm:ss.SSS", "HH:mm:ss" };

	/**
	 * Kept at the same index as PATTERNS, so doDetect can return PATTERNS[i] for
	 * FORMATTERS.get(i). Reordering one list without the other breaks this.
	 */
	private static final List<DateTimeFormatter> FORMATTERS = new ArrayList<>();
	static {
		for (String pattern : PATTERNS) {
			FORMATTERS.add(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
		}
	}

	/**
	 * Returns the pattern that reads the whole text, or null when none does.
	 */
	public static String doDetect(String text) {
		// Under 8 characters no pattern can fit, since the shortest, "HH:mm:ss", needs 8. A first
		// character that is not a letter or digit, such as '[', rules the word out at once.
		if (text == null || text.length() < 8 || !Character.isLetterOrDigit(text.charAt(0))) {
			return null;
		}
		for (int i = 0; i < PATTERNS.length; i++) {
			// The unresolved parse throws nothing, so most words are turned down cheaply; the full
			// parse then checks the values, such as a month of 13.
			ParsePosition position = new ParsePosition(0);
			// Reaching the end of the text is required, so a pattern that reads only a prefix is
			// turned down. "yyyy-MM-dd" reads only ten characters of "2024-05-01 10:00:03" and
			// fails this check.
			if (FORMATTERS.get(i).parseUnresolved(text, position) == null || position.getIndex() != text.length()) {
				continue;
			}
			try {
				// Any exception from the resolving parse, not only a parse failure, moves the loop
				// on to the next pattern.
				FORMATTERS.get(i).parse(text);
				return PATTERNS[i];
			} catch (Exception e) {
				// not this pattern
			}
		}
		return null;
	}
}
