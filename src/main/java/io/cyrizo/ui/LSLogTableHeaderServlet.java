/*
 * Returns the column names of the table view for a log file as a JSON map. It builds a plain map
 * instead of a Response. On success the map holds "status", "tableHeaders" and "cyriZoView", and
 * on failure it holds only "error". It reads the CyriZo analysis stored in the session under the
 * key built from the fileName parameter. For views other than the table view it returns an empty
 * header list.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LSLogTableHeaderServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(LSLogTableServlet.class);

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
                .create();
        Map<String, Object> responseJson = new HashMap<>();
        try {
            // Reads the same "fileName" parameter the other log servlets use, through
            // LSLogTableServlet's constant.
            String fileName = request.getParameter(LSLogTableServlet.FILE_NAME);
            // A missing name yields only an "error" key, with no "status". The finally block still
            // writes the map.
            if (!StringUtil.isValid(fileName)) {
                responseJson.put("error", "Missing fileName parameter");
                return;
            }

            String sessionKey = ReportBuilder.buildSessionKey(request, fileName);

            HttpSession session = request.getSession();
            CyriZo cyriZo = ((CyriZo) session.getAttribute(sessionKey));
            if (cyriZo == null) {
                responseJson.put("error", "Invalid session or no log data available");
                return;
            }

            // Other views still report success, with an empty header list, so the client can
            // switch layouts based on cyriZoView.
            if (cyriZo.getCyriZoView() != CyriZoView.TABLE_VIEW) {
                responseJson.put("status", true);
                responseJson.put("tableHeaders", Collections.emptyList());
                responseJson.put("cyriZoView", cyriZo.getCyriZoView());
                return;
            }

            LogElementType[] headers = cyriZo.getTableHeaderElements();
            List<String> headerNames = new ArrayList<>();
            // Generic columns are numbered from 1 in header order. Example: [NO_DATA, IGNORE,
            // UNKNOWN, NUMERIC] gives Data_1, Data_2, Data_3. IGNORE adds no column and uses up no
            // number.
            int noDataCount = 1;
            for (LogElementType element : headers) {
                if (element != LogElementType.IGNORE) {
                    if (element == LogElementType.NO_DATA ||
                            element == LogElementType.UNKNOWN ||
                            element == LogElementType.NUMERIC) {
                        headerNames.add("Data_" + noDataCount);
                        noDataCount++;
                    } else {
                        // Every other element type uses its own name as the column title.
                        headerNames.add(element.getName());
                    }
                }
            }

            responseJson.put("status", true);
            responseJson.put("tableHeaders", headerNames);
            responseJson.put("cyriZoView", cyriZo.getCyriZoView());
        } catch (Exception e) {
            s_logger.error("Failed to build table header JSON: " + ExceptionUtil.getDetails(e));
            responseJson.put("error", "Failed to build table header JSON");
        } finally {
            // Runs on every path, including early returns, so the client always gets a JSON body.
            out.print(gson.toJson(responseJson));
            out.flush();
        }
    }
}
