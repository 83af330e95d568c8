/*
 * Turns an analysed log into HTML fragments and a JSON series for the viewer. Both row builders
 * pass their records to page(..), which filters by showErrors, reports the filtered total through
 * rowsCount and cuts out one page. The table builder then drops IGNORE columns by the header's
 * index, so its cells line up with buildTableViewHeader's cells. Highlights become CSS classes
 * through cssClass(..). buildTopErrorJSON works apart from the rows, ranking the chosen view's
 * error analytics by total count.
 */
package io.cyrizo.ui;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.ErrorAnalytics;
import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLine;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the log viewer's HTML: the table view's header and rows, the list view's table and rows,
 * and the top errors for the error graph. Log text is HTML-escaped already when the records are
 * built, so it goes in as it is. A highlighted line or element gets the class
 * "highlight-&lt;highlight&gt;", for example highlight-error.
 */
public class CyriZoHTMLBuilder {

    /**
     * The cap on the number of points in the error graph.
     */
    private static final int MAX_ERRORS_TO_SHOW = 20;

    /**
     * One header cell per column but the ignored ones, named as LSLogTableHeaderServlet names them.
     */
    public static String buildTableViewHeader(CyriZo cyriZo) {
        StringBuilder html = new StringBuilder("<tr>");
        // Unnamed columns are numbered in order of appearance, with ignored ones skipped:
        // [UNKNOWN, IGNORE, NUMERIC] gives Data_1 and Data_2.
        int noDataCount = 1;
        for (LogElementType element : cyriZo.getTableHeaderElements()) {
            if (element == LogElementType.IGNORE) {
                continue;
            }
            // These three types are labelled with Data_n instead of their own name.
            boolean noName = (element == LogElementType.NO_DATA || element == LogElementType.UNKNOWN || element == LogElementType.NUMERIC);
            html.append("<th>").append(noName ? "Data_" + noDataCount++ : element.getName()).append("</th>");
        }
        return html.append("</tr>").toString();
    }

    /**
     * The rows of one page of the table view; see page(..) for paging, showErrors and rowsCount. The
     * search text and view are not read: the records are searched already.
     */
    public static String buildTableViewRows(CyriZo cyriZo, int pageNo, int limit, String searchText, CyriZoView view,
                                            AtomicInteger rowsCount, String showErrors) {
        LogElementType[] header = cyriZo.getTableHeaderElements();
        StringBuilder html = new StringBuilder();
        for (MultiElementLogLine record : page(cyriZo.getTableViewRecords(), pageNo, limit, rowsCount, showErrors)) {
            html.append("<tr").append(cssClass(record.getHighlight())).append(">");
            List<LogLineElement> elements = record.getElements();
            // Cells are skipped by the same index as the header cells. Elements beyond the
            // header's length are always shown.
            for (int i = 0; i < elements.size(); i++) {
                if (i < header.length && header[i] == LogElementType.IGNORE) {
                    continue;
                }
                LogLineElement element = elements.get(i);
                html.append("<td").append(cssClass(element.getHighlight())).append(">")
                    .append(element.getContent() != null ? element.getContent() : "");
                if (element.getAdditionalStatements() != null) {
                    // Continuation lines stay inside the same cell as the content, each after a
                    // <br/>.
                    element.getAdditionalStatements().forEach(statement -> html.append("<br/>").append(statement));
                }
                html.append("</td>");
            }
            html.append("</tr>");
        }
        return html.toString();
    }

    /**
     * The list view's header: a single column.
     */
    public static String buildListViewTable() {
        return "<tr><th>Log Statement</th></tr>";
    }

    /**
     * The rows of one page of the list view, one cell each; paging as in buildTableViewRows.
     */
    public static String buildListView(CyriZo cyriZo, int pageNo, int limit, String searchText, CyriZoView view,
                                       AtomicInteger rowsCount, String showErrors) {
        StringBuilder html = new StringBuilder();
        for (SingleElementLogLine record : page(cyriZo.getTextViewRecords(), pageNo, limit, rowsCount, showErrors)) {
            html.append("<tr").append(cssClass(record.getHighlight())).append("><td>")
                .append(record.getContent() != null ? record.getContent() : "").append("</td></tr>");
        }
        return html.toString();
    }

    /**
     * The most frequent errors of the view, most frequent first, as {label, y, serious} points:
     * label is the error, y its count over all its stack traces.
     */
    public static JSONArray buildTopErrorJSON(CyriZo cyriZo, CyriZoView view) {
        // Any view other than TABLE_VIEW takes the text view's analytics.
        LogAnalytics logAnalytics = (view == CyriZoView.TABLE_VIEW ? cyriZo.getTableViewLogAnalytics() : cyriZo.getTextViewLogAnalytics());
        JSONArray topErrors = new JSONArray();
        if (logAnalytics.getTopErrorAnalytics() == null) {
            return topErrors;
        }
        // An error is ranked by the sum of its stack-trace counts: traces of 3 and 4 rank it as 7
        // and give y 7. It is serious when any one of its traces is.
        logAnalytics.getTopErrorAnalytics().entrySet().stream()
                .sorted(Comparator.comparingInt((Map.Entry<String, List<ErrorAnalytics>> e) -> count(e.getValue())).reversed())
                .limit(MAX_ERRORS_TO_SHOW)
                .forEach(e -> topErrors.put(new JSONObject().put("label", e.getKey()).put("y", count(e.getValue()))
                        .put("serious", e.getValue().stream().anyMatch(ErrorAnalytics::isSerious))));
        return topErrors;
    }

    /**
     * The records of page pageNo (from 1) of limit records each. With showErrors "true" only the
     * highlighted records count: a table record also when one of its elements is highlighted. rowsCount gets the number of records that count, on all pages.
     */
    private static <T extends LogLine> List<T> page(List<T> records, int pageNo, int limit, AtomicInteger rowsCount, String showErrors) {
        List<T> shown = new ArrayList<>();
        if (records != null) {
            for (T record : records) {
                // showErrors is parsed ignoring case. Null or any value other than "true" shows
                // every record.
                if (!Boolean.parseBoolean(showErrors) || record.getHighlight() != null || (record instanceof MultiElementLogLine
                        && ((MultiElementLogLine) record).getElements().stream().anyMatch(element -> element.getHighlight() != null))) {
                    shown.add(record);
                }
            }
        }
        // Set before paging, so the caller gets the total across all pages, not the page size.
        rowsCount.set(shown.size());
        // pageNo must be at least 1. With 45 records, limit 20 and page 3, the range is 40 to 45,
        // five records. Page 5 clamps to 45 and returns an empty list.
        int from = Math.min((pageNo - 1) * limit, shown.size());
        return shown.subList(from, Math.min(from + limit, shown.size()));
    }

    private static int count(List<ErrorAnalytics> errorAnalytics) {
        // The total of one error over all its stack traces.
        return errorAnalytics.stream().mapToInt(ErrorAnalytics::getCount).sum();
    }

    private static String cssClass(Highlight highlight) {
        // FATAL gives highlight-fatal and ERROR_WITHOUT_ICON gives highlight-error-without-icon;
        // null gives no attribute. The leading space lets the result go straight after "<tr" or
        // "<td".
        return (highlight != null ? " class=\"highlight-" + highlight.name().toLowerCase().replace('_', '-') + "\"" : "");
    }
}
