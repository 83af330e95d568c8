/*
 * Builds chart data for the most frequently repeated log statements. It takes the session's CyriZo
 * analysis and runs LogPatternFinder.findPatterns on it. It picks the table-view or text-view
 * analytics according to the current view. processRepeatingLogs then ranks the duplicate-pattern
 * counts and emits up to 20 points of the form {label, y}, wrapped as a graphData array inside a
 * Response.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import io.cyrizo.analyzer.LogPatternFinder;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;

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
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class LSRepeatingStatementServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(LSRepeatingStatementServlet.class);
    public static final String FILE_NAME = "fileName";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Response res = new com.renvalor.entity.Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
                .create();
        try {
            String fileName = request.getParameter(FILE_NAME);
            String sessionKey = ReportBuilder.buildSessionKey(request, fileName);
            HttpSession session = request.getSession();
            CyriZo cyriZo = ((CyriZo) session.getAttribute(sessionKey));
            
            if (cyriZo == null) {
                res.setStatus(Boolean.FALSE);
                res.setMessage("CyriZo Object is NULL");
                return;
            }
            
            // Ensure pattern recognition is performed
            LogPatternFinder.findPatterns(cyriZo);
            
            // The duplicate counts are read only after findPatterns has run, from the analytics
            // that match the active view.
            LogAnalytics logAnalytics = (cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW)
                    ? cyriZo.getTableViewLogAnalytics()
                    : cyriZo.getTextViewLogAnalytics();

            JSONObject analysisResult = processRepeatingLogs(logAnalytics);
            res.setStatus(Boolean.TRUE);
            res.setResults(analysisResult.toString());
            
        } catch (Exception e) {
            s_logger.error("Error to get repeating graph data: " + e.getMessage());
            res.setStatus(Boolean.FALSE);
            // On failure the error text goes into results rather than message, so clients read it
            // from results.
            res.setResults("Error get repeating graph data.");
        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }

    private static JSONObject processRepeatingLogs(LogAnalytics logAnalytics) {
        // Null or empty pattern maps give {"graphData": []} instead of an error.
        if (logAnalytics.getDuplicatePattern() == null || logAnalytics.getDuplicatePattern().isEmpty()) {
            return new JSONObject().put("graphData", new JSONArray());
        }

        Map<String, Integer> repeatingLogs = logAnalytics.getDuplicatePattern();

        // Sort logs by frequency (descending order)
        List<Map.Entry<String, Integer>> sortedLogs = new ArrayList<>(repeatingLogs.entrySet());
        // Sorts by occurrence count, highest first. List.sort is stable, so tied counts keep the
        // map's iteration order.
        sortedLogs.sort(Map.Entry.comparingByValue(Comparator.reverseOrder()));

        JSONArray graphDataArray = new JSONArray();
        // Caps the chart at 20 points. Example: 35 distinct patterns plot only the 20 most
        // frequent.
        int maxLogsToShow = Math.min(sortedLogs.size(), 20);

        for (int i = 0; i < sortedLogs.size(); i++) {
            Map.Entry<String, Integer> entry = sortedLogs.get(i);
            String fullLog = entry.getKey();
            // Unboxing would throw on a null count. That exception reaches the caller's catch
            // block.
            int occurrence = entry.getValue();

            // Extract first line and truncate if too long
            String firstLine = fullLog.split("\n")[0];
            // Example: a 60-character first line becomes its first 50 characters plus "...", 53 in
            // all. Lines of 50 characters or fewer are kept as they are.
            String shortLabel = firstLine.length() > 50 ? firstLine.substring(0, 50) + "..." : firstLine;

            // Only the most frequent logs are plotted
            if(i< maxLogsToShow){
                graphDataArray.put(new JSONObject().put("label", shortLabel).put("y", occurrence));
            }
        }

        return new JSONObject().put("graphData", graphDataArray);
    }

}
