package com.renvalor.ycrash.report;

import com.renvalor.ycrash.storage.StoreMan;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the links between the report pages.
 */
public class ReportURL {

    private static final String[] INCIDENT_PARAMETERS = {"ou", "de", "app", "ts"};

    /**
     * The query parameters that name the request's incident, for a link to another report page: its
     * path, or those of ou, de, app and ts that it has, URL-encoded and joined by '&amp;'.
     */
    public static String getReportParameters(HttpServletRequest request) {
        if (request.getParameter(StoreMan.PATH) != null) {
            return StoreMan.PATH + "=" + URLEncoder.encode(request.getParameter(StoreMan.PATH), StandardCharsets.UTF_8);
        }
        StringBuilder parameters = new StringBuilder();
        for (String name : INCIDENT_PARAMETERS) {
            if (request.getParameter(name) != null) {
                parameters.append(parameters.length() > 0 ? "&" : "")
                          .append(name).append("=")
                          .append(URLEncoder.encode(request.getParameter(name), StandardCharsets.UTF_8));
            }
        }
        return parameters.toString();
    }
}
