/*
 * The contract of a log parser: parse consumes all raw lines, and getTimeStamp reads the time of a
 * single raw line.
 */
package io.cyrizo.parser;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Turns the raw lines of a log into the records of a CyriZo.
 */
public interface ILogParser {

	void parse(List<String> rawLog);

	LocalDateTime getTimeStamp(String rawLogLine);
}
