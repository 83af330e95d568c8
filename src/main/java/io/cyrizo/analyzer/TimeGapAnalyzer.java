package io.cyrizo.analyzer;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.LogLine;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.TimeGapLogLine;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Analyzes a CyriZo object to detect time gaps between consecutive log entries.
 * 
 * <p>A time gap is identified when the time difference between two consecutive logs
 * exceeds a specified threshold. These gaps can indicate system inactivity, 
 * missed events, or performance issues like delayed processing or pauses.
 */
public class TimeGapAnalyzer {

	private static final Logger s_logger = LogManager.getLogger(TimeGapAnalyzer.class);
	

	// Threshold constants
    /**  Time gap threshold of 1 minute in seconds. */
	public static final long TIME_GAP_1_MIN = 60;

	  /**  Time gap threshold of 1 second in seconds. */
	public static final long TIME_GAP_1_SEC = 1;
	
	
	/**
     * Convenience method to analyze gaps from a {@link CyriZo} object using
     * log records from its table view, if available.
     *
     * @param cyriZo the CyriZo object containing the log records
     * @param thresholdSeconds the threshold in seconds above which a gap is considered significant
     * @return a list of detected {@link TimeGapLogLine} entries; an empty list if there is no
     *         timestamp column; null if no table view records are found
     */
	public static List<TimeGapLogLine> findGaps(CyriZo cyriZo, long thresholdSeconds) {
  	  // With no timestamp column, an empty list is returned and nothing is stored in the
  	  // analytics.
  	  if (cyriZo.getMetaData().getTimeStampColumnIndex() == -1)
        	return new ArrayList<>();
      List<MultiElementLogLine> tableViewRecords = cyriZo.getTableViewRecords();
  	  if (tableViewRecords != null) {
  		  return findGaps(cyriZo, tableViewRecords, thresholdSeconds);
  	  } 
      
      // Without table view records, null is returned.
      return null;//This is for list view
    }
    
	/**
	 * Finds time gaps in the provided list of multi-element log lines.
	 *
	 * <p>If a {@code traceId} is present, the log lines are grouped by trace ID,
	 * and time gaps are computed within each group separately. Otherwise,
	 * the time gap analysis is performed on a single chronological sequence.
	 *
	 * @param cyriZo the CyriZo object containing metadata and analytics
	 * @param logRecords the list of log lines to analyze
	 * @param thresholdSeconds the threshold in seconds above which a gap is considered significant
	 * @return a list of detected {@link TimeGapLogLine} entries
	 */
	public static List<TimeGapLogLine> findGaps(CyriZo cyriZo, List<MultiElementLogLine> logRecords, long thresholdSeconds) {
		
		List<TimeGapLogLine> timeGapLog = null;
		
		try {
			if (isTraceIdPresent(cyriZo)) {
				// When a trace ID column exists, gaps are measured only within each trace.
				timeGapLog = findGapsByColIndex(logRecords, thresholdSeconds, cyriZo.getMetaData().getTraceIdColumnIndex());
				return timeGapLog;
			}
			timeGapLog = findGaps_timeStamp(logRecords, thresholdSeconds);
		} catch (Exception e) {
			s_logger.error("Failed in findGaps(): " + ExceptionUtil.getDetails(e));
		} finally {
			// Runs on every path, including the trace ID return and failures; a failure stores
			// null.
			cyriZo.getTableViewLogAnalytics().setTimeGapLog(timeGapLog);
		}
		return timeGapLog;
	}
	
    /**
     * Checks if a thread name is present in the logs.
     *
     * @param cyriZo the CyriZo object to check
     * @return always false
     */
    private static boolean isThreadNamePresent(CyriZo cyriZo) {
		return false;
	}

	/**
     * Finds time gaps between log records grouped by a specified column (typically Trace ID or Thread Name).
     *
     * <p>Logs are grouped by a column (e.g., Trace ID), keeping their original order.
     * Gaps exceeding the threshold are identified per group.
     *
     * @param logRecords list of multi-element log lines to analyze
     * @param thresholdSeconds the threshold in seconds above which a gap is considered significant
     * @param colIndex the column index representing identifier (e.g., Trace ID)
     * @return a list of detected {@link TimeGapLogLine} entries
     */
    protected static List<TimeGapLogLine> findGapsByColIndex(List<MultiElementLogLine> logRecords, long thresholdSeconds, int colIndex) {
        List<TimeGapLogLine> gaps = new ArrayList<>();

        // Group logs by colIndex (e.g., trace ID, Thread Name)
        Map<String, List<MultiElementLogLine>> colIdMap = new HashMap<>();

        for (MultiElementLogLine logLine : logRecords) {
        	// Lines whose timestamp failed to parse are left out of every group.
        	if (logLine.isTimeStampParsingFailed())
        		continue;//do not consider in time gap analysis
          
        	// Rows too short to reach the grouping column are skipped.
        	if (logLine.getElements() == null || logLine.getElements().size() <= colIndex)
        		continue;
        	
        	
        	String colId = logLine.getElements().get(colIndex).getContent();
            if (colId == null) continue; // Skip if no trace ID

            // Each group keeps the input order, not a time-sorted order. Groups are visited in
            // HashMap order, so the order of the gaps across groups is unspecified.
            colIdMap.computeIfAbsent(colId, k -> new ArrayList<>()).add(logLine);
        }

        // For each trace ID group, find time gaps
        for (String colId : colIdMap.keySet()) {
            List<MultiElementLogLine> colLogs = colIdMap.get(colId);

            // Compute gaps within this trace ID group
            for (int i = 1; i < colLogs.size(); i++) {
                MultiElementLogLine prev = colLogs.get(i - 1);
                MultiElementLogLine current = colLogs.get(i);

                // getSeconds drops the fraction, so 1.9 s counts as 1. Out-of-order lines give a
                // negative gap, which is never above a non-negative threshold.
                long gap = Duration.between(prev.getTimeStamp(), current.getTimeStamp()).getSeconds();
                // The gap must strictly exceed the threshold; with a threshold of 1, a 2 s gap is
                // reported and a 1 s gap is not.
                if (gap > thresholdSeconds) {
                    TimeGapLogLine gapLine = new TimeGapLogLine();
                    gapLine.setGapTimeInSeconds(gap);
                    gapLine.setPrevLine(prev);
                    gapLine.setCurrentLine(current);
                    gaps.add(gapLine);
                }
            }
        }

        return gaps;
    }

    /**
     * Counts the statements of the current view per period of intervalSeconds, keyed by the
     * period's start, and stores the counts in the view's analytics. Lines without a timestamp are
     * not counted.
     *
     * @param cyriZo the CyriZo object containing the log records
     * @param intervalSeconds the length of one period in seconds
     */
    public static void computeStatementCountByTime(CyriZo cyriZo, long intervalSeconds) {
        boolean isTableView = cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW;
        List<? extends LogLine> records = isTableView ? cyriZo.getTableViewRecords() : cyriZo.getTextViewRecords();
        Map<LocalDateTime, Integer> statementsByTimestamp = new TreeMap<>();
        if (records != null) {
            for (LogLine record : records) {
                LocalDateTime timeStamp = record.getTimeStamp();
                if (timeStamp == null)
                    continue;
                long periodStart = Math.floorDiv(timeStamp.toEpochSecond(ZoneOffset.UTC), intervalSeconds) * intervalSeconds;
                statementsByTimestamp.merge(LocalDateTime.ofEpochSecond(periodStart, 0, ZoneOffset.UTC), 1, Integer::sum);
            }
        }
        (isTableView ? cyriZo.getTableViewLogAnalytics() : cyriZo.getTextViewLogAnalytics()).setStatementsByTimestamp(statementsByTimestamp);
    }

    // Checks if Trace ID column is present in the logs
    private static boolean isTraceIdPresent(CyriZo cyriZo) {
        // Check if Trace ID column index exists
        if(cyriZo.getMetaData().getTraceIdColumnIndex() != -1)
            return Boolean.TRUE; // Trace ID column is present

        return Boolean.FALSE; // No Trace ID found
    }
    
    /**
     * Finds gaps between consecutive log lines based on timestamps alone.
     *
     * <p>Log lines are analyzed in their given order; differences exceeding the threshold are flagged.
     *
     * @param logRecords list of log lines (can be {@link SingleElementLogLine} or {@link MultiElementLogLine})
     * @param thresholdSeconds the threshold in seconds above which a gap is considered significant
     * @param <T> type parameter extending {@link LogLine}
     * @return a list of detected {@link TimeGapLogLine} entries
     */
    private static <T extends LogLine> List<TimeGapLogLine> findGaps_timeStamp(List<T> logRecords, long thresholdSeconds) {
        List<TimeGapLogLine> timeGapLog = new ArrayList<>();
        int pointer = 0;

        // Calculate time difference between consecutive logs
        T prevLogRecord = null;
        LocalDateTime prevTime = null;

        // Find first logRecord with timestamp
        while (prevTime == null && pointer < logRecords.size()) {
            prevLogRecord = logRecords.get(pointer);
            prevTime = prevLogRecord.getTimeStamp();
            pointer++;
        }

        while (pointer < logRecords.size()) {
            try {
                T nextLogRecord = null;
                LocalDateTime nextTime = null;

                // Find logRecord with timestamp
                while (nextTime == null && pointer < logRecords.size()) {
                    nextLogRecord = logRecords.get(pointer);
                    nextTime = nextLogRecord.getTimeStamp();
                    pointer++;
                }

                Duration gap = Duration.between(prevTime, nextTime);

                if (gap.getSeconds() > thresholdSeconds) {
                    timeGapLog.add(new TimeGapLogLine(prevLogRecord, nextLogRecord, gap.getSeconds()));
                }

                // Advances on every pair, reported or not, so each gap is measured between
                // adjacent timestamped lines.
                prevLogRecord = nextLogRecord;
                prevTime = nextTime;
            } catch (Exception e) {
                // The error is logged and the loop continues with the next timestamped line.
                s_logger.error("Failed in findGaps(): " + ExceptionUtil.getBriefDetails(e));
            }
        }

        return timeGapLog;
    }
 
}
