/*
 * Report links are relative page names followed by query parameters that name the incident.
 * getReportParameters supplies those parameters for every link. DumpReportURL chooses between a
 * dump's own page and the shared no-data page by looking for files in that dump's folder.
 */
package com.renvalor.ycrash.report;

import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.StoreMan;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the links between the report pages.
 */
public class ReportURL {

    /**
     * Parameters are added in this order when present.
     */
    private static final String[] INCIDENT_PARAMETERS = {"ou", "de", "app", "ts"};

    /**
     * Tag prefix; the text after it, up to the next comma or the end, is the time stamp.
     */
    public static final String LOG_ERROR_TAG = "log-error#";
    /**
     * The data type text follows the '=' here, then '&' before the incident parameters are added.
     */
    public static final String NO_DATA_PAGE = "yc-report-no-data.jsp?dumpType=";

    /**
     * The link to the heap dump page of the request's incident.
     */
    public static final DumpReportURL heapDump = new DumpReportURL(YCrashDataType.HEAP_DUMP, "yc-report-hd.jsp?");

    /**
     * The link to the report page of one kind of dump: the no-data page when the incident holds no
     * dump of that kind, in its folder named by the data type's text (e.g. hd/).
     */
    public static class DumpReportURL {
        private YCrashDataType dataType;
        private String reportPage;

        public DumpReportURL(YCrashDataType dataType, String reportPage) {
            this.dataType = dataType;
            this.reportPage = reportPage;
        }

        /**
         * A null storeMan is the request's own.
         */
        public String get(StoreMan storeMan, HttpServletRequest request) {
            storeMan = storeMan != null ? storeMan : StoreMan.getInstance(request);
            // The type text is appended as given onto the RCA storage folder; no separator is
            // added here.
            String dumpDir = storeMan.computeStorageDir(request, Workflow.RCA).append(dataType.getText()).toString();
            // Only files directly inside the folder count, so a folder that holds only subfolders
            // leads to the no-data page.
            boolean hasDump = !storeMan.listFiles(dumpDir).isEmpty();
            // Both page forms end in a query delimiter ('?' for heapDump, '&' for the no-data
            // page), so the parameters join on directly.
            return (hasDump ? reportPage : NO_DATA_PAGE + dataType.getText() + "&") + getReportParameters(request);
        }
    }

    /**
     * The name of an app log file as the report pages name it: its path below the incident's logs
     * folder.
     */
    public static String getAppLogFilename(StoreMan storeMan, String filePath) {
        String logsDir = storeMan.separator() + YCrashDataType.APP_LOG.fileName() + storeMan.separator();
        // lastIndexOf, so when the logs folder name appears twice in the path, the part below the
        // deepest one is kept.
        int index = filePath.lastIndexOf(logsDir);
        // With separator "/" and L as the logs folder name, "/r/L/sub/a.log" gives "sub/a.log"; a
        // path without "/L/" falls back to its file name alone.
        return index != -1 ? filePath.substring(index + logsDir.length()) : storeMan.getFileName(filePath);
    }

    /**
     * The time an incident's "log-error#" tag names, e.g. 2024-05-01T10-00-00 for the tags
     * "m3,log-error#2024-05-01T10-00-00"; null when there is no such tag.
     */
    public static String getTimeStampFromTag(String tags) {
        int index = tags.indexOf(LOG_ERROR_TAG);
        if (index == -1) {
            return null;
        }
        String timeStamp = tags.substring(index + LOG_ERROR_TAG.length());
        // For "log-error#abc,m3" this gives "abc"; with no comma after the tag, the rest of the
        // text is returned.
        return timeStamp.contains(",") ? timeStamp.substring(0, timeStamp.indexOf(',')) : timeStamp;
    }

    /**
     * The query parameters that name the request's incident, for a link to another report page: its
     * path, or those of ou, de, app and ts that it has, URL-encoded and joined by '&amp;'.
     */
    public static String getReportParameters(HttpServletRequest request) {
        // A path parameter wins, and then ou, de, app and ts are left out even when present.
        if (request.getParameter(StoreMan.PATH) != null) {
            return StoreMan.PATH + "=" + URLEncoder.encode(request.getParameter(StoreMan.PATH), StandardCharsets.UTF_8);
        }
        StringBuilder parameters = new StringBuilder();
        for (String name : INCIDENT_PARAMETERS) {
            if (request.getParameter(name) != null) {
                // '&' goes only between parameters, so there is no leading separator; with none of
                // the four present, the result is empty.
                parameters.append(parameters.length() > 0 ? "&" : "")
                          .append(name).append("=")
                          .append(URLEncoder.encode(request.getParameter(name), StandardCharsets.UTF_8));
            }
        }
        return parameters.toString();
    }
}
