/*
 * Tests a line for an error by delegating to LogErrorFinder, passing null as its second argument.
 */
package io.cyrizo.detective;

import io.cyrizo.parser.LogErrorFinder;

public class ErrorDetective {

	/**
	 * A line holds an error when LogErrorFinder finds an error or exception name in it.
	 */
	public static boolean containsError(String text) {
		return LogErrorFinder.findErrorPattern(text, null) != null;
	}
}
