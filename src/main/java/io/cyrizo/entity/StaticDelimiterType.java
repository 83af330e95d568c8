/*
 * Candidate fixed separators, which StaticDelimiterDetector tries in declaration order.
 */
package io.cyrizo.entity;

import java.util.regex.Pattern;

/**
 * Fixed characters that split every line of a log into the same columns.
 */
public enum StaticDelimiterType {
	/**
	 * When two types are supported by the same number of lines, the earlier constant wins, because
	 * the detector replaces its winner only on a strictly larger line count.
	 */
	PIPE('|'), TAB('\t'), SEMICOLON(';'), COMMA(',');

	private char token;

	private StaticDelimiterType(char token) {
		this.token = token;
	}

	public char token() {
		return token;
	}

	/**
	 * The token as a pattern for String.split, quoted so that '|' splits on itself.
	 */
	public String tokenString() {
		return Pattern.quote(String.valueOf(token));
	}
}
