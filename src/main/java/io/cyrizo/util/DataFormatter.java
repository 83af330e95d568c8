/*
 * Formats a millisecond count as a readable duration.
 */
package io.cyrizo.util;

public class DataFormatter {

	/**
	 * A duration for people to read, such as "1 day 2 hrs 5 mins 3 secs"; the milliseconds are
	 * shown only when asked for. Zero parts are left out, and a duration under a second gives
	 * "0 secs" without them.
	 */
	public static String prettyTime(long millis, boolean showMillis) {
		// Each part is the remainder within its unit, so 4000 gives {0, 0, 0, 4, 0}, which prints
		// as "4 secs".
		long[] values = { millis / 86_400_000, millis / 3_600_000 % 24, millis / 60_000 % 60, millis / 1000 % 60,
				showMillis ? millis % 1000 : 0 };
		String[] units = { "day", "hr", "min", "sec", "ms" };
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (values[i] > 0) {
				// Only the four larger units take a plural "s" and "ms" never does, so 1500 with
				// millis shown gives "1 sec 500 ms".
				text.append(text.length() > 0 ? " " : "").append(values[i]).append(' ').append(units[i])
						.append(values[i] > 1 && i < 4 ? "s" : "");
			}
		}
		// A negative count also ends here, because none of its parts is above zero.
		return text.length() > 0 ? text.toString() : "0 secs";
	}
}
