/*
 * Returns the log observations for one log file as JSON. It reads the stored RCA analysis response
 * and deserializes its first line into a CyriZoAPIResponse. Only entries whose file name matches
 * the fileName parameter, ignoring case, are kept. Matching error counts go into a logErrors
 * array, while repeating statements and time gaps become warning observations, each with an HTML
 * link to its report page. Status is false when nothing is stored, when both arrays end up empty,
 * or on any exception, and the finally block writes the Response envelope in each of these cases.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.util.GsonSerializationDeserialization;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;

import io.cyrizo.entity.ErrorCount;
import io.cyrizo.entity.CyriZoAPIResponse;
import io.cyrizo.entity.TimeGapLogLine;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogObservationServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(LogObservationServlet.class);

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        doProcess(req, resp);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        doProcess(req, resp);
    }

    public static void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        // The stored analysis was written with this Gson, and its time gaps hold LocalDateTimes.
        Gson gson = GsonSerializationDeserialization.createGsonWithLocalDateTimeSupport();
        JSONObject jsonResponse = new JSONObject();
        // startTime is reused: it is reset before processing, so each log line times one phase
        // only.
        long startTime = System.currentTimeMillis();
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
            // The file name is appended straight onto the directory string. Only the first line
            // read is parsed later, so the stored response must be a single line of JSON.
            List<String> lines = storeMan.read(dirPath + "ls-api-response.json");
            String logFileName = request.getParameter("fileName");

            s_logger.info("Log Observation: Reading applog from storeMan took (ms): "
                    + (System.currentTimeMillis() - startTime));

            if (lines.isEmpty()) {
                res.setStatus(Boolean.FALSE);
                res.setMessage("No log observations available");
            } else {
                startTime = System.currentTimeMillis();
                processLogData(request, gson, jsonResponse, lines.get(0), logFileName);
                s_logger.info("Log Observation: processLogData took (ms): "
                        + (System.currentTimeMillis() - startTime));
                // Both arrays being empty counts as no data: status false with a message instead
                // of empty results.
                if (isJsonResponseEmpty(jsonResponse)) {
                    res.setStatus(Boolean.FALSE);
                    res.setMessage("No log data found after processing.");
                } else {
                    res.setStatus(Boolean.TRUE);
                    res.setResults(jsonResponse.toString());
                }
            }
        } catch (Exception e) {
            // Unreadable stored JSON, a missing list in the parsed response and a null entry file
            // name all end here with the same generic message.
            s_logger.error("Error processing log file: " + e.getMessage());
            res.setStatus(Boolean.FALSE);
            res.setMessage("Failed to get Observation data");
        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }

    }

    /**
     * Relies on processLogData having put both keys. Called before that, optJSONArray would return
     * null and this line would throw.
     */
    private static boolean isJsonResponseEmpty(JSONObject jsonResponse) {
        return jsonResponse.optJSONArray("logErrors").isEmpty() &&
                jsonResponse.optJSONArray("observations").isEmpty();
    }

    /**
     * Fills jsonResponse in place. Repeating statements are added before time gaps, so every
     * repetition warning comes before every gap warning in observations. A null fileName matches
     * no entry, because equalsIgnoreCase returns false for null, which leaves both arrays empty.
     */
    private static void processLogData(HttpServletRequest request, Gson gson, JSONObject jsonResponse, String logData, String fileName) {
        CyriZoAPIResponse logResponse = gson.fromJson(logData, CyriZoAPIResponse.class);
        JSONArray observationsArray = new JSONArray();
        JSONArray logErrorsArray = new JSONArray();

        addLogErrors(logResponse, logErrorsArray, fileName);
        addRepeatingStatements(request, logResponse, observationsArray, fileName);
        addTimeGaps(request, logResponse, observationsArray, fileName);

        jsonResponse.put("logErrors", logErrorsArray);
        jsonResponse.put("observations", observationsArray);
    }

    /**
     * Adds one logErrors entry per ErrorCount of each matching file. The count is sent as text, so
     * a count of 5 becomes "5 Errors".
     */
    private static void addLogErrors(CyriZoAPIResponse logResponse, JSONArray logErrorsArray, String fileName) {
        logResponse.getFileErrors().forEach(entry -> {
            if(entry.getFileName().equalsIgnoreCase(fileName)){
                List<ErrorCount> errorCountList = entry.getErrorCount();
                errorCountList.forEach(error -> {
                    JSONObject errorEntry = new JSONObject();
                    errorEntry.put("count", error.getCount() + " Errors");
                    errorEntry.put("logStatement", error.getError());
                    logErrorsArray.put(errorEntry);
                });
            }
        });
    }

    /**
     * Adds one observation per repeating statement. A statement Timeout counted 12 times gives the
     * message "\"Timeout\" statement has occurred 12 times. To see frequently repeating statements
     * ", and the link sentence travels in its own link field.
     */
    private static void addRepeatingStatements(HttpServletRequest request, CyriZoAPIResponse logResponse,
                                               JSONArray observationsArray, String fileName) {
        logResponse.getRepeatingStatements().forEach(entry -> {
            if(entry.getFileName().equalsIgnoreCase(fileName)) {
                List<ErrorCount> statements = entry.getStatements();
                statements.forEach(statement -> {
                    JSONObject obs = new JSONObject();
                    obs.put("type", "warning");
                    obs.put("message", "\"" + statement.getError() + "\" statement has occurred " + statement.getCount() + " times. To see frequently repeating statements ");
                    // The file name is a query parameter inside a single-quoted attribute, so it is
                    // URL-encoded and then HTML-escaped.
                    String link = "<a href='yc-report-applog-repetition.jsp?" + ReportURL.getReportParameters(request)
                            + "&fileName=" + escapeHtml(URLEncoder.encode(fileName, StandardCharsets.UTF_8)) + "' class='hyperlink font-underline font-semibold'>"
                            + "click here" + "</a>.";
                    obs.put("link", link);
                    observationsArray.put(obs);
                });
            }
        });
    }

    /**
     * Works like addRepeatingStatements, but adds one warning per recorded gap, with the gap in
     * seconds in the message, and links to the time-gap page instead.
     */
    private static void addTimeGaps(HttpServletRequest request, CyriZoAPIResponse logResponse,
                                    JSONArray observationsArray, String fileName) {
        logResponse.getTimeGapFiles().forEach(entry -> {
            if(entry.getFileName().equalsIgnoreCase(fileName)){
                List<TimeGapLogLine> timeGaps = entry.getGaps();
                timeGaps.forEach(timeGap -> {
                    JSONObject obs = new JSONObject();
                    obs.put("type", "warning");
                    obs.put("message", "There is a " + timeGap.getGapTimeInSeconds() + " seconds time gap between two log lines. To see such a time gap ");
                    // The link repeats the current request's report parameters plus the encoded
                    // file name, so every gap of the same file gets an identical link.
                    String link = "<a href='yc-report-applog-timegap.jsp?" + ReportURL.getReportParameters(request)
                            + "&fileName=" + escapeHtml(URLEncoder.encode(fileName, StandardCharsets.UTF_8)) + "' class='hyperlink font-underline font-semibold'>"
                            + "click here" + "</a>.";
                    obs.put("link", link);
                    observationsArray.put(obs);
                });
            }
        });
    }

    /**
     * Escapes &, <, >, double quote and single quote as entities and copies all other characters;
     * null is returned as null.
     */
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
}
