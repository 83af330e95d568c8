/*
 * Converts an incident timestamp from the sender's zone to UTC, keeping the ts text format.
 */
package com.renvalor.framework.tz;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class TimeNormalizer {
	/**
	 * The form of an incident's "ts" parameter, e.g. 2024-05-01T10-15-30.
	 */
	public static final DateTimeFormatter TS_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss");

	/**
	 * The same moment in UTC, in the same form: 2024-05-01T10-15-30 in Asia/Kolkata gives
	 * 2024-05-01T04-45-30.
	 */
	public static String normalizeTimestamp(String timestamp, String timezoneId) {
		// Throws DateTimeParseException when the text does not match TS_FORMAT; ZoneId.of throws
		// for an unknown zone id.
		LocalDateTime local = LocalDateTime.parse(timestamp, TS_FORMAT);
		// A local time in a daylight-saving gap is moved forward by the gap, and in an overlap the
		// earlier offset is used.
		return local.atZone(ZoneId.of(timezoneId)).withZoneSameInstant(ZoneOffset.UTC).format(TS_FORMAT);
	}
}
