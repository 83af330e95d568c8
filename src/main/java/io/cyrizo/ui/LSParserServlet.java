/*
 * Makes sure a parsed log analysis exists in the session before the other log servlets ask for it.
 * The first call for a file runs ReportBuilder.doAppLogAnalysis and stores the resulting CyriZo
 * under the session key built from the request and fileName. Later calls find it there and skip
 * parsing. The reply carries only a status and a message. Other servlets that rebuild the same key
 * report a NULL object until this one has succeeded.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import io.cyrizo.entity.CyriZo;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LSParserServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(LSParserServlet.class);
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
            // Parsing happens only on a cache miss, so repeated calls for the same file reuse the
            // stored analysis.
            if (cyriZo == null) {
                YCrashResult ycResult = ReportBuilder.doAppLogAnalysis(request, fileName);
                cyriZo = ycResult.getCyriZo();
                // Under the Servlet API, storing a null value removes the attribute, so a null
                // result leaves nothing cached and the next call parses again.
                session.setAttribute(sessionKey, cyriZo);
            }

            res.setStatus(Boolean.TRUE);
            res.setMessage("Log parsed successfully.");
        } catch (Exception e) {
            // Any parse failure turns into status false with a fixed message. Only the exception
            // message is logged.
            s_logger.error("Error parsing log file: " + e.getMessage());
            res.setStatus(Boolean.FALSE);
            res.setMessage("Error parsing log file.");
        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }
}
