/*
 * Counts how many lines of an analysed log match each of an organisation's patterns. The log lines
 * are read once, then scanned again in full for every pattern.
 */
package com.renvalor.ycrash.ui;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.YCAppLogMyPattern;
import io.cyrizo.search.MatchCriteria;
import io.cyrizo.util.CyriZoUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds an organisation's own patterns in an analysed log.
 */
public class YcAppLogMyPatternServlet {

	/**
	 * Each pattern found in the log's statements, with the number of statements it matches.
	 * Patterns that match none are left out.
	 */
	public static Map<String, Integer> cyriZoRecords(CyriZo cyriZo, List<YCAppLogMyPattern> patterns) {
		// LinkedHashMap keeps the patterns in the order of the given list. A pattern text listed
		// twice ends up as a single entry.
		Map<String, Integer> records = new LinkedHashMap<>();
		List<String> logLines = CyriZoUtil.readLogLines(cyriZo);
		for (YCAppLogMyPattern pattern : patterns) {
			int count = 0;
			for (String line : logLines) {
				// Matching uses MatchCriteria.NONE, so the work is one isMatch call per pattern
				// and line.
				if (MatchCriteria.isMatch(line, pattern.getPattern(), MatchCriteria.NONE)) {
					count++;
				}
			}
			if (count > 0) {
				records.put(pattern.getPattern(), count);
			}
		}
		return records;
	}
}
