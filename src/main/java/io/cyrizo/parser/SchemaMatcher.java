/*
 * Decides whether a split log line fits the column schema detected from a sample, using the column
 * indexes held in LogMetaData. The public lenient check runs cheap content tests first: a numeric
 * column that holds a number, or a level column that holds a known level. It then falls back to
 * comparing the line's element count against the header length. The level test also writes the
 * level into the line, so callers get that side effect even from a plain match check. Every check
 * catches its own exceptions, logs them and answers false.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.detective.ClassNameDetective;
import io.cyrizo.detective.NumericDetective;
import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLevel;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.MultiElementLogLine;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchemaMatcher {
    private static final Logger s_logger = LogManager.getLogger(SchemaMatcher.class);

    /*
     * Lenient check whether a log line fits the detected header schema.
     * A numeric or log level match is accepted right away; otherwise the
     * element count is compared against the header length.
     */
    public static boolean lineantSchemaMatch(
            MultiElementLogLine logLine,
            LogElementType[] headerElements,
            LogMetaData metaData) {
        try {
            // A line that yields one element or fewer has no columns to compare, so it is rejected
            // before any index lookups run.
            if (logLine == null ||
                    logLine.getElements() == null ||
                    logLine.getElements().size() <= 1) {
                return Boolean.FALSE;
            }

            // The first numeric column whose content is a number is enough to accept the line,
            // whatever its length.
            if (isNumericMatch(logLine, headerElements, metaData)) {
                return Boolean.TRUE;
            }

            // Besides accepting the line, this stores the parsed level on it, so a caller that
            // only asks about the schema still gets the level set.
            if (findAndSetLogLevel(logLine, headerElements, metaData)) {
                return Boolean.TRUE;
            }

            // A line whose timestamp failed to parse is rejected here, but only after the numeric
            // and level tests have had their chance to accept it.
            if (logLine.isTimeStampParsingFailed()) {
                return Boolean.FALSE;
            }

            /*
                numeric check already done, now dealing with strings
             */
            if (isNumericElementsPresent(logLine, headerElements, metaData) ||
                isLogLevelIndexPresent(logLine, headerElements, metaData)) {
                /*
                    allow a small size mismatch between log line and header
                 */
                if (isMoreOrLessEqual(logLine.getElements().size(), headerElements.length)) {
                    // Reached when the header has numeric or level columns that this line did not
                    // satisfy, so only the size tolerance can still accept it; a header with
                    // neither kind of column accepts any multi-element line in the else branch.
                    return Boolean.TRUE;
                }
            } else {
                /*
                    no numeric or log level columns to verify against
                 */
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed in doesSchemaMatch: " +
                    ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Two sizes are close when the smaller is at least three quarters of the larger: 3 and 4 give
     * 0.75 and pass, while 2 and 3 give about 0.67 and fail. Either size being zero fails before
     * the division.
     */
    public static boolean isMoreOrLessEqual(int logSize, int headerLength) {
        if (logSize == 0 || headerLength == 0) {
            return false;
        }

        // The cast to double comes before the division; integer division would make every unequal
        // pair 0.
        double ratio = (double)
                Math.min(logSize, headerLength) /
        Math.max(logSize, headerLength);
        return ratio >= 0.75;
    }

    /**
     * Tests only the single class-name column from the metadata; -1 means no such column was
     * detected, and an index past the line's end throws, which is logged and gives false.
     */
    private static boolean isClassNameMatch(
            MultiElementLogLine logLine,
            LogElementType[] headerElements,
            LogMetaData metaData) {
        try {
            int classNameIndex = metaData.getClassNameColumnIndex();
            if (classNameIndex == -1) {
                return Boolean.FALSE;
            }

            LogLineElement element = logLine.getElements().get(classNameIndex);
            if (ClassNameDetective.doDetect(element.getContent())) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed in isClassNameMatch(): " +
                    ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Looks up the level column's text with LogLevel.getLevel and, on a recognised level, stores
     * it on the line before returning true. A missing column (-1), an unrecognised level or an
     * out-of-range index all give false and leave the line's level untouched.
     */
    public static boolean findAndSetLogLevel(
            MultiElementLogLine logLine,
            LogElementType[] headerElements,
            LogMetaData metaData) {
        try {
            int logLevelIndex = metaData.getLogLevelColumnIndex();
            if (logLevelIndex == -1) {
                return Boolean.FALSE;
            }

            LogLineElement element = logLine.getElements().get(logLevelIndex);
            LogLevel logLevel = LogLevel.getLevel(element.getContent());
            if (logLevel != null) {
                logLine.setLogLevel(logLevel);
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed in isLogLevelMatch(): " +
                    ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Checks only that the header has numeric columns, not what the line holds in them.
     */
    private static boolean isNumericElementsPresent(
            MultiElementLogLine logLine,
            LogElementType[] headerElements,
            LogMetaData metaData) {

        List<Integer> numericColIndexes = metaData.getNumericColumnIndexes();
        if (numericColIndexes == null || numericColIndexes.size() == 0) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Checks only that a level column was detected, not the line's content there.
     */
    private static boolean isLogLevelIndexPresent(
            MultiElementLogLine logLine,
            LogElementType[] headerElements,
            LogMetaData metaData) {
        int logLevelIndex = metaData.getLogLevelColumnIndex();
        if (logLevelIndex == -1) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Accepts on the first listed numeric column whose content NumericDetective recognises. An
     * index beyond this line's elements throws, which ends the whole scan with false, even if a
     * later column would have matched.
     */
    private static boolean isNumericMatch(
            MultiElementLogLine logLine,
            LogElementType[] headerElements,
            LogMetaData metaData) {

        try {
            List<Integer> numericColIndexes = metaData.getNumericColumnIndexes();
            if (numericColIndexes == null || numericColIndexes.size() == 0) {
                return Boolean.FALSE;
            }

            for (Integer numericColIndex: numericColIndexes) {
                LogLineElement element = logLine.getElements().get(numericColIndex);
                if (NumericDetective.doDetect(element.getContent())) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in isNumericMatch(): " +
                    ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * True when the timestamp column's text yields a format from TimestampDetective; a missing
     * column, no format or an out-of-range index gives false.
     */
    private static boolean isTimeStampMatch(
            MultiElementLogLine logLine,
            LogElementType[] headerElements,
            LogMetaData metaData) {
        try {
            int tsIndex = metaData.getTimeStampColumnIndex();
            if (tsIndex == -1) {
                return Boolean.FALSE;
            }

            LogLineElement element = logLine.getElements().get(tsIndex);
            String timeStampFormat = TimestampDetective.doDetect(element.getContent());
            if (timeStampFormat != null) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed in isTimeStampMatch(): " +
                    ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

}
