/*
 * Holds the statistics of one log analysis and folds other results into it with merge, so results
 * computed over separate portions can be combined into one total. Counters are summed, the raw
 * line count is taken from the first side that has one, and durations are added before the
 * readable duration string is rebuilt. Count maps are summed key by key, and list-valued data is
 * concatenated. Apart from merge, the members are plain bean properties. The collection fields
 * other than topErrors and topErrorAnalytics start null, and merge creates them before writing
 * into them.
 */
package io.cyrizo.entity;

import io.cyrizo.util.DataFormatter;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogAnalytics {
	private long errorStatements;
	private long totalStatements;
	private long totalProcessedLines = 0L;
	/**
	 * -1 marks the raw line count as not yet known, and merge adopts the first non-negative value
	 * it sees rather than summing.
	 */
	private long totalRawLines = -1L;
	private String duration;
	private long durationInMillis;
	private String startTimestamp;
	private String endTimestamp;
	private Map<String, Integer> topErrors = new HashMap<>();
	/**
	 * Merge appends the other side's list elements, so both objects then hold references to the
	 * same ErrorAnalytics instances.
	 */
	private Map<String, List<ErrorAnalytics>> topErrorAnalytics = new HashMap<>();

	private List<TimeGapLogLine> timeGapLog;

	/**
	 * Number of statements per timestamp
	 */
	private Map<LocalDateTime, Integer> statementsByTimestamp;

	private Map<String, Integer> duplicateMessages;
	private Map<String, Integer> duplicatePatterns;

	/**
	 * Statistics for each log level
	 */
	private Map<String, Integer> logLevelStats;

	/**
	 * Merge another LogAnalytics into this one
	 */
	public void merge(LogAnalytics another) {
		// A null argument leaves this object unchanged.
		if(another == null) {
			return;
		}

		// Sum primitive fields
		this.errorStatements += another.errorStatements;
		this.totalStatements += another.totalStatements;
		this.totalProcessedLines += another.totalProcessedLines;

		// Set totalRawLines once if needed
		if(this.totalRawLines < 0 && another.totalRawLines >= 0) {
			this.totalRawLines = another.totalRawLines;
		}

		// Compute durationInMillis from both sides if available
		long totalDurationMs = this.durationInMillis;
		// Only positive durations are added: 1200 ms merged with 800 ms gives 2000 ms, while 0 or
		// a negative value on the other side leaves 1200.
		if(another.durationInMillis > 0) {
			totalDurationMs += another.durationInMillis;
		}
		this.durationInMillis = totalDurationMs;
		// The string is rebuilt from the millisecond total on every merge and replaces whatever
		// setDuration stored.
		this.duration = DataFormatter.prettyTime(this.durationInMillis, Boolean.FALSE);

		// The first known start is kept, and the end is the last known one
		if(isBlank(this.startTimestamp) && !isBlank(another.startTimestamp)) {
			this.startTimestamp = another.startTimestamp;
		}
		// The end becomes whichever non-blank end was merged last, so merging in time order yields
		// the latest end.
		if(!isBlank(another.endTimestamp)) {
			this.endTimestamp = another.endTimestamp;
		}

		// Ensure maps are initialized
		if(this.topErrors == null) {
			this.topErrors = new HashMap<>();
		}
		if(this.topErrorAnalytics == null) {
			this.topErrorAnalytics = new HashMap<>();
		}
		if(this.duplicateMessages == null) {
			this.duplicateMessages = new HashMap<>();
		}
		if(this.duplicatePatterns == null) {
			this.duplicatePatterns = new HashMap<>();
		}
		if(this.logLevelStats == null) {
			this.logLevelStats = new HashMap<>();
		}
		if(this.timeGapLog == null) {
			this.timeGapLog = new ArrayList<>();
		}
		if(this.statementsByTimestamp == null) {
			this.statementsByTimestamp = new HashMap<>();
		}

		// Merge simple count maps (SUM on overlap)
		mergeCountMapSimple(this.topErrors, another.topErrors);
		mergeCountMapSimple(this.duplicateMessages, another.duplicateMessages);
		mergeCountMapSimple(this.duplicatePatterns, another.duplicatePatterns);
		mergeCountMapSimple(this.logLevelStats, another.logLevelStats);

		// Merge topErrorAnalytics lists (concatenate when same key exists)
		if(another.topErrorAnalytics != null) {
			for(Map.Entry<String, List<ErrorAnalytics>> e : another.topErrorAnalytics.entrySet()) {
				String anotherKey = e.getKey();
				List<ErrorAnalytics> anotherValue = e.getValue();
				// Null or empty lists are skipped, so no empty key is created in this map.
				if(anotherValue == null || anotherValue.isEmpty()) {
					continue;
				}
				List<ErrorAnalytics> thisValue = this.topErrorAnalytics.get(anotherKey);
				if(thisValue == null) {
					thisValue = new ArrayList<>();
					this.topErrorAnalytics.put(anotherKey, thisValue);
				}
				thisValue.addAll(anotherValue);
			}
		}

		// Merge timeGapLog lists (concatenate)
		if(another.timeGapLog != null && !another.timeGapLog.isEmpty()) {
			// Entries are appended as they are, without sorting or removing duplicates.
			this.timeGapLog.addAll(another.timeGapLog);
		}

		// Merge statementsByTimestamp (SUM counts on overlap)
		if(another.statementsByTimestamp != null && !another.statementsByTimestamp.isEmpty()) {
			for(Map.Entry<LocalDateTime, Integer> e : another.statementsByTimestamp.entrySet()) {
				LocalDateTime ts = e.getKey();
				// Null counts are treated as zero: {10:00=3} merged with {10:00=2, 10:01=null}
				// gives {10:00=5, 10:01=0}.
				int add = defaultZero(e.getValue());
				Integer curr = this.statementsByTimestamp.get(ts);
				if(curr == null) {
					this.statementsByTimestamp.put(ts, add);
				}else {
					this.statementsByTimestamp.put(ts, curr.intValue() + add);
				}
			}
		}
	}

	/**
	 * Adds each source count into target under the same key and creates missing keys. Target must
	 * be non-null and is modified in place, and the int sums wrap past Integer.MAX_VALUE.
	 */
	private static void mergeCountMapSimple(Map<String, Integer> target,
			Map<String, Integer> source) {
		if(source == null || source.isEmpty()) {
			return;
		}
		for(Map.Entry<String, Integer> e : source.entrySet()) {
			String key = e.getKey();
			int add = defaultZero(e.getValue());
			Integer curr = target.get(key);
			if(curr == null) {
				target.put(key, add);
			}else {
				target.put(key, curr.intValue() + add);
			}
		}
	}

	private static int defaultZero(Integer v) {
		return v == null ? 0 : v.intValue();
	}

	/**
	 * Whitespace-only strings count as blank, so a start or end made only of spaces is replaced or
	 * ignored in merge.
	 */
	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public void incrementErrorStatements() {
		this.errorStatements += 1;
	}

	public long getErrorStatements() {
		return errorStatements;
	}

	public void setErrorStatements(long errorStatements) {
		this.errorStatements = errorStatements;
	}

	public long getTotalStatements() {
		return totalStatements;
	}

	public void setTotalStatements(long totalStatements) {
		this.totalStatements = totalStatements;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public long getDurationInMillis() {
		return durationInMillis;
	}

	public void setDurationInMillis(long durationInMillis) {
		this.durationInMillis = durationInMillis;
	}

	public String getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(String startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public String getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(String endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public Map<String, Integer> getTopErrors() {
		return topErrors;
	}

	public void setTopErrors(Map<String, Integer> errorCount) {
		this.topErrors = errorCount;
	}

	public Map<String, List<ErrorAnalytics>> getTopErrorAnalytics() {
		return topErrorAnalytics;
	}

	public void setTopErrorAnalytics(Map<String, List<ErrorAnalytics>> topErrorAnalytics) {
		this.topErrorAnalytics = topErrorAnalytics;
	}

	public Map<LocalDateTime, Integer> getStatementsByTimestamp() {
		return statementsByTimestamp;
	}

	public void setStatementsByTimestamp(Map<LocalDateTime, Integer> statementsByTimestamp) {
		this.statementsByTimestamp = statementsByTimestamp;
	}

	public List<TimeGapLogLine> getTimeGapLog() {
		return timeGapLog;
	}

	public void setTimeGapLog(List<TimeGapLogLine> timeGapLog) {
		this.timeGapLog = timeGapLog;
	}

	public Map<String, Integer> getDuplicateMessages() {
		return duplicateMessages;
	}

	public void setDuplicateMessages(Map<String, Integer> duplicateMessages) {
		this.duplicateMessages = duplicateMessages;
	}

	public void setDuplicatePattern(Map<String, Integer> map) {
		this.duplicatePatterns = map;
	}

	public Map<String, Integer> getDuplicatePattern() {
		return duplicatePatterns;
	}

	public Map<String, Integer> getLogLevelStats() {
		return logLevelStats;
	}

	public void setLogLevelStats(Map<String, Integer> logLevelStats) {
		this.logLevelStats = logLevelStats;
	}

	public long getTotalProcessedLines() {
		return totalProcessedLines;
	}

	public void setTotalProcessedLines(long totalProcessedLines) {
		this.totalProcessedLines = totalProcessedLines;
	}

	/**
	 * Returns the total after the increment.
	 */
	public long incProcessedLineCount() {
		totalProcessedLines++;
		return totalProcessedLines;
	}
	
	/**
	 * Adds the given count, which may be negative, and returns the new total.
	 */
	public long incProcessedLineCount(int processedLinesCount) {
		totalProcessedLines = totalProcessedLines + processedLinesCount;
		return totalProcessedLines;
	}

	public long getTotalRawLines() {
		return totalRawLines;
	}

	public void setTotalRawLines(long totalRawLines) {
		this.totalRawLines = totalRawLines;
	}
}
