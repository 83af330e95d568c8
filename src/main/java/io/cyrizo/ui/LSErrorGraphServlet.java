/*
 * Returns top-error data for a log file as JSON. It looks up the CyriZo analysis stored in the
 * HTTP session under a key built from the request and the fileName parameter.
 * CyriZoHTMLBuilder.buildTopErrorJSON builds the error array, using the view stored on the same
 * object. The result is wrapped in a Response and written in the finally block. The analysis must
 * already be in the session, where LSParserServlet stores it under the same key, or the reply
 * reports failure.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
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
import org.json.JSONArray;

public class LSErrorGraphServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(LSErrorGraphServlet.class);
    public static final String FILE_NAME = "fileName";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Static and shared by GET and POST, so both verbs behave the same.
     */
    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Response res = new com.renvalor.entity.Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        // The writer is taken before the try block so the finally block can always send the
        // Response, even after an early return or an exception.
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
                // Returning here still runs the finally block, so the client receives status false
                // with this message.
                return;
            }

            JSONArray topErrorJSON = CyriZoHTMLBuilder.buildTopErrorJSON(cyriZo, cyriZo.getCyriZoView());

            res.setStatus(Boolean.TRUE);
            // The array is stored as its string form, so the Gson output carries it as one escaped
            // JSON string that the client must parse again.
            res.setResults(topErrorJSON.toString());
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            s_logger.error("Error to get error graph data: " + e.getMessage());
            res.setStatus(Boolean.FALSE);
            res.setMessage("Error to get error graph data");
        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }
}
