/*
 * Drives the log viewer servlets GET by GET over a log folder laid out under a temporary storage
 * root. Before each test, table.log and free.log are written into one incident folder. The get
 * helper builds a mocked request from default incident parameters plus its own pairs, runs the
 * servlet and parses the JSON it wrote. The mocked session is backed by one map that lasts the
 * whole test, so LSParserServlet or LogRenderServlet must run first: the table, header and graph
 * servlets only read what that call kept there.
 */
package io.cyrizo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvalor.ycrash.storage.LocalDiskHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The log viewer servlets through GET requests, with a mocked request, response and session, over an
 * incident folder written in a temporary storage root.
 */
class LogViewerServletsTest {

    /**
     * A new root for each test, so incidents and parsed files never carry over.
     */
    @TempDir
    Path root;

    /**
     * Stands in for the HTTP session. Every get in a test shares it, and it starts empty because
     * JUnit makes a new test instance per method.
     */
    private final Map<String, Object> session = new HashMap<>();

    @BeforeEach
    void writeIncident() throws Exception {
        // The storage handler reads its root from this system property.
        System.setProperty(LocalDiskHandler.STORAGE_ROOT, root.toString());
        // The folders follow the default parameters of get: acme, host1 and shop come from ou, de
        // and app, and the date and time folders from ts.
        Path logs = Files.createDirectories(root.resolve("yc/acme/2024/05/01/host1/shop/10-05-03/logs"));
        Files.copy(Path.of("src/test/resources/logs/table.log"), logs.resolve("app.log"));
        Files.copy(Path.of("src/test/resources/logs/free.log"), logs.resolve("free.log"));
    }

    @AfterEach
    void clearRoot() {
        // Cleared so that later tests do not resolve files under a deleted temporary folder.
        System.clearProperty(LocalDiskHandler.STORAGE_ROOT);
    }

    /** GETs the servlet (service dispatches to doGet) for the incident with the given name/value pairs; gives the JSON answer. */
    private JSONObject get(HttpServlet servlet, String... parameters) throws Exception {
        // Copied into a HashMap because Map.of is immutable; the caller's pairs then override the
        // defaults.
        Map<String, String> values = new HashMap<>(Map.of("ou", "acme", "de", "host1", "app", "shop", "ts", "2024-05-01T10-05-03"));
        // Parameters come as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at parameters[i + 1].
        for (int i = 0; i < parameters.length; i += 2) {
            values.put(parameters[i], parameters[i + 1]);
        }
        HttpServletRequest request = mock(HttpServletRequest.class);
        // A parameter that was never set answers null, as a real request does.
        when(request.getParameter(anyString())).thenAnswer(call -> values.get(call.<String>getArgument(0)));
        HttpSession httpSession = mock(HttpSession.class);
        when(httpSession.getAttribute(anyString())).thenAnswer(call -> session.get(call.<String>getArgument(0)));
        // setAttribute returns void, so doAnswer is needed to store into the shared map.
        doAnswer(call -> session.put(call.getArgument(0), call.getArgument(1))).when(httpSession).setAttribute(anyString(), any());
        when(request.getSession()).thenReturn(httpSession);
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter body = new StringWriter();
        // PrintWriter over a Writer adds no buffer, so the body is complete in the StringWriter
        // without a flush.
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        when(request.getMethod()).thenReturn("GET");
        // The casts select the public service overload, which calls the HTTP one; that one
        // dispatches on getMethod, here to doGet.
        servlet.service((ServletRequest) request, (ServletResponse) response);
        return new JSONObject(body.toString());
    }

    /**
     * Prepends fileName and ascending order to the caller's pairs, checks status, then parses
     * results. Results is a JSON object carried as a string inside the answer, so it is parsed a
     * second time.
     */
    private JSONObject tablePage(String fileName, String... parameters) throws Exception {
        String[] all = new String[parameters.length + 4];
        System.arraycopy(new String[] { "fileName", fileName, "orderType", "asc" }, 0, all, 0, 4);
        System.arraycopy(parameters, 0, all, 4, parameters.length);
        JSONObject answer = get(new LSLogTableServlet(), all);
        assertTrue(answer.getBoolean("status"), answer.toString());
        return new JSONObject(answer.getString("results"));
    }

    @Test
    void parsedLogIsPagedSearchedAndFilteredToErrors() throws Exception {
        assertTrue(get(new LSParserServlet(), "fileName", "app.log").getBoolean("status"));

        // Page 2 with limit 3 asks for the fourth to sixth of the 17 rows.
        JSONObject page = tablePage("app.log", "page", "2", "limit", "3");
        // rowsCount is the total after filtering, not the page size.
        assertEquals(17, page.getInt("rowsCount"));
        assertEquals("<tr><th>Timestamp</th><th>Log Level</th><th>Data_1</th><th>Class Name</th><th>Message</th></tr>", page.getString("logTable"));
        String rows = page.getString("logTableRows");
        // A string that starts with "<tr" splits into a leading empty piece plus one piece per
        // row: 4 pieces, so 3 rows.
        assertEquals(3, rows.split("<tr").length - 1);
        // Error rows get the highlight-error class, and the level and timestamp cells keep a
        // trailing space.
        assertTrue(rows.startsWith("<tr class=\"highlight-error\"><td>2024-05-01 10:00:03,411 </td><td>ERROR </td><td>[worker-3]</td>"), rows);
        // The stack trace is joined to its message with <br/>.
        assertTrue(rows.contains("card declined<br/>\tat com.acme.OrderService.charge(OrderService.java:88)"), rows);

        // With showErrors only 4 of the 17 rows remain, and the gateway line is among them.
        JSONObject errors = tablePage("app.log", "page", "1", "limit", "10", "showErrors", "true");
        assertEquals(4, errors.getInt("rowsCount"));
        assertTrue(errors.getString("logTableRows").contains("Slow response from gateway"));

        // The search ignores case: "heartbeat" finds the three "- Heartbeat ok" rows.
        JSONObject found = tablePage("app.log", "page", "1", "limit", "10", "searchText", "heartbeat");
        assertEquals(3, found.getInt("rowsCount"));
        // A limit of 1 still reports all 17 rows.
        assertEquals(17, tablePage("app.log", "page", "1", "limit", "1").getInt("rowsCount"));

        assertTrue(get(new LSParserServlet(), "fileName", "free.log").getBoolean("status"));
        // free.log gets the list view, with one Log Statement column.
        JSONObject list = tablePage("free.log", "page", "1", "limit", "2", "searchText", "import");
        assertEquals("<tr><th>Log Statement</th></tr>", list.getString("logTable"));
        // "import" matches anywhere in the line, so both the job line and the /data/import/ path
        // line count among the 12.
        assertEquals(12, list.getInt("rowsCount"));
        assertEquals("<tr><td>Starting the nightly import job</td></tr><tr><td>Reading input from /data/import/customers.csv</td></tr>",
                list.getString("logTableRows"));
    }

    @Test
    void headerNamesUnknownAndNumericColumnsAndLeavesIgnoredOnesOut() throws Exception {
        get(new LSParserServlet(), "fileName", "app.log");
        JSONObject header = get(new LSLogTableHeaderServlet(), "fileName", "app.log");
        // The unnamed third column is called Data_1 here, while the CSV from StaticDelimiterParser
        // calls it unknown.
        assertEquals("[\"Timestamp\",\"Log Level\",\"Data_1\",\"Class Name\",\"Message\"]", header.getJSONArray("tableHeaders").toString());
    }

    @Test
    void graphsReadTheParsedLog() throws Exception {
        get(new LSParserServlet(), "fileName", "app.log");

        // Entries come sorted by count, so the card-declined error with y = 2 comes first.
        JSONArray topErrors = new JSONArray(get(new LSErrorGraphServlet(), "fileName", "app.log").getString("results"));
        assertEquals("java.lang.IllegalStateException: card declined", topErrors.getJSONObject(0).getString("label"));
        assertEquals(2, topErrors.getJSONObject(0).getInt("y"));

        // The heartbeat line is second, at index 1, with its 3 repeats.
        JSONArray repeated = new JSONObject(get(new LSRepeatingStatementServlet(), "fileName", "app.log").getString("results")).getJSONArray("graphData");
        assertEquals("- Heartbeat ok", repeated.getJSONObject(1).getString("label"));
        assertEquals(3, repeated.getJSONObject(1).getInt("y"));

        JSONArray gaps = new JSONObject(get(new LSTimeGapGraphServlet(), "fileName", "app.log").getString("results")).getJSONArray("graphData");
        // The first two gaps are 143 and 146; the 146 is the same value as in the command-line
        // report.
        assertEquals(143, gaps.getJSONObject(0).getInt("y"));
        assertEquals(146, gaps.getJSONObject(1).getInt("y"));
    }

    @Test
    void logRenderAnalysesTheFileItselfAndKeepsItForTheOtherServlets() throws Exception {
        // No LSParserServlet call comes first: LogRenderServlet parses the file itself.
        JSONObject all = new JSONObject(get(new LogRenderServlet(), "fileName", "app.log", "type", "all").getString("results"));
        assertTrue(all.getBoolean("errors") && all.getBoolean("timeGap") && all.getBoolean("repetition"), all.toString());
        assertFalse(all.getBoolean("pii"));
        // The graph now succeeds, so the render call kept its parse in the session.
        assertTrue(get(new LSErrorGraphServlet(), "fileName", "app.log").getBoolean("status"));

        // An explicit path names the incident folder, without the yc prefix of the storage layout.
        JSONObject pii = new JSONObject(get(new LogRenderServlet(), "path", "acme/2024/05/01/host1/shop/10-05-03",
                "fileName", "free.log", "type", "PII").getString("results"));
        // PII mode replaces the email with {EMAIL} in bold.
        assertEquals("Imported customer record for <b>{EMAIL}</b>", pii.getJSONArray("tableData").getJSONObject(0).getString("logStatement"));
        // An unknown type answers status false.
        assertFalse(get(new LogRenderServlet(), "fileName", "app.log", "type", "bogus").getBoolean("status"));
    }

    @Test
    void nothingKeptOrNoSuchFileAnswersStatusFalse() throws Exception {
        // Nothing has been parsed in this test, so each graph finds no data.
        for (HttpServlet graph : new HttpServlet[] { new LSErrorGraphServlet(), new LSRepeatingStatementServlet(), new LSTimeGapGraphServlet() }) {
            assertFalse(get(graph, "fileName", "app.log").getBoolean("status"));
        }
        assertEquals("Invalid session or no log data available", get(new LSLogTableHeaderServlet(), "fileName", "app.log").getString("error"));
        // A missing file, and below a missing fileName, both answer status false.
        assertFalse(get(new LSParserServlet(), "fileName", "nosuch.log").getBoolean("status"));
        assertFalse(get(new LSParserServlet()).getBoolean("status"));
        assertFalse(get(new LogRenderServlet(), "fileName", "nosuch.log", "type", "all").getBoolean("status"));
        assertEquals("FileName is not valid!", get(new LogRenderServlet(), "type", "all").getString("message"));
        // None of these failing calls stored anything in the session.
        assertTrue(session.isEmpty());
    }
}
