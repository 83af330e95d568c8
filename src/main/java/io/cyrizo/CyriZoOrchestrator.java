/*
 * Turns a log given as a list of raw lines into a CyriZo analysis and renders parts of it as HTML.
 * analyze first parses with the table parser picked by LogParserFactory and keeps that result only
 * when isTableDataAvailable accepts it; otherwise it parses the same lines again into the same
 * CyriZo with ListViewParser. postAnalysis must run after that on the same CyriZo, because its
 * analyzers read what the parsers stored. main chains these steps with duplicate counting and
 * passes the analytics to writeErrorAnalyticsToHtml, while analyzeWithSessionManagement keeps one
 * analysis per HTTP session key.
 */
package io.cyrizo;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import io.cyrizo.analyzer.DuplicateMsgAnalyzer;
import io.cyrizo.analyzer.LogPatternFinder;
import io.cyrizo.analyzer.TimeGapAnalyzer;
import io.cyrizo.entity.ErrorAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.TimeGapLogLine;
import io.cyrizo.parser.ILogParser;
import io.cyrizo.parser.ListViewParser;
import io.cyrizo.parser.LogParserFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CyriZoOrchestrator 
{
    private static final Logger s_logger = LogManager.getLogger(CyriZoOrchestrator.class);

    /**
     * Tries the table view first and falls back to the list view only when the table result is
     * rejected. Errors are logged, not thrown, so the caller always gets the CyriZo back,
     * possibly only partly filled.
     */
    public static CyriZo analyze(List<String> rawLog)
    {
        long startTime = System.currentTimeMillis();
        CyriZo cyriZo = new CyriZo();
        try{
            // The raw count is stored before parsing because isTableDataAvailable divides the
            // processed count by it to judge the table result.
            cyriZo.getMetaData().setTotalRawLines(rawLog.size());
            generateTableView(rawLog, cyriZo);
            // generateTableView logs its own errors instead of throwing, so this check still runs
            // after a failed table parse, and a rejected result sends the same lines to the list
            // parser.
            if(isTableDataAvailable(cyriZo))
            {
                return cyriZo;
            }
            //attempt list view
            generateListView(rawLog, cyriZo);
        } catch(Exception e){
            s_logger.error("Failed to analyze log file: " + ExceptionUtil.getDetails(e));
        } finally{
            s_logger.info("Time taken to do log analysis (ms): " + (System.currentTimeMillis() - startTime));
        }
        return cyriZo;
    }

    /**
     * Fewest table header columns that isTableDataAvailable accepts; the field is public and not
     * final, so other code can change the threshold.
     */
    public static int MIN_COLUMNS = 3;
    public static int MAX_COLUMNS = 12;
    /**
     * Accepts a table parse only when the raw line count is not -1, the header has at least
     * MIN_COLUMNS elements and at least 60% of raw lines were processed. For 100 raw lines, 59
     * processed gives 0.59 and is rejected, while 60 gives 0.6f, which is not below 0.60, so it
     * passes. Any exception, such as a null header array, also yields false.
     */
    public static boolean isTableDataAvailable(CyriZo cyriZo)
    {
       try{
            long totalRawLines = cyriZo.getMetaData().getTotalRawLines();
            if(totalRawLines == -1){
                return Boolean.FALSE;
            }
            if(cyriZo.getTableHeaderElements().length < MIN_COLUMNS ){
                return Boolean.FALSE;
            }
            long totalProcessedLines = cyriZo.getMetaData().getTotalProcessedLines();
            if(((float) totalProcessedLines / totalRawLines) < 0.60){
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
       }catch(Exception e){
        return Boolean.FALSE;
       }
    }

    /**
     * Runs three analyzers in order on a CyriZo already filled by analyze; a failure in one is
     * logged and skips the steps after it, and nothing is thrown to the caller.
     */
    public static void postAnalysis(CyriZo cyriZo){
        long startTime = System.currentTimeMillis();
        try{
            //calculate time gap analysis
            TimeGapAnalyzer.findGaps(cyriZo, TimeGapAnalyzer.TIME_GAP_1_SEC);

            //compute stat
            TimeGapAnalyzer.computeStatementCountByTime(cyriZo, 10);
            LogPatternFinder.findPatterns(cyriZo);

        } catch(Exception e){
            s_logger.error("Failed to do postAnalysis(): " + ExceptionUtil.getDetails(e));
        } finally{
            s_logger.info("Time taken to log post analysis (ms): " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * The analysis of the incident's log file kept in the HTTP session under
     * ReportBuilder.buildSessionKey, where LSParserServlet keeps it too; on a miss the file is read
     * from the incident's logs folder, analysed and kept. The request names the incident (with its
     * ts), so the third argument and ts are not read (callers pass null and the request's ts).
     */
    public static CyriZo analyzeWithSessionManagement(HttpServletRequest request, String fileName, Object unused, String ts) throws IOException
    {
        // The cache key is built from the request and the file name, so each file gets its own
        // entry in the session.
        String sessionKey = ReportBuilder.buildSessionKey(request, fileName);
        HttpSession session = request.getSession();
        CyriZo cyriZo = (CyriZo) session.getAttribute(sessionKey);
        // Only a miss runs the analysis; the result is stored, and later calls with the same key
        // receive that same object, including any changes made to it since.
        if(cyriZo == null){
            cyriZo = ReportBuilder.doAppLogAnalysis(request, fileName).getCyriZo();
            session.setAttribute(sessionKey, cyriZo);
        }
        return cyriZo;
    }

    //Entry point for table view generation
    public static void generateTableView(List<String> rawLog, CyriZo cyriZo)
    {
        long startTime = System.currentTimeMillis();
        try{
            //find parser
            ILogParser tableViewParser = LogParserFactory.find(rawLog, cyriZo);
            s_logger.info(tableViewParser + " is used for app log parsing!");
            tableViewParser.parse(rawLog);
            // The view is marked only after parse completes, so a parse that throws leaves the
            // view as it was.
            cyriZo.setCyriZoView(CyriZoView.TABLE_VIEW);
        }catch(Exception e){
            s_logger.error("Failed in generateTableView(): " + ExceptionUtil.getDetails(e));
        }finally{
            s_logger.info("generateTableView took (ms): " + (System.currentTimeMillis() - startTime));
        }
    }


    private static void generateListView(List<String> rawLog, CyriZo cyriZo)
    {
        long startTime = System.currentTimeMillis();
        try{            
            // The list parser fills the same cyriZo that the table attempt used; the view switches
            // to LIST_VIEW only if parse does not throw.
            ILogParser textViewParser = new ListViewParser(cyriZo);
            textViewParser.parse(rawLog);
            cyriZo.setCyriZoView(CyriZoView.LIST_VIEW);
        }catch(Exception e){
            s_logger.error("Failed in generateTextView(): " + ExceptionUtil.getDetails(e));
        }finally{
            s_logger.info("generateTextView took (ms): " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Command-line start: analyses the log file named by the first argument and writes the HTML
     * report to the second.
     */
    public static void main(String[] args) {
       // Both checks stop with exit status 1 before any reading: fewer than two arguments prints
       // the usage line, otherwise a first argument that is not a regular file is reported.
       if (args.length < 2 || !new File(args[0]).isFile()) {
           System.err.println(args.length < 2 ? "Usage: CyriZoOrchestrator <log file> <report file>" : "No such log file: " + args[0]);
           System.exit(1);
       }
       List<String> rawLog = FileUtil.readFileContents(args[0]);
       CyriZo cyriZo = CyriZoOrchestrator.analyze(rawLog);
       CyriZoOrchestrator.postAnalysis(cyriZo);
       
       // Errors and time gaps are kept in the analytics of the view the log was read in; the
       // duplicate messages always go to the table view analytics.
       LogAnalytics logAnalytics = cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW ? cyriZo.getTableViewLogAnalytics() : cyriZo.getTextViewLogAnalytics();
       // Duplicates are counted only here, after postAnalysis; the return value is ignored because
       // the map is also stored in the table view analytics read on the next line.
       DuplicateMsgAnalyzer.findDuplicateMsgs(cyriZo);
       Map<String, Integer> duplicateMessages = cyriZo.getTableViewLogAnalytics().getDuplicateMessages();
       List<TimeGapLogLine> timeGapLogLines = logAnalytics.getTimeGapLog();
       Map<String, List<ErrorAnalytics>> errorAnalytics = logAnalytics.getTopErrorAnalytics();
       // Null duplicate maps and gap lists are swapped for empty ones, so the writer can iterate
       // them and still emit empty tables.
       writeErrorAnalyticsToHtml(errorAnalytics, duplicateMessages != null ? duplicateMessages : new HashMap<>(), 
       timeGapLogLines != null ? timeGapLogLines : new ArrayList<>(), args[1]);
       System.out.println("Generated: " + args[1]);
    }

    /**
     * Writes one HTML page with three tables: the 100 most frequent error entries, the 100 most
     * frequent duplicate messages, and every time gap, longest first. An existing file at filePath
     * is overwritten, and an IOException is printed to standard error instead of thrown.
     */
    public static void writeErrorAnalyticsToHtml(Map<String, List<ErrorAnalytics>> errorAnalytics, 
    Map<String, Integer> duplicateMessages, List<TimeGapLogLine> timeGapLogLines, String filePath) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
            // Flatten the errorAnalytics map into a list of entries
            List<Map.Entry<String, ErrorAnalytics>> flattenedList = new ArrayList<>();
            // Each ErrorAnalytics is paired with its map key, so an error type holding several
            // entries can fill several rows; the pairs are then sorted by count, highest first.
            for (Map.Entry<String, List<ErrorAnalytics>> entry : errorAnalytics.entrySet()) {
                for (ErrorAnalytics error : entry.getValue()) {
                    flattenedList.add(new AbstractMap.SimpleEntry<>(entry.getKey(), error));
                }
            }
    
            // Sort the flattened list by count in descending order
            flattenedList.sort((first, second) -> Integer.compare(second.getValue().getCount(), first.getValue().getCount()));
    
            // Get the top 100 errors
            List<Map.Entry<String, ErrorAnalytics>> topErrors = flattenedList.subList(0, Math.min(100, flattenedList.size()));
    
            // Sort the duplicate messages map by value in descending order and get the top 100
            List<Map.Entry<String, Integer>> sortedDuplicateMessages = new ArrayList<>(duplicateMessages.entrySet());
            // Comparing with the arguments swapped gives descending order, e.g. counts 3, 7, 5
            // become 7, 5, 3; the subList is a view of the first 100 or fewer.
            sortedDuplicateMessages.sort((first, second) -> Integer.compare(second.getValue(), first.getValue()));
            // The time gap sort that follows works in place, so the list the caller passed is left
            // in descending gap order as well.
            List<Map.Entry<String, Integer>> topDuplicateMessages = sortedDuplicateMessages.subList(0, Math.min(100, sortedDuplicateMessages.size()));
    
            // Sort the time gap log lines by gap time in seconds in descending order
            timeGapLogLines.sort(Comparator.comparingLong(TimeGapLogLine::getGapTimeInSeconds).reversed());
    
            // Write HTML content
            writer.write("<!DOCTYPE html>");
            writer.write("<html>");
            writer.write("<head>");
            writer.write("<title>Error Analytics</title>");
            writer.write("<style>");
            writer.write("table { width: 100%; border-collapse: collapse; }");
            writer.write("th, td { border: 1px solid black; padding: 8px; text-align: left; }");
            writer.write("th { background-color: #f2f2f2; }");
            writer.write("</style>");
            writer.write("</head>");
            writer.write("<body>");
    
            // Error Analytics
            writer.write("<h1>Error Analytics</h1>");
    
            writer.write("<h2>Top 100 Errors</h2>");
            writer.write("<table>");
            writer.write("<tr><th>Error Type</th><th>Occurrence Count</th><th>Stacktrace</th></tr>");
    
            for (Map.Entry<String, ErrorAnalytics> entry : topErrors) {
                String errorType = entry.getKey();
                ErrorAnalytics error = entry.getValue();
    
                writer.write("<tr>");
                // Keys, messages and log lines are escaped so that their text is not read as
                // markup; counts are numbers and are written as they are.
                writer.write("<td>" + escapeHtml(errorType) + "</td>");
                writer.write("<td>" + error.getCount() + "</td>");
    
                writer.write("<td>");
                // A null stacktrace prints a placeholder; otherwise each stacktrace line is
                // escaped and ends with a line break.
                if (error.getStacktrace() != null) {
                    for (String line : error.getStacktrace()) {
                        writer.write(escapeHtml(line) + "<br>");
                    }
                } else {
                    writer.write("No stacktrace available");
                }
                writer.write("</td>");
    
                writer.write("</tr>");
            }
    
            writer.write("</table>");
    
            // Duplicate Messages
            writer.write("<h2>Top 100 Duplicate Messages</h2>");
            writer.write("<table>");
            writer.write("<tr><th>Message</th><th>Count</th></tr>");
    
            for (Map.Entry<String, Integer> entry : topDuplicateMessages) {
                writer.write("<tr>");
                writer.write("<td>" + escapeHtml(entry.getKey()) + "</td>");
                writer.write("<td>" + entry.getValue() + "</td>");
                writer.write("</tr>");
            }
    
            writer.write("</table>");
    
            // Time Gap Log Lines
            writer.write("<h2>Time Gap Log Lines</h2>");
            writer.write("<table>");
            writer.write("<tr><th>Gap in Seconds</th><th>Log Lines</th></tr>");
    
            for (TimeGapLogLine timeGapLogLine : timeGapLogLines) {
                writer.write("<tr>");
                writer.write("<td>" + timeGapLogLine.getGapTimeInSeconds() + "</td>");
                // The previous and current line share one cell, separated by a break, and a
                // missing side prints N/A.
                writer.write("<td>" + (timeGapLogLine.getPrevLine() != null ? escapeHtml(timeGapLogLine.getPrevLine().toString()) : "N/A") + "<br/>");
                writer.write((timeGapLogLine.getCurrentLine() != null ? escapeHtml(timeGapLogLine.getCurrentLine().toString()) : "N/A") + "</td>");
                writer.write("</tr>");
            }
    
            writer.write("</table>");
    
            writer.write("</body>");
            writer.write("</html>");
        } catch (IOException e) {
            // The method then returns normally, and main still reports the file as generated.
            System.err.println("Failed to write error analytics to HTML file: " + e.getMessage());
        }
    }

    /**
     * String.valueOf turns a null argument into "null", so null input prints that word instead of
     * failing. Five characters become entities, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;,
     * and every other character is copied unchanged.
     */
    private static String escapeHtml(String text) {
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
