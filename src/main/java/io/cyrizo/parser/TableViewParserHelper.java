/*
 * Shared steps for building a table view of a parsed log, all reading and writing the state held
 * in a CyriZo. buildMetaData turns the header type vector into the column indexes that the parsing
 * and highlighting steps look up. Per-record highlighting searches a record for error patterns and
 * feeds hits into error analytics. In these, entries are grouped by error message and then by
 * identical stack trace. The totals and duration steps run after all records are added.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.ErrorAnalytics;
import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLevel;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.util.DataFormatter;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableViewParserHelper {

    private static final Logger s_logger =
            LogManager.getLogger(TableViewParserHelper.class);

    /**
     * Bounds both how many raw lines header detection samples and how far computeDuration scans
     * from each end of the record list.
     */
    public static final int MAX_LINES_TO_FIND_DATE = 100;

    /**
     * Indexes default to -1 when no column has that type. When a type appears in several columns,
     * the last one wins, except numeric columns, which are all collected. The array returned by
     * getTableHeaderElements is changed in place when its last column is relabelled.
     */
    protected static void buildMetaData(CyriZo cyriZo) {

        LogElementType[] headerElements =
                cyriZo.getTableHeaderElements();

        int totalElements = headerElements.length;
        int timestampColIndex = -1, messageColIndex = -1, logLevelColIndex = -1,
                classNameColIndex = -1;

        List<Integer> numericColIndexes = new ArrayList<>();

        for (int col = 0; col < totalElements; col++) {
            // Only the last column is relabelled, since a trailing free-text column that defeated
            // detection is most likely the message.
            if ((col == (totalElements - 1)) &&
               headerElements[col] == LogElementType.UNKNOWN) {
               /*
                 common use case for message to have separators
               */
               headerElements[col] = LogElementType.MESSAGE;
            }

            if (headerElements[col] == LogElementType.MESSAGE) {
                messageColIndex = col;
            }
            if (headerElements[col] == LogElementType.LOG_LEVEL) {
                logLevelColIndex = col;
            }
            if (headerElements[col] == LogElementType.CLASS_NAME) {
                classNameColIndex = col;
            }
            if (headerElements[col] == LogElementType.TIMESTAMP) {
                timestampColIndex = col;
            }
            if (headerElements[col] == LogElementType.NUMERIC) {
                numericColIndexes.add(col);
            }
        }

        LogMetaData metaData = cyriZo.getMetaData();
        metaData.setLogLevelColumnIndex(logLevelColIndex);
        metaData.setClassNameColumnIndex(classNameColIndex);
        metaData.setNumericColumnIndexes(numericColIndexes);
        metaData.setMessageColumnIndex(messageColIndex);
        metaData.setTimeStampColumnIndex(timestampColIndex);
    }

    /**
     * Counts table records, not raw lines; continuation lines folded into a record do not add to
     * the total.
     */
    protected static void computeTotalStatements(CyriZo cyriZo) {
        long totalStatements = cyriZo.getTableViewRecords() != null ?
                cyriZo.getTableViewRecords().size() :
                0;
        cyriZo.getTableViewLogAnalytics().setTotalStatements(totalStatements);
    }

    /**
     * The start is the first record that has a timestamp, and the end is the first one found
     * scanning backwards; each scan looks at MAX_LINES_TO_FIND_DATE records at most. Any failure,
     * such as no timestamp at all or a null format, is caught and leaves the start, end and
     * duration unset.
     */
    protected static void computeDuration(CyriZo cyriZo) {
        try {
            List<MultiElementLogLine> tableViewRecords = cyriZo.getTableViewRecords();
            if (tableViewRecords == null) {
                return;
            }

            int totalRecords = tableViewRecords.size();
            int maxLines = Math.min(totalRecords, MAX_LINES_TO_FIND_DATE);

            LocalDateTime startTime = null, endTime = null;

            for (int counter = 0; counter < maxLines; counter++) {
                LocalDateTime ts = tableViewRecords.get(counter).getTimeStamp();
                if (ts != null) {
                    startTime = ts;
                    break;
                }
            }

            // counter starts at 1 so that totalRecords - counter runs from the last record back
            // over at most maxLines records.
            for (int counter = 1; counter <= maxLines; counter++) {
                LocalDateTime ts = tableViewRecords.get(totalRecords - counter).getTimeStamp();
                if (ts != null) {
                    endTime = ts;
                    break;
                }
            }

            // The arguments are end then start, so a normal span comes out negative, and abs makes
            // it positive. Start 10:00:00 and end 10:00:05 give -5000 ms, stored as 5000. A null
            // start or end throws here and skips all fields below.
            Duration duration = Duration.between(endTime, startTime);
            long ms = Math.abs(duration.toMillis());
            String durationString = DataFormatter.prettyTime(ms, Boolean.FALSE);
            cyriZo.getTableViewLogAnalytics().setDurationInMillis(ms);
            cyriZo.getTableViewLogAnalytics().setDuration(durationString);

            // The duration fields are already stored at this point, so a null or bad format that
            // throws below leaves only the start and end strings unset.
            String tsFormat = cyriZo.getMetaData().getTimeStampFormat();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(tsFormat);
            String startTimeString = startTime.format(formatter);
            cyriZo.getTableViewLogAnalytics().setStartTimestamp(startTimeString);

            String endTimeString = endTime.format(formatter);
            cyriZo.getTableViewLogAnalytics().setEndTimestamp(endTimeString);
        } catch (Exception e) {
            s_logger.error("Failed to setDurationTimeStamp: " +
                    ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Records without a level have no reliable columns to check, so the whole raw line is
     * searched; records with a level are checked by level column and message column.
     */
    protected static void highlightLogLine(String rawLogLine,
                            MultiElementLogLine meLogLine,
                            CyriZo cyriZo) {

        LogMetaData metaData = cyriZo.getMetaData();
        if (metaData == null) {
            return;
        }

        if (meLogLine == null || meLogLine.isEmpty()) {
            return;
        }

        if (meLogLine.getLogLevel() == null) {
            rawLogLineHighlight(rawLogLine, meLogLine, cyriZo);
        } else {
            logLevelHighlight(meLogLine, cyriZo);
            messageHighlight(meLogLine, cyriZo);
        }
    }

    public static void logLevelHighlight(
            MultiElementLogLine meLogLine,
            CyriZo cyriZo) {

        try {
            int logLevelIndex = cyriZo.getMetaData().getLogLevelColumnIndex();
            if (logLevelIndex == -1) {
                return;
            }

            LogAnalytics logStats = cyriZo.getTableViewLogAnalytics();
            LogLineElement element = meLogLine.getElements().get(logLevelIndex);
            // LogLevel.isHighlight decides from the level text; every highlighted record adds one
            // to the error statement count.
            Highlight highlight = LogLevel.isHighlight(meLogLine, element.getContent());
            if (highlight != null) {
                meLogLine.setHighlight(highlight);
                logStats.incrementErrorStatements();
            }
        } catch (Exception e) {
            s_logger.error("Failed in logLevelHighlight: " +
                    ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Searches only the message column's text, with the record's level, and on a hit marks that
     * element and not the whole record. The element's additional statements, typically its stack
     * trace, are recorded with the error.
     */
    public static void messageHighlight(
            MultiElementLogLine logLine,
            CyriZo cyriZo) {

        try {
            int msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
            if (msgIndex == -1) {
                return;
            }

            LogLineElement msgElement =
                    logLine.getElements().get(msgIndex);
            String errorMsg = LogErrorFinder.findErrorPattern(
                    msgElement.getContent(), logLine.getLogLevel());
            if (errorMsg != null) {
                msgElement.setHighlight(Highlight.ERROR);
                addErrorAnalytics(cyriZo.getTableViewLogAnalytics(),
                        errorMsg, msgElement);
            }
        } catch (Exception e) {
            s_logger.error("Failed in logLevelHighlight: " +
                    ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Same as the message-column overload, except the search runs over the given raw line and the
     * hit is marked on the element passed in.
     */
    public static void messageHighlight(
            LogLineElement messageElement, String rawLogLine,
            MultiElementLogLine logLine,
            CyriZo cyriZo) {

        try {
            String errorMsg = LogErrorFinder.findErrorPattern(
                    rawLogLine, logLine.getLogLevel());
            if (errorMsg != null) {
                messageElement.setHighlight(Highlight.ERROR);
                addErrorAnalytics(cyriZo.getTableViewLogAnalytics(),
                        errorMsg, messageElement);
            }
        } catch (Exception e) {
            s_logger.error("Failed in logLevelHighlight: " +
                    ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * On a hit, the whole record is marked and no error statement is counted here. The message
     * column's continuation lines serve as the trace when that column is known; otherwise the
     * error is recorded with a null trace.
     */
    public static void rawLogLineHighlight(
            String rawLogLine,
            MultiElementLogLine meLogLine,
            CyriZo cyriZo) {

        try {
            if (rawLogLine == null) {
                return;
            }

            String errorMsg = LogErrorFinder.findErrorPattern(rawLogLine, null);
            if (errorMsg != null) {
                meLogLine.setHighlight(Highlight.ERROR);
                int msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
                LogLineElement msgElement = (msgIndex != -1) ?
                        meLogLine.getElements().get(msgIndex) : null;

                addErrorAnalytics(cyriZo.getTableViewLogAnalytics(),
                        errorMsg, msgElement);
            }
        } catch (Exception e) {
            s_logger.error("Failed in logLevelHighlight: " +
                    ExceptionUtil.getBriefDetails(e));
        }
    }

    public static void addErrorAnalytics(
            LogAnalytics logAnalytics,
            String errorMsg,
            LogLineElement msgElement) {

        List<String> stackTrace = (msgElement != null) ?
                msgElement.getAdditionalStatements() : null;
        addErrorAnalytics(logAnalytics, errorMsg, stackTrace);
    }

    /**
     * Groups errors first by message and then by identical stack trace. Seeing "timeout" with no
     * trace twice gives one entry with count 2. A third sighting with trace [x] adds a second
     * entry under the same message.
     */
    public static void addErrorAnalytics(
            LogAnalytics logAnalytics,
            String errorMsg,
            List<String> stackTrace) {

        try {
            Map<String, List<ErrorAnalytics>> logErrorAnalytics =
                    logAnalytics.getTopErrorAnalytics();
            List<ErrorAnalytics> errorAnalyticsList = logErrorAnalytics.get(errorMsg);
            if (errorAnalyticsList == null) {
                // Only an entry that starts a new message group gets the seriousness flag from
                // LogErrorFinder.
                ErrorAnalytics errorAnalytics = new ErrorAnalytics(
                        1, stackTrace,
                        LogErrorFinder.isSeriousError(errorMsg));
                List<ErrorAnalytics> newList = new ArrayList<>();
                newList.add(errorAnalytics);
                logErrorAnalytics.put(errorMsg, newList);
                return;
            }

            for (ErrorAnalytics errorAnalytics: errorAnalyticsList) {
                /*
                 * If no stacktrace given both 1 & 2 are null, equal
                 */
                if (areListsEqual(errorAnalytics.getStacktrace(), stackTrace)) {
                    errorAnalytics.incrementCount();
                    return;
                }
            }

            // A new trace under a known message uses the two-argument constructor, so it is
            // created without the seriousness check.
            ErrorAnalytics errorAnalytics = new ErrorAnalytics(1, stackTrace);
            errorAnalyticsList.add(errorAnalytics);
        } catch (Exception e) {
            s_logger.error("Failed in addErrorAnalytics: " +
                    ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Null-safe comparison: two nulls are equal and one null is not. Otherwise List.equals
     * compares element by element in order, so [a, b] and [b, a] differ.
     */
    public static boolean areListsEqual(List<String> list1, List<String> list2) {
        if (list1 == null && list2 == null) {
            return true;
        }
        if (list1 == null || list2 == null) {
            return false;
        }
        return list1.equals(list2);
    }
}
