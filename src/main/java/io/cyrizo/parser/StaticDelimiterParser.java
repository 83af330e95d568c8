/*
 * Parses a log whose columns are split by one fixed delimiter into table records and the
 * statistics built from them. The constructor samples the first lines to vote on each column's
 * type and the dominant timestamp format, then derives column indexes through
 * TableViewParserHelper. parse must run after that, because each record's timestamp, level and
 * highlight depend on those indexes. Lines without the delimiter are attached to the record before
 * them, so a stack trace stays with its entry. The main method wires detection, parsing and CSV
 * output together for a single file.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import io.cyrizo.detective.MasterDetective;
import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.StaticDelimiter;
import io.cyrizo.entity.StaticDelimiterType;
import io.cyrizo.formatter.CSVFormatter;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StaticDelimiterParser implements ILogParser {

    private static final Logger s_logger =
            LogManager.getLogger(StaticDelimiterParser.class);

    /**
     * Chosen at construction and used for both splitting and rejoining; all later parsing relies
     * on it matching the detected delimiter.
     */
    private StaticDelimiterType delimiterType;
    /**
     * A well-formed line splits into elementsPerLine + 1 pieces; header sampling and parse both
     * count on that.
     */
    private int elementsPerLine = -1;
    private CyriZo cyriZo;

    public StaticDelimiterParser(
            StaticDelimiter delimiter,
            List<String> rawLog, CyriZo cyriZo) {
        this.delimiterType = delimiter.getStaticdelimiterType();
        this.elementsPerLine = delimiter.getElementsCount();
        this.cyriZo = cyriZo;
        // The header types must be set before buildMetaData reads them to derive the column
        // indexes, so these two calls cannot be swapped.
        detectHeaderElements(rawLog, delimiterType, elementsPerLine, cyriZo);
        TableViewParserHelper.buildMetaData(cyriZo);
    }

    /**
     * Splits the raw line again, independently of parse, and reads the timestamp column with the
     * formatter from the metadata. It returns null when no timestamp column was detected, and also
     * when splitting, indexing or parsing throws, after logging the failure.
     */
    @Override
    public LocalDateTime getTimeStamp(String rawLogLine) {
        try {
            String[] rawElements = rawLogLine.split(this.delimiterType.tokenString());
            LogMetaData metaData = cyriZo.getMetaData();

            int timeStampIndex = metaData.getTimeStampColumnIndex();
            if (timeStampIndex == -1) {
                return null;
            }
            String timeStampString = rawElements[metaData.getTimeStampColumnIndex()].trim();
            return LocalDateTime.parse(timeStampString, metaData.getTimeStampFormatter());
        } catch (Exception e) {
            s_logger.error("Failed to get timestamp from: " + rawLogLine +
                    ", exception: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Builds records one at a time: a line with the delimiter closes the pending record and starts
     * a new one, while a line without it joins the pending one. Each record is finalised only when
     * the next record starts or the input ends. Per-line failures are logged and skipped, and the
     * totals and duration are computed in the finally block even if the loop aborts.
     */
    @Override
    public void parse(List<String> rawLog) {
        long startTime = System.currentTimeMillis();
        try {
            s_logger.info("Time taken to identify header elements: " +
                    (System.currentTimeMillis() - startTime) + " (ms)");

            // These three hold the record under construction across iterations; recentElement is
            // its last element, the one that continuation lines and overflow pieces attach to.
            LogLineElement recentElement = null;
            MultiElementLogLine meLogLine = null;
            // The first raw line of the record being built, which its highlight searches.
            String recordRawLine = null;
            for (String rawLogLine: rawLog) {
                try {
                    String [] rawElements = rawLogLine.split(
                            this.delimiterType.tokenString());
                    // A line that does not split is treated as a continuation, such as a stack
                    // trace line, of the record in progress.
                    if (rawElements.length <= 1) {
                        // The continuation is kept as an additional statement of the last element
                        // rather than as a new record, and it is counted as processed here. Lines
                        // that start or make up records are not counted at this point.
                        if (recentElement != null) {
                            recentElement.addAdditionalStatement(rawLogLine);
                            cyriZo.getMetaData().incProcessedLineCount();
                            continue;
                        }

                        /*
                            if a line does not have any multi-elements
                         */
                        recentElement = new LogLineElement(rawLogLine);
                        // With no record yet, the line itself becomes a one-element record, so
                        // later unsplit lines have somewhere to attach.
                        meLogLine = new MultiElementLogLine();
                        meLogLine.addElement(recentElement);
                        recordRawLine = rawLogLine;
                        continue;
                    }

                    // The pending record is complete only once a new delimited line appears; on
                    // the first delimited line it may still be null, which analyzeAndRecord
                    // ignores.
                    analyzeAndRecord(cyriZo, meLogLine, recordRawLine);
                    meLogLine = new MultiElementLogLine();
                    recordRawLine = rawLogLine;
                    int elementCount = 0;
                    for (String rawElement : rawElements) {
                        // The first elementsPerLine + 1 pieces become their own elements and any
                        // further pieces are rejoined onto the last one with the delimiter. With
                        // elementsPerLine 2, "a|b|c|d" gives a, b and "c|d", which keeps
                        // delimiters that appear inside the message.
                        if (elementCount++ <= this.elementsPerLine) {
                            recentElement = new LogLineElement(rawElement);
                            meLogLine.addElement(recentElement);
                        } else {
                            recentElement.addContent(String.valueOf(this.delimiterType.token()));
                            recentElement.addContent(rawElement);
                        }
                    }
                } catch (Exception e) {
                    s_logger.error("Failed to parse " + rawLogLine + 
                    " due to: " + ExceptionUtil.getDetails(e));
                }
            }
            /*
            computes for the final log line
            */
            analyzeAndRecord(cyriZo, meLogLine, recordRawLine);
        } catch (Exception e) {
            s_logger.error("Failed to parse: " + ExceptionUtil.getDetails(e));
        } finally {
            // Runs in finally so the record count and time span reflect whatever records were
            // added before any failure.
            TableViewParserHelper.computeTotalStatements(cyriZo);
            TableViewParserHelper.computeDuration(cyriZo);
            s_logger.error("Time taken to parse: " +
                    (System.currentTimeMillis() - startTime) + " (ms)");
        }
    }

    /**
     * Finalises one record: timestamp first, then level, then highlighting, then storing it. A
     * null record, as before the first line, is skipped.
     */
    protected static void analyzeAndRecord(
            CyriZo cyriZo,
            MultiElementLogLine meLogLine,
            String rawLogLine) {

        if (meLogLine == null) {
            return;
        }

        DynamicDelimiterParser.findAndSetTimeStamp(cyriZo, meLogLine, null);
        // The level must be set before highlightLogLine, which picks between level-based and
        // raw-line highlighting by whether a level is present.
        SchemaMatcher.findAndSetLogLevel(meLogLine,
                cyriZo.getTableHeaderElements(),
                cyriZo.getMetaData());
        TableViewParserHelper.highlightLogLine(rawLogLine, meLogLine, cyriZo);
        cyriZo.addTableViewRecord(meLogLine);
    }

    /**
     * Votes on each column's type using at most the first MAX_LINES_TO_FIND_DATE lines. Only lines
     * that split into exactly elementsPerLine + 1 pieces take part, so messages containing extra
     * delimiters do not shift columns. Any failure is logged, and the header and format are then
     * left unset.
     */
    protected static void detectHeaderElements(
            List<String> rawLog,
            StaticDelimiterType delimiter,
            int elementsPerLine,
            CyriZo cyriZo) {

        try {
            int rowSize = Math.min(rawLog.size(),
                    TableViewParserHelper.MAX_LINES_TO_FIND_DATE);
            int colSize = elementsPerLine + 1;
            LogElementType[][] logElementsMatrix = new LogElementType[rowSize][colSize];

            // timestamp formats detected in the sampled lines
            List<String> timeStampFormats = new ArrayList<>();
            for (int row = 0; row < rowSize; row++) {
                String logLine = rawLog.get(row);
                String[] lineElements = logLine.split(delimiter.tokenString());
                // A null row marks the line as unusable; findLogElementType skips null rows so
                // they cast no vote.
                if (lineElements.length != colSize) {
                    logElementsMatrix[row] = null;
                    continue;
                }

                int col = 0;
                for (String rawElement : lineElements) {
                    LogElementType logElementType = MasterDetective.find(rawElement);
                    logElementsMatrix[row][col++] = logElementType;
                    // Every timestamp cell adds its detected format, so the most frequent format
                    // across all sampled cells is chosen below.
                    if (logElementType == LogElementType.TIMESTAMP) {
                        rawElement = rawElement.trim();
                        String timeStampFormat =
                                TimestampDetective.doDetect(rawElement);
                        timeStampFormats.add(timeStampFormat);
                    }
                }
            }

            LogElementType[] logHeaderElements = new LogElementType[colSize];
            for (int col = 0; col < colSize; col++) {
                logHeaderElements[col] = findLogElementType(logElementsMatrix, col);
            }
            cyriZo.setTableHeaderElements(logHeaderElements);

            String timeStampFormat = findHighestOccurrence(timeStampFormats);
            cyriZo.getMetaData().setTimeStampFormat(timeStampFormat);
        } catch (Exception e) {
            s_logger.error("Failed to detectHeaderElements: " +
                    ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns the string that occurs most often. Ties go to whichever tied entry the HashMap
     * iterates first, because only a strictly greater count replaces the current best. An empty
     * list gives null.
     */
    public static String findHighestOccurrence(List<String> strings) {
        try {
            // HashMap to store the count of each string
            Map<String, Integer> countMap = new HashMap<>();

            // Counting occurrences of each string in the input list
            for (String str : strings) {
                // HashMap accepts a null key, so null entries are counted like any other value and
                // can win.
                countMap.put(str, countMap.getOrDefault(str, 0) + 1);
            }

            // Variables to track the highest occurrence
            String highestOccurrenceString = null;
            int highestOccurrenceCount = 0;

            // Finding the string with the highest occurrence
            for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
                if (entry.getValue() > highestOccurrenceCount) {
                    highestOccurrenceString = entry.getKey();
                    highestOccurrenceCount = entry.getValue();
                }
            }

            return highestOccurrenceString;
        } catch (Exception e) {
            s_logger.error("Failed to findHighestOccurence: " +
                    ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Majority vote over one column of the sampled type matrix. Null rows are skipped, and if
     * every row is null the column stays UNKNOWN. Ties depend on HashMap iteration order: with
     * TIMESTAMP twice and MESSAGE twice, either may win.
     */
    private static LogElementType findLogElementType(
            LogElementType[][] logElementsMatrix, int col) {

        Map<LogElementType, AtomicInteger> map = new HashMap<>();
        for (int row = 0; row < logElementsMatrix.length; row++) {
            if (logElementsMatrix[row] == null) {
                /*
                    row level ignore
                 */
                continue;
            }

            LogElementType logElementType = logElementsMatrix[row][col];
            AtomicInteger value = map.get(logElementType);
            if (value == null) {
                map.put(logElementType, new AtomicInteger(1));
            } else {
                value.incrementAndGet();
            }
        }

        int max = -1;
        LogElementType maxLogElementType = LogElementType.UNKNOWN;
        for (LogElementType logElementType: map.keySet()) {
            AtomicInteger value = map.get(logElementType);
            if (max < value.intValue()) {
                max = value.intValue();
                maxLogElementType = logElementType;
            }
        }

        return maxLogElementType;
    }

    /**
     * Command-line start: parses the log file named by the first argument on its fixed delimiter
     * and writes the CSV into the folder named by the second.
     */
    public static void main(String[] args) {
        // The usage message is printed when arguments are missing; otherwise the first argument
        // was not a readable file.
        if (args.length < 2 || !new File(args[0]).isFile()) {
            System.err.println(args.length < 2 ? "Usage: StaticDelimiterParser <log file> <output folder>" : "No such log file: " + args[0]);
            System.exit(1);
        }
        List<String> rawLog = FileUtil.readFileContents(args[0]);
        // A null result means no consistent fixed delimiter was found, and the program exits
        // before any parser is built.
        StaticDelimiter staticDelimiter = StaticDelimiterDetector.detect(rawLog);
        if (staticDelimiter == null) {
            System.err.println("No fixed delimiter found in " + args[0]);
            System.exit(1);
        }
        CyriZo cyriZo = new CyriZo();
        StaticDelimiterParser logParser = new StaticDelimiterParser(
                staticDelimiter, rawLog, cyriZo);
        logParser.parse(rawLog);
        String formattedContent = CSVFormatter.format(cyriZo);
        // The name uses the current time in milliseconds, so repeated runs into the same folder do
        // not overwrite each other's output.
        String outputFile = args[1] + File.separator +
                System.currentTimeMillis() + ".csv";
        FileUtil.writeReport(outputFile, formattedContent);
        System.out.println("Generated: " + outputFile);
    }
}
