/*
 * Two formatters that both accept null: getDetails prints the full stack trace into a string, and
 * getBriefDetails keeps one line.
 */
package com.renvalor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception into text for the log: the full stack trace, or a one-line summary.
 */
public class ExceptionUtil {

	public static String getDetails(Exception e) {
		if (e == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		// printStackTrace includes causes and suppressed exceptions, so the text can run to many
		// lines.
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * The exception's class and message, and the place it was thrown from.
	 */
	public static String getBriefDetails(Exception e) {
		if (e == null) {
			return "";
		}
		StackTraceElement[] trace = e.getStackTrace();
		// toString gives the class and message, e.g. java.io.IOException: denied. trace[0] is the
		// frame the exception was thrown from, and it is left out when the trace is empty.
		return e + (trace.length > 0 ? " at " + trace[0] : "");
	}
}
