/*
 * Serves one page of a log file's entries, filtered by search text, in the current view. It reads
 * paging and search parameters and finds the session's CyriZo analysis. It filters that analysis
 * with CyriZoSearchEngine.search, then has CyriZoHTMLBuilder render the header and row HTML for
 * the table or list view. The builders report the row count back through an AtomicInteger. The
 * page data, analytics counts and an axis date format go into a JSONObject, which is sent as a
 * Response string. The string constants are request-parameter and JSON-key names, and the header
 * servlet also uses FILE_NAME.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.search.CyriZoSearchEngine;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class LSLogTableServlet extends HttpServlet{
    private static final Logger s_logger = LogManager.getLogger(LSLogTableServlet.class);
    /**
     * Key names shared between this servlet's request parameters, its JSON output and other
     * classes.
     */
    public final static String LOG_TABLE_ROWS = "logTableRows";
    public final static String LOG_TABLE = "logTable";
    public final static String SEARCH_STRING = "searchText";
    public static final String ERROR_JSON = "errorJSON";
    public static final String TOP_ERROR_JSON = "topErrorJSON";
    public static final String STATEMENT_JSON = "statementJSON";
    public static final String PAGINATION = "pagination";
    public static final String DURATION = "duration";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String VIEW_TYPE = "viewType";
    public final static String FILE_NAME = "fileName";
    public final static String SHOW_ERRORS = "showErrors";
    public final static String SHOW_TABLE_VIEW = "showTableView";
    public final static String DATE_FORMAT="dateFormat";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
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
            String orderType = request.getParameter("orderType");
            // A missing or non-numeric page or limit makes parseInt throw. The catch below then
            // reports "Error get log table data."
            int pageNo = Integer.parseInt(request.getParameter("page"));
            int limit = Integer.parseInt(request.getParameter("limit"));
            String searchString = request.getParameter(SEARCH_STRING);
            String fileName = request.getParameter(FILE_NAME);
            String showErrors = request.getParameter(SHOW_ERRORS);
            // Passed into the row builders, which fill in the row count while rendering.
            AtomicInteger rowsCount = new AtomicInteger();
            // A missing orderType returns without setting any status or message. The finally block
            // still writes the Response as it stands.
            if (!StringUtil.isValid(orderType)) {
                return;
            }

            String sessionKey = ReportBuilder.buildSessionKey(request, fileName);

            HttpSession session = request.getSession();
            CyriZo cyriZo = ((CyriZo) session.getAttribute(sessionKey));
            if (cyriZo == null) {
                res.setStatus(Boolean.FALSE);
                res.setMessage("CyriZo Object is NULL");
                return;
            }

            CyriZoView cyriZoView = cyriZo.getCyriZoView();

            // Rendering uses the filtered copy, while the analytics read further down come from
            // the unfiltered session object.
            CyriZo lsSearch = CyriZoSearchEngine.search(cyriZo, searchString, null, null, cyriZoView);
            // Table view builds its header from the filtered data, while list view uses a fixed
            // table shell that needs no data.
            String logTable = (cyriZoView == CyriZoView.TABLE_VIEW) ? 
                    CyriZoHTMLBuilder.buildTableViewHeader(lsSearch) : 
                    CyriZoHTMLBuilder.buildListViewTable();
            String logViewrows = (cyriZoView == CyriZoView.TABLE_VIEW) ?
                    CyriZoHTMLBuilder.buildTableViewRows(lsSearch, pageNo, limit, searchString, CyriZoView.TABLE_VIEW, rowsCount, showErrors) :
                    CyriZoHTMLBuilder.buildListView(lsSearch, pageNo, limit, searchString, CyriZoView.LIST_VIEW, rowsCount, showErrors);

            // Create JSON response object
            org.json.JSONObject result = new org.json.JSONObject();
            result.put(LOG_TABLE, logTable);
            result.put(LOG_TABLE_ROWS, logViewrows);
            // The counter now holds whatever total the row builder stored in it.
            result.put("rowsCount", rowsCount);
            result.put("isTableDataAvailable", CyriZoOrchestrator.isTableDataAvailable(cyriZo));
            result.put("cyriZoView", cyriZoView);
            // The startTime key carries the total statement count and endTime carries the number
            // of top-error entries. Both come from the table-view analytics, whichever view is
            // active.
            result.put(START_TIME,cyriZo.getTableViewLogAnalytics().getTotalStatements());
            result.put(END_TIME,cyriZo.getTableViewLogAnalytics().getTopErrorAnalytics().size());
            result.put(DATE_FORMAT,getDateFormat(cyriZo.getTableViewLogAnalytics().getDurationInMillis()));
            res.setStatus(Boolean.TRUE);
            res.setResults(result.toString());
        } catch (Exception e) {
            s_logger.error("Error to get log table graph data: " + e.getMessage());
            res.setStatus(Boolean.FALSE);
            res.setMessage("Error get log table data.");
        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }
    
    /**
     * Converts the duration to whole hours, rounded down, and asks M3LandingPageHTMLBuilder for a
     * matching format. Example: 5,400,000 ms becomes 1 hour and is passed as "1". Any exception
     * falls back to "HH:mm".
     */
    public static String getDateFormat(long durationInMillis) {
        try {
            return M3LandingPageHTMLBuilder.getDateFormat(String.valueOf(Duration.ofMillis(durationInMillis).toHours()));
        } catch (Exception e) {
            s_logger.error("Failed to get date format for X-axis labels: " + ExceptionUtil.getDetails(e));
            return "HH:mm";
        }
    }
}
