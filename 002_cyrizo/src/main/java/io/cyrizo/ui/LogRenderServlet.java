package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import io.cyrizo.entity.ErrorAnalytics;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.TimeGapLogLine;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Returns one analysis of a log file as JSON, chosen by the "type" parameter: timeGap, error,
 * repeating, all or combined.
 */
public class LogRenderServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(LogRenderServlet.class);

    /**
     * The switch matches these values exactly, including case.
     */
    public static final String TIME_GAP = "timeGap";
    public static final String ERROR = "error";
    public static final String REPEATING = "repeating";
    /**
     * Caps both the characters of a gap label and the number of error groups returned.
     */
    private static final int MAX_LOG_LENGTH = 100;

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        doProcess(req, resp);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        doProcess(req, resp);
    }

    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        long startTime;

        // The early returns still run the finally block, so every request gets exactly one
        // Response body.
        try {
            String logFileName = request.getParameter("fileName");
            String analysisType = request.getParameter("type");
            // Checked before fetchCyriZo, so an absent or empty name never triggers loading.
            if (logFileName == null || logFileName.isEmpty()) {
                res.setStatus(Boolean.FALSE);
                res.setMessage("FileName is not valid");
                return;
            }
            startTime = System.currentTimeMillis();
            CyriZo cyriZo = ReportBuilder.fetchCyriZo(request, logFileName);
            s_logger.info("Log Render: App log analysis took (ms): " + (System.currentTimeMillis()- startTime));

            JSONObject analysisResult = new JSONObject();

            // Any view other than TABLE_VIEW reads the text-view analytics.
            LogAnalytics logAnalytics = cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW
                    ? cyriZo.getTableViewLogAnalytics()
                    : cyriZo.getTextViewLogAnalytics();

            if (logAnalytics == null) {
                res.setStatus(Boolean.FALSE);
                res.setMessage("No log analytics available.");
                return;
            }

            // A missing type parameter makes this switch throw NullPointerException, and an
            // unknown one throws IllegalArgumentException. Both end in the catch with the same
            // generic message.
            switch (analysisType) {
                case TIME_GAP:
                    startTime = System.currentTimeMillis();
                    analysisResult = processTimeGapAnalysis(logAnalytics);
                    s_logger.info("Log Render: processTimeGapAnalysis analysis took (ms): " + (System.currentTimeMillis()- startTime));
                    break;
                case ERROR:
                    startTime = System.currentTimeMillis();
                    analysisResult = processErrorAnalysis(logAnalytics);
                    s_logger.info("Log Render: processErrorAnalysis analysis took (ms): " + (System.currentTimeMillis()- startTime));
                    break;
                case REPEATING:
                    startTime = System.currentTimeMillis();
                    analysisResult = processRepeatingLogs(logAnalytics);
                    s_logger.info("Log Render: processRepeatingLogs analysis took (ms): " + (System.currentTimeMillis()- startTime));
                    break;
                // Reports only which sections have data, for example
                // {"timeGap":true,"errors":false,"repetition":true}.
                case "all":
                    startTime = System.currentTimeMillis();
                    boolean hasTimeGap = logAnalytics.getTimeGapLog() != null && !logAnalytics.getTimeGapLog().isEmpty();
                    boolean hasErrors = logAnalytics.getTopErrorAnalytics() != null && !logAnalytics.getTopErrorAnalytics().isEmpty();
                    boolean hasRepetition = logAnalytics.getDuplicatePattern() != null && !logAnalytics.getDuplicatePattern().isEmpty();
                    analysisResult.put("timeGap", hasTimeGap);
                    analysisResult.put("errors", hasErrors);
                    analysisResult.put("repetition", hasRepetition);
                    s_logger.info("Log Render: ALL type analysis took (ms): " + (System.currentTimeMillis()- startTime));
                    break;
                // Nests the full time-gap and repetition results under two keys. Error analysis is
                // not included.
                case "combined":
                    startTime = System.currentTimeMillis();
                    analysisResult.put("timeGap", processTimeGapAnalysis(logAnalytics));
                    analysisResult.put("repetition", processRepeatingLogs(logAnalytics));
                    s_logger.info("Log Render: combined chart generation took (ms): " + (System.currentTimeMillis()- startTime));
                    break;
                default:
                    throw new IllegalArgumentException("Invalid analysis type.");
            }

            res.setStatus(Boolean.TRUE);
            res.setResults(analysisResult.toString());

        } catch (Exception e) {
            s_logger.error("Error processing log file: " +  e.getMessage());
            res.setStatus(Boolean.FALSE);
            res.setMessage("Error processing log file.");
        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }

    /**
     * The graph gets truncated, escaped text for HTML tooltips, while the table gets the full text
     * unchanged.
     */
    private static JSONObject processTimeGapAnalysis(LogAnalytics logAnalytics) {
        if (logAnalytics.getTimeGapLog() == null || logAnalytics.getTimeGapLog().isEmpty()) {
            // Both keys are present even when there are no gaps.
            return new JSONObject().put("graphData", new JSONArray()).put("tableData", new JSONArray());
        }

        List<TimeGapLogLine> timeGapLogLines = logAnalytics.getTimeGapLog();
        JSONArray graphDataArray = new JSONArray();
        JSONArray tableDataArray = new JSONArray();

        for (TimeGapLogLine logLine : timeGapLogLines) {
            JSONObject graphDataPoint = new JSONObject();

            // Extract complete log text for previous and current lines
            String prevLineFull = logLine.getPrevLine() != null ? extractLogText(logLine.getPrevLine()) : "N/A";
            String currentLineFull = logLine.getCurrentLine() != null ? extractLogText(logLine.getCurrentLine()) : "N/A";

            // Truncate for the X-axis label and tooltips
            String prevLineGraph = escapeHtml(truncateLogText(prevLineFull));
            String currentLineGraph = escapeHtml(truncateLogText(currentLineFull));

            // Format the tooltip message
            String tooltipMessage = logLine.getGapTimeInSeconds() + " seconds time gap between two log lines:<br/><br/>" +
                    "<b>Prev - </b>" + prevLineGraph +
                    "<br/><br/><b>Current - </b>" + currentLineGraph;

            // Add graph data
            graphDataPoint.put("label", tooltipMessage);
            graphDataPoint.put("y", logLine.getGapTimeInSeconds());
            graphDataArray.put(graphDataPoint);

            // Add table data with complete log text
            JSONObject tableDataPoint = new JSONObject();
            tableDataPoint.put("gapTime", logLine.getGapTimeInSeconds() + " Seconds");
            tableDataPoint.put("prevLine", prevLineFull); // Full log text
            tableDataPoint.put("currentLine", currentLineFull); // Full log text
            tableDataArray.put(tableDataPoint);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("graphData", graphDataArray);
        jsonObject.put("tableData", tableDataArray);

        return jsonObject;
    }

    private static String extractLogText(MultiElementLogLine logLine) {
        return logLine != null ? logLine.toString() : "N/A";
    }

    private static String truncateLogText(String logText) {
        return (logText.length() > MAX_LOG_LENGTH) ? logText.substring(0, MAX_LOG_LENGTH) + "..." : logText;
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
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

    private static JSONObject processErrorAnalysis(LogAnalytics logAnalytics) {
        Map<String, List<ErrorAnalytics>> errorLogMap = logAnalytics.getTopErrorAnalytics();
        if (errorLogMap == null || errorLogMap.isEmpty()) {
            return new JSONObject().put("tableData", new JSONArray());
        }

        JSONArray errorTableDataArray = new JSONArray();
        int modalIndex = 1;

        // The entries are copied into a list so they can be sorted.
        List<Map.Entry<String, List<ErrorAnalytics>>> sortedErrors = new ArrayList<>(errorLogMap.entrySet());

        // Sort errors based on the total count of occurrences in descending order
        sortedErrors.sort(Comparator.comparingInt(a ->
                -a.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum()
        ));

        // Take only the top N errors (limit to 100)
        List<Map.Entry<String, List<ErrorAnalytics>>> topErrors = sortedErrors.subList(0, Math.min(MAX_LOG_LENGTH, sortedErrors.size()));

        for (Map.Entry<String, List<ErrorAnalytics>> entry : topErrors) {
            // The sum is recomputed here rather than kept from the sort.
            int totalCount = entry.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum();

            List<String> stackTraceLines = new ArrayList<>(); // Default empty stack trace

            // Safely check and retrieve the stack trace
            if (!entry.getValue().isEmpty()) { // Check if list is not empty
                // Only the first occurrence's stack trace is shown for the whole group.
                ErrorAnalytics errorAnalytics = entry.getValue().get(0); // Get the first entry

                // Check if stack trace exists
                if (errorAnalytics.getStacktrace() != null && !errorAnalytics.getStacktrace().isEmpty()) {
                    stackTraceLines = errorAnalytics.getStacktrace();
                }
            }

            // Ids run modal-error-1, modal-error-2 and so on, and are unique only within one
            // response.
            String modalId = "modal-error-" + modalIndex++;
            // This must match the limit of 7 in buildSevenAdditionalLines. With 10 stack lines, 7
            // are previewed and "More" opens the modal with all 10. At 7 or fewer lines no link is
            // rendered, though the modal is still built.
            int visibleLines = 7;

            String stackTracePreview = buildSevenAdditionalLines(stackTraceLines) +
                    (stackTraceLines.size() > visibleLines ? "<div class=\"flex flex-jc-fe\">" +
                            "<a class=\"btn-corner hyperlink hyperlink-color-secondary font-bold font-underline circle-top\" href=\"#" + modalId + "\" rel=\"modal:open\">More</a></div>":"");

            StringBuilder modalHTML = buildSilderModalHTML(stackTraceLines, modalId);

            // The statement key is escaped here. The preview and the modal escape each line
            // themselves.
            String logStatementWithModal = escapeHtml(entry.getKey()) + "<br>" + stackTracePreview + modalHTML.toString();

            JSONObject tableDataPoint = new JSONObject()
                    .put("count", totalCount)
                    .put("logStatement", logStatementWithModal);

            errorTableDataArray.put(tableDataPoint);
        }

        return new JSONObject().put("tableData", errorTableDataArray);
    }


    /**
     * A null list or any failure is logged, and whatever was built so far is returned, possibly an
     * empty string.
     */
    public static String buildSevenAdditionalLines(List<String> additionalLines) {
        StringBuilder builder = new StringBuilder();
        try {
            additionalLines.stream()
                    .limit(7)
                    .forEach(line -> builder.append("<p>").append(escapeHtml(line)).append("</p>"));
        } catch (Exception e) {
            s_logger.error("Failed to build 7 additional lines: " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Every stack line is HTML-escaped and followed by a newline. On failure the error is logged
     * and the partly built, possibly unclosed markup is returned.
     */
    public static StringBuilder buildSilderModalHTML(List<String> stackTraceLines, String modalId) {
        StringBuilder builder = new StringBuilder();

        try {
            builder.append("<div id=\"").append(modalId).append("\" class=\"modal modal-side modal-report\">\n")
                    .append("<header class=\"modal-header\">\n")
                    .append("<h2 class=\"modal-heading\">Error Details</h2>\n")
                    .append("</header>\n")
                    .append("<div class=\"modal-content\">\n")
                    .append("<div class=\"modal-inner-content\">\n")
                    .append("<div class=\"grid grid-12 gap-row-32 gap-col-24\">\n")
                    .append("<div class=\"grid-d-12\">")
                    .append("<div class=\"flex flex-d-col gap-8\">")
                    .append("<h6 class=\"report-sub-heading\">Stack Trace</h6>")
                    .append("<div class=\"report-text\">");

            for (String line : stackTraceLines) {
                builder.append(escapeHtml(line)).append("\n");
            }

            builder.append("</div>").append("</div></div>")
                    .append("</div>\n")
                    .append("</div></div></div>");
        } catch (Exception e) {
            s_logger.error("Failed to build error modal: " + ExceptionUtil.getDetails(e));
        }

        return builder;
    }

    private static JSONObject processRepeatingLogs(LogAnalytics logAnalytics) {
        if (logAnalytics.getDuplicatePattern() == null || logAnalytics.getDuplicatePattern().isEmpty()) {
            return new JSONObject().put("graphData", new JSONArray()).put("tableData", new JSONArray());
        }

        Map<String, Integer> repeatingLogs = logAnalytics.getDuplicatePattern();

        // Convert to a list and sort by occurrence count (descending order)
        List<Map.Entry<String, Integer>> sortedLogs = new ArrayList<>(repeatingLogs.entrySet());
        sortedLogs.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()));

        JSONArray graphDataArray = new JSONArray();
        JSONArray tableDataArray = new JSONArray();

        // The graph shows at most 20 entries, while the table receives every entry.
        int maxLogsToShow = Math.min(sortedLogs.size(), 20); // Limit to top 20 logs

        for (int i = 0; i < sortedLogs.size(); i++) {
            Map.Entry<String, Integer> entry = sortedLogs.get(i);
            String fullLog = entry.getKey();
            int occurrence = entry.getValue();

            // Extract only the first line for display in the graph
            String firstLine = fullLog.split("\n")[0];
            String shortLabel = firstLine.length() > 50 ? firstLine.substring(0, 50) + "..." : firstLine;

            // Limit graph data to top N logs
            if (i < maxLogsToShow) {
                JSONObject graphDataPoint = new JSONObject().put("label", shortLabel).put("y", occurrence);
                graphDataArray.put(graphDataPoint);
            }

            // Table data should contain the full log statement
            JSONObject tableDataPoint = new JSONObject().put("count", occurrence).put("logStatement", fullLog);
            tableDataArray.put(tableDataPoint);
        }

        return new JSONObject().put("graphData", graphDataArray).put("tableData", tableDataArray);
    }

}
