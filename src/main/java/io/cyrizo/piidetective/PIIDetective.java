/*
 * Each kind of personal data compiles its regex once and redacts by replacing every match with its
 * name in braces. Null text gives null back.
 */
package io.cyrizo.piidetective;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kinds of personal data found in log text. Each replaces every value of its kind by its name in
 * braces, so "mail jane@acme.com" becomes "mail {EMAIL}".
 */
public enum PIIDetective {
	EMAIL("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"),
	/**
	 * Matches 13 to 16 digits, each optionally followed by a space or a dash, so "4111 1111 1111
	 * 1111" becomes {CREDIT_CARD}.
	 */
	CREDIT_CARD("\\b(?:\\d[ -]?){12,15}\\d\\b"),
	SSN("\\b\\d{3}-\\d{2}-\\d{4}\\b"),
	/**
	 * The lookbehind stops a match that starts inside a word or right after a dash, so a longer
	 * run of digits joined by dashes is not taken as a phone number.
	 */
	PHONE("(?<![\\w-])(?:\\+\\d{1,3}[ -]?)?\\(?\\d{3}\\)?[ .-]\\d{3}[ .-]\\d{4}\\b"),
	IP_ADDRESS("\\b(?:(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\b");

	private Pattern pattern;

	private PIIDetective(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	public String detectRedact(String text) {
		if (text == null) {
			return null;
		}
		// quoteReplacement keeps the braces and name literal, so the replacement is never read as
		// a group reference.
		return pattern.matcher(text).replaceAll(Matcher.quoteReplacement("{" + name() + "}"));
	}
}
