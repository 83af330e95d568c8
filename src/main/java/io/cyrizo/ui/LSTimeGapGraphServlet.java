/*
 * Serves the time-gap graph as JSON. It finds a CyriZo analysis kept in the HTTP session under a
 * key built from the request and the fileName parameter, runs the one-second gap finder and the
 * per-time statement count on it, and turns the time-gap list of the active view into chart
 * points. Each point carries the gap in seconds as y and an HTML tooltip quoting the log lines on
 * either side of the gap. GET and POST share one handler, and every outcome inside it, success or
 * failure, is wrapped in a Response written by the finally block.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import io.cyrizo.analyzer.TimeGapAnalyzer;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.TimeGapLogLine;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class LSTimeGapGraphServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(LSTimeGapGraphServlet.class);

    public static final String FILE_NAME = "fileName";
    /**
     * Caps the log text shown per line in the tooltip; a 150-character line keeps its first 100
     * characters plus "...", so it is 103 characters before escaping.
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
        // The date pattern applies only to date fields Gson meets while serializing res; the
        // results payload is already a plain string by then.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

        try {
            String fileName = request.getParameter(FILE_NAME);
            String sessionKey = ReportBuilder.buildSessionKey(request, fileName);

            HttpSession session = request.getSession();
            CyriZo cyriZo = (CyriZo) session.getAttribute(sessionKey);

            // Returning here still runs the finally block, so the client gets status false with
            // this message rather than an empty body.
            if (cyriZo == null) {
                res.setStatus(Boolean.FALSE);
                res.setMessage("CyriZo Object is NULL");
                return;
            }
            // Both analyses run on every request, before the view's analytics are read below.
            TimeGapAnalyzer.findGaps(cyriZo, TimeGapAnalyzer.TIME_GAP_1_SEC);
            TimeGapAnalyzer.computeStatementCountByTime(cyriZo, 10);

            // The session object holds separate analytics for the table and text views; any view
            // other than TABLE_VIEW falls back to the text-view analytics.
            LogAnalytics logAnalytics = cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW
                    ? cyriZo.getTableViewLogAnalytics()
                    : cyriZo.getTextViewLogAnalytics();

            JSONObject analysisResult = processTimeGapAnalysis(logAnalytics);

            res.setStatus(Boolean.TRUE);
            res.setResults(analysisResult.toString());

        } catch (Exception e) {
            // Any failure, including a failed cast of the session attribute, ends as status false
            // with a generic message; only the exception message is logged.
            s_logger.error("Error to get time gap graph data: " +  e.getMessage());
            res.setStatus(Boolean.FALSE);
            res.setMessage("Error get time gap graph data");
        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }

    /**
     * Builds {"graphData": [...]} with one point per TimeGapLogLine, in list order; a null or
     * empty gap list gives an empty array instead of an error, so the client always gets the
     * graphData key.
     */
    private static JSONObject processTimeGapAnalysis(LogAnalytics logAnalytics) {
        if (logAnalytics.getTimeGapLog() == null || logAnalytics.getTimeGapLog().isEmpty()) {
            return new JSONObject().put("graphData", new JSONArray());
        }

        List<TimeGapLogLine> timeGapLogLines = logAnalytics.getTimeGapLog();
        JSONArray graphDataArray = new JSONArray();

        for (TimeGapLogLine logLine : timeGapLogLines) {
            JSONObject graphDataPoint = new JSONObject();

            // Extract complete log text for previous and current lines
            String prevLineFull = logLine.getPrevLine() != null ? extractLogText(logLine.getPrevLine()) : "N/A";
            String currentLineFull = logLine.getCurrentLine() != null ? extractLogText(logLine.getCurrentLine()) : "N/A";

            // Truncate for the X-axis label (first 100 characters + "...")
            String prevLineGraph = escapeHtml(truncateLogText(prevLineFull));
            // Truncation runs before escaping, so the 100-character cut counts raw characters and
            // cannot split an entity such as &amp;. Escaping keeps log text from being read as
            // markup inside the HTML tooltip.
            String currentLineGraph = escapeHtml(truncateLogText(currentLineFull));

            // Format the tooltip message
            String tooltipMessage = logLine.getGapTimeInSeconds() + " seconds time gap between two log lines:<br/><br/>" +
                    "<b>Prev - </b>" + prevLineGraph +
                    "<br/><br/><b>Current - </b>" + currentLineGraph;

            // Add graph data
            graphDataPoint.put("label", tooltipMessage);
            // The same gap value feeds the tooltip text and the y value, so a bar's height and its
            // label always agree.
            graphDataPoint.put("y", logLine.getGapTimeInSeconds());
            graphDataArray.put(graphDataPoint);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("graphData", graphDataArray);

        return jsonObject;
    }

    /**
     * Maps a null line to "N/A" itself, the same fallback its caller applies; otherwise the text
     * is whatever the line's toString returns.
     */
    static String extractLogText(MultiElementLogLine logLine) {
        return logLine != null ? logLine.toString() : "N/A";
    }

    private static String truncateLogText(String logText) {
        return (logText.length() > MAX_LOG_LENGTH) ? logText.substring(0, MAX_LOG_LENGTH) + "..." : logText;
    }

    /**
     * Replaces the five HTML-significant characters with entities and copies the rest, so a<b
     * becomes a&lt;b; null passes through as null.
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
