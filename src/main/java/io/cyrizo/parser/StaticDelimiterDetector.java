/*
 * Chooses a fixed delimiter by letting sampled lines vote on how often each candidate character
 * appears in them.
 */
package io.cyrizo.parser;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.entity.StaticDelimiter;
import io.cyrizo.entity.StaticDelimiterType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the fixed delimiter of a log from its first lines: the character that splits most of them
 * the same number of times, into at least CyriZoOrchestrator.MIN_COLUMNS columns. Blank and stack
 * trace lines don't vote.
 */
public class StaticDelimiterDetector {

	/**
	 * The share of the voting lines that must hold the same count of the character.
	 */
	public static final double MIN_SHARE = 0.6;

	public static StaticDelimiter detect(List<String> rawLog) {
		if (rawLog == null || rawLog.isEmpty()) {
			return null;
		}
		// Only the first MAX_LINES_TO_FIND_DATE lines are sampled; a later change of layout goes
		// unseen.
		List<String> lines = rawLog.subList(0, Math.min(rawLog.size(), TableViewParserHelper.MAX_LINES_TO_FIND_DATE));
		// The share is taken over these lines. Blank lines and stack trace lines count neither for
		// nor against any candidate.
		long votingLines = lines.stream().filter(line -> !line.isBlank() && !ListViewParser.isStackTrace(line)).count();
		StaticDelimiter winner = null;
		int winnerLines = 0;
		for (StaticDelimiterType type : StaticDelimiterType.values()) {
			Map<Integer, Integer> linesByCount = new HashMap<>();
			for (String line : lines) {
				int count = (int) line.chars().filter(c -> c == type.token()).count();
				// A line without the character casts no vote for it, but it still counts in
				// votingLines and so raises the bar.
				if (count > 0 && !ListViewParser.isStackTrace(line)) {
					linesByCount.merge(count, 1, Integer::sum);
				}
			}
			for (Map.Entry<Integer, Integer> entry : linesByCount.entrySet()) {
				int lineCount = entry.getValue();
				// Example: with 10 voting lines a count needs at least 6 lines. If 7 lines hold 3
				// pipes, that gives 4 columns, and pipe wins when MIN_COLUMNS is at most 4 and no
				// earlier candidate had more lines.
				if (entry.getKey() + 1 >= CyriZoOrchestrator.MIN_COLUMNS && lineCount >= MIN_SHARE * votingLines
						&& lineCount > winnerLines) {
					winner = new StaticDelimiter(type, entry.getKey());
					winnerLines = lineCount;
				}
			}
		}
		return winner;
	}
}
