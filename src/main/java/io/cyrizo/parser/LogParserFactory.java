/*
 * Chooses a parser by first trying to detect a static delimiter, then falling back to the dynamic
 * layout.
 */
package io.cyrizo.parser;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.StaticDelimiter;

import java.util.List;

/**
 * Picks the table parser for a log: the static-delimiter parser when every line is split by the
 * same fixed character, the dynamic-delimiter parser otherwise.
 */
public class LogParserFactory {

	public static ILogParser find(List<String> rawLog, CyriZo cyriZo) {
		StaticDelimiter staticDelimiter = StaticDelimiterDetector.detect(rawLog);
		// A static delimiter wins whenever one is found. The dynamic detector runs only when none
		// is, so delimited logs never pay its cost.
		if (staticDelimiter != null) {
			return new StaticDelimiterParser(staticDelimiter, rawLog, cyriZo);
		}
		return new DynamicDelimiterParser(DynamicDelimiterDetector.detect(rawLog), cyriZo);
	}
}
