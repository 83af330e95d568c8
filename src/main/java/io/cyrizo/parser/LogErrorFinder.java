/*
 * Finds an error name, a token ending in "error" or "exception", in a log line and returns it,
 * plus the rest of the line when a ':' follows. Matching runs on a lowercase copy, while the
 * returned text keeps the original case. findErrorPattern locates a bounded occurrence with
 * hasErrorPattern, then extractErrorMessage walks back to the token's start and accepts only a
 * compound name, not the bare word. isSeriousError separately checks a message against the
 * ResidentLogError patterns.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.entity.LogLevel;
import io.cyrizo.entity.ResidentLogError;
import io.cyrizo.entity.StaticDelimiterType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogErrorFinder {
	
	private static final Logger s_logger = LogManager.getLogger(LogErrorFinder.class);
	public static final String[] ERROR_PATTERNS = { "error", "exception" };

	/**
	 * The characters that end an error token when walking backwards include every
	 * StaticDelimiterType token, a space and a double quote.
	 */
	public static final char[] DELIMITERS = initDelimiters();
	
	public static char[] initDelimiters() {
		char[] delimiters = new char[StaticDelimiterType.values().length + 3];
		int counter = 0;
		for (StaticDelimiterType staticDelimiter : StaticDelimiterType.values()) {
			delimiters[counter++] = staticDelimiter.token();
		}
		delimiters[counter++] = ' ';
		delimiters[counter++] = '\"';
		return delimiters;
	}
	
	public static String findErrorPattern(String text, LogLevel logLevel) {
		return findErrorPattern(text, ERROR_PATTERNS, logLevel);
	}

	public static String findErrorPattern(String text, String[] patterns, LogLevel logLevel) {
		int fromIndex;
		String errorMessage;
		try {
			if (!StringUtil.isValid(text)) {
				return null;
			}

			// Debug, verbose and trace lines never yield an error; a null logLevel passes this
			// check.
			if (logLevel == LogLevel.DEBUG || logLevel == LogLevel.VERBOSE || logLevel == LogLevel.TRACE) {
				return null;
			}

			// Lowercasing makes the search case-insensitive, while text is kept for the returned
			// message.
			String lowerCaseText = text.toLowerCase();
			// Patterns are tried in order and the first message found wins, so "error" is tried
			// before "exception".
			for (String errorPattern : patterns) {
				fromIndex = 0;
				// fromIndex is raised before each check. After a hit, extraction uses the
				// pattern's last occurrence, and the next check starts past it, so each pattern
				// gets at most one extraction attempt.
				while (hasErrorPattern(lowerCaseText, errorPattern, ++fromIndex)) {
					fromIndex = lowerCaseText.lastIndexOf(errorPattern);
					errorMessage = extractErrorMessage(text, lowerCaseText, errorPattern, fromIndex);
					if (errorMessage != null) {
						return errorMessage;
					}	
				}
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to track error count: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/*
	 * Check if the text contains :[ or ," or [{
	 */
	private static boolean isPartOfJson(String text) {
		if (text.contains(":[") || text.contains(",\"") || text.contains("[{")) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Returns true for the first occurrence at or after fromIndex that ends the text, or that is
	 * followed by a space, ':', an apostrophe or a double quote while the line has no JSON
	 * markers; otherwise it retries after that occurrence. Example: "nullpointerexception: x"
	 * matches because ':' follows "exception", while "exceptions" never matches.
	 */
	private static boolean hasErrorPattern(String lowerCaseText, String errorPattern,
			int fromIndex) {
		try {
			int index = lowerCaseText.indexOf(errorPattern, fromIndex);
			if (index == -1) {
				return Boolean.FALSE;
			}
			int patternEnd = index + errorPattern.length();
			if (patternEnd == lowerCaseText.length()) {
				return Boolean.TRUE;
			}
			Character nextChar = lowerCaseText.charAt(patternEnd);
			// isPartOfJson looks at the whole line, so in JSON-like text only an occurrence at the
			// very end can match.
			if ((nextChar == ' ' || nextChar == ':' || nextChar == '\'' || nextChar == '\"') && !isPartOfJson(lowerCaseText)) {
				return Boolean.TRUE;
			} 
			return hasErrorPattern(lowerCaseText, errorPattern, patternEnd);
		} catch (Exception e) {
			s_logger.error("Failed in hasErrorPattern: " + lowerCaseText + ", " + errorPattern + ", "
					+ ExceptionUtil.getDetails(e)); 
		}
		return Boolean.FALSE;
	}


	/**
	 * Walks back from the pattern's start to the nearest delimiter, or to index 0, and takes the
	 * token from there through the pattern's end. The bare pattern and tokens with characters
	 * other than lowercase letters, digits and dots are rejected. Example: in "got FooError: bad",
	 * with the space as nearest delimiter, the token is "FooError", and the following ':' adds ":
	 * bad".
	 */
	private static String extractErrorMessage(String text, String lowerCaseText, String errorPattern, int startIndex) {
		String errorMessage = null;
		String lowerCaseErrorMessage = null;
		int endIndex = startIndex + errorPattern.length();
		for (; startIndex >= 0; startIndex--) {
			char currentCharacter = text.charAt(startIndex);
			if (isDelimiter(currentCharacter)) {
				errorMessage = text.substring(startIndex + 1, endIndex);
				lowerCaseErrorMessage = lowerCaseText.substring(startIndex + 1, endIndex);
			} else if (startIndex == 0) {
				errorMessage = text.substring(startIndex, endIndex);
				lowerCaseErrorMessage = lowerCaseText.substring(startIndex, endIndex);
			}
			if (errorMessage != null) {
				if (lowerCaseErrorMessage.equals(errorPattern)) {
					return null;
				}
				if (!lowerCaseErrorMessage.matches("[a-z0-9.]+")) {
					return null;
				}
				return extractErorMessageWithHint(text, errorMessage, endIndex);
			}
		}
		return null;
	}

	// Appends the rest of the text when the error name is followed by ':'
	public static String extractErorMessageWithHint(String text, String errorMessage, int startIndex) {
		// A name that ends the text has nothing to append.
		if (startIndex >= text.length()) {
			return errorMessage;
		}
		char currentCharacter = text.charAt(startIndex);
		if (currentCharacter != ':') {
			return errorMessage;
		}
		return errorMessage + text.substring(startIndex, text.length());
	}
		
	private static boolean isDelimiter(char currentCharacter) {
		for (char delimiter : DELIMITERS) {
			if (currentCharacter == delimiter) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * True when the message contains any ResidentLogError match pattern; a null message throws
	 * inside the try and yields false.
	 */
	public static boolean isSeriousError(String errorMsg) {
		try {
			for (ResidentLogError residentLogError : ResidentLogError.values()) {
				if (errorMsg.contains(residentLogError.getMatchPattern())) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed in isSeriousError: " + errorMsg + ", " + 
		ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

}
