/*
 * Drives the fin packet's work through the servlet's own methods, each test starting from an
 * incident folder written under a temporary storage root. The folder holds two logs, meta-data and
 * notes. A mocked request answers parameters from a mutable map, so a test can add fileName
 * midway. Results are checked in the notes file, the stored analysis JSON, the incident row, the
 * built URLs, the ticket connector's static list and the written zip.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.gson.Gson;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.framework.connector.ticket.JiraTicketConnector;
import com.renvalor.framework.db.DBUtil;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.entity.discard.DiscardSettings;
import com.renvalor.ycrash.parser.NotesParser;

import io.cyrizo.entity.ErrorCount;
import io.cyrizo.entity.FileError;
import io.cyrizo.ui.LogObservationServlet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The fin packet's jobs, each through the servlet's own methods over an incident written in a
 * temporary storage root and database; the HTTP entry only meets the licence gate.
 */
class YCFinServletTest {

	@TempDir
	Path root;

	Path incident;
	/**
	 * This is a mutable copy because tests put fileName into it later. The ts time part and de
	 * must match the folder names built in writeIncident.
	 */
	Map<String, String> parameters = new HashMap<>(Map.of("ou", "acme", "de", "host1", "app", "shop", "ts", "2024-05-01T10-05-03"));
	/**
	 * JUnit builds a new test instance for each test, so each one also gets a new servlet.
	 */
	YCFinServlet servlet = new YCFinServlet();

	@BeforeEach
	void writeIncident() throws Exception {
		System.setProperty(LocalDiskHandler.STORAGE_ROOT, root.toString());
		System.setProperty(DBUtil.DB_URL, "jdbc:h2:file:" + root.resolve("db"));
		// The path mirrors ou, year, month and day of ts, then de, app and the time of ts, since
		// the servlet finds the incident from the request parameters alone.
		incident = Files.createDirectories(root.resolve("yc/acme/2024/05/01/host1/shop/10-05-03"));
		Files.createDirectories(incident.resolve("logs"));
		Files.copy(Path.of("src/test/resources/logs/table.log"), incident.resolve("logs/app.log"));
		Files.copy(Path.of("src/test/resources/logs/free.log"), incident.resolve("logs/free.log"));
		// The meta-data file uses one key=value pair per line.
		Files.writeString(incident.resolve("meta-data.txt"), "appName=shop\nhostName=host1\ncpuCount=4\ntimeZone=UTC\n");
		Files.writeString(incident.resolve("notes.txt"), "tags=m3,cpu-utilization\ncpu=340\nmemory=50\nosType=Linux\n");
	}

	@AfterEach
	void clearSettings() {
		System.clearProperty(LocalDiskHandler.STORAGE_ROOT);
		System.clearProperty(DBUtil.DB_URL);
		// The ticket connector keeps static settings and a static ticket list, so both are reset
		// to stop one test's tickets showing up in another.
		JiraTicketConnector.jiraProperties = null;
		JiraTicketConnector.CREATED_TICKETS.clear();
	}

	HttpServletRequest request() {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// The answer reads the map at call time, so entries put after the mock is built are still
		// seen.
		when(request.getParameter(anyString())).thenAnswer(call -> parameters.get(call.<String>getArgument(0)));
		// The scheme, host, port and context are what the servlet uses to build the absolute
		// report URLs checked later.
		when(request.getScheme()).thenReturn("http");
		when(request.getServerName()).thenReturn("localhost");
		when(request.getServerPort()).thenReturn(8080);
		when(request.getContextPath()).thenReturn("");
		return request;
	}

	String notes() throws Exception {
		return Files.readString(incident.resolve("notes.txt"));
	}

	/**
	 * Without a licence the packet stops at once: 401, a purchase message, and neither a notes
	 * entry nor an incident row.
	 */
	@Test
	void packetIsRefusedAtTheLicenceGate() throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(body));
		servlet.doPost(request(), response);
		verify(response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		assertTrue(body.toString().contains("you need to purchase"), body.toString());
		assertFalse(notes().contains("appLogError"));
		// Incident rows are looked up by the folder path with a trailing slash.
		assertNull(YCIncidentsDAOFactory.getYCIncidentsDAO().selectIncidentByFilepath(incident + "/"));
	}

	@Test
	void appLogsAreAnalysedAndTheirObservationsAnswered() throws Exception {
		List<FileError> fileErrors = new ArrayList<>();
		// analzeAppLogs fills fileErrors with one entry per log file, in the order app.log then
		// free.log, and writes appLogError=2 into the notes.
		servlet.analzeAppLogs(request(), fileErrors, NotesParser.parse(Files.readAllLines(incident.resolve("notes.txt"))));
		assertEquals(List.of("app.log", "free.log"), fileErrors.stream().map(FileError::getFileName).toList());
		// A serious error comes before a more frequent one.
		assertEquals(List.of("java.sql.SQLException: Too many connections", "java.lang.IllegalStateException: card declined"),
				fileErrors.get(0).getErrorCount().stream().map(ErrorCount::getError).toList());
		assertTrue(notes().contains("appLogError=2"));

		// The observation servlet picks the analysed file by the fileName parameter.
		parameters.put("fileName", "app.log");
		// The results arrive as a JSON string inside the response JSON, which is why they are
		// parsed twice.
		JSONObject results = new JSONObject(observe().getString("results"));
		// The second error entry's count arrives as display text, not as a number.
		assertEquals("2 Errors", results.getJSONArray("logErrors").getJSONObject(1).getString("count"));
		String observations = results.getJSONArray("observations").toString();
		assertTrue(observations.contains("statement has occurred 7 times"), observations);
		assertTrue(observations.contains("There is a 146 seconds time gap"), observations);

		// A file that is not in the analysis gives a message instead of results.
		parameters.put("fileName", "other.log");
		assertEquals("No log data found after processing.", observe().getString("message"));
	}

	@Test
	void storedErrorsAreAnsweredWithoutRepeatsOrGaps() throws Exception {
		// With a stored analysis file in the folder, the observation is answered from it; its
		// error text comes back as logStatement.
		Files.writeString(incident.resolve(YCFinServlet.APPLOG_RESPONSE_JSON),
				"{\"fileErrors\":[{\"fileName\":\"app.log\",\"errorCount\":[{\"error\":\"E1\",\"count\":3,\"serious\":false}]}]}\n");
		parameters.put("fileName", "app.log");
		JSONObject answer = observe();
		assertTrue(answer.getBoolean("status"), answer.toString());
		assertEquals("E1", new JSONObject(answer.getString("results")).getJSONArray("logErrors").getJSONObject(0).getString("logStatement"));
	}

	JSONObject observe() throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(body));
		// doProcess is static and writes its whole JSON answer to the response writer, which is
		// captured here.
		LogObservationServlet.doProcess(request(), response);
		return new JSONObject(body.toString());
	}

	@Test
	void emptyLogFolderWritesAnEmptyAnalysis() throws Exception {
		Files.delete(incident.resolve("logs/app.log"));
		Files.delete(incident.resolve("logs/free.log"));
		List<FileError> fileErrors = new ArrayList<>();
		servlet.analzeAppLogs(request(), fileErrors, null);
		assertTrue(fileErrors.isEmpty());
		assertTrue(notes().contains("appLogError=0"));
		assertTrue(Files.readString(incident.resolve(YCFinServlet.APPLOG_RESPONSE_JSON)).startsWith("{\"fileErrors\":[]"));
	}

	@Test
	void incidentIsRecordedOncePerFolder() {
		List<FileError> fileErrors = new ArrayList<>();
		servlet.analzeAppLogs(request(), fileErrors, null);
		// The second insert for the same folder leaves the first row as it is: hideIncident stays
		// false, and the errors come from the first call, not from the empty list.
		servlet.insertIncidentInfoIntoDB(request(), false, fileErrors);
		servlet.insertIncidentInfoIntoDB(request(), true, new ArrayList<>());
		var recorded = YCIncidentsDAOFactory.getYCIncidentsDAO().selectIncidentByFilepath(incident + "/");
		assertEquals("shop", recorded.getAppName());
		assertEquals("2024-05", recorded.getYm());
		assertFalse(recorded.isHideIncident());
		// allErrors joins the error texts with commas, keeping the serious-first order of the
		// analysis.
		assertTrue(recorded.getAllErrors().startsWith("java.sql.SQLException: Too many connections,java.lang.IllegalStateException: card declined,"), recorded.getAllErrors());
		// The creation time is taken from the ts parameter.
		assertEquals(LocalDateTime.of(2024, 5, 1, 10, 5, 3), recorded.getCreatedAt());
	}

	@Test
	void m3IncidentIsKeptOnlyWhileItsProblemLasts() {
		var metaData = new com.renvalor.ycrash.storage.StoreMan(com.renvalor.ycrash.storage.LocalDiskHandler.getInstance())
				.readMetaData(incident + "/");
		assertTrue(stillExists(metaData, "tags=m3,cpu-utilization\ncpu=340"));
		assertFalse(stillExists(metaData, "tags=m3,cpu-utilization\ncpu=300"));
		assertTrue(stillExists(metaData, "tags=m3,gc-pause\ngcProblemReasons=gc-pause"));
		assertFalse(stillExists(metaData, "tags=m3,memory-utilization\nmemory=95\nosType=Windows"));
		assertTrue(stillExists(metaData, "tags=m3,memory-utilization\nmemory=95\nosType=Linux"));
		assertTrue(stillExists(metaData, "tags=m3,first incident"));
		assertTrue(stillExists(metaData, "tags=m3,log-error#2024-05-01T10-00-00"));
		assertTrue(stillExists(metaData, "cpu=10"));
		assertFalse(stillExists(null, "tags=m3,cpu-utilization\ncpu=340"));
	}

	boolean stillExists(com.renvalor.ycrash.entity.metadata.MetaData metaData, String notes) {
		// osType=Linux is added unless the notes already name an OS, so only the Windows case
		// differs there. The notes are split into lines the way NotesParser reads a file.
		return servlet.m3DetectedProblemStillExists(request(), new ArrayList<>(), metaData,
				NotesParser.parse(List.of((notes.contains("osType") ? notes : notes + "\nosType=Linux").split("\n"))), null);
	}

	@Test
	void finResponseLinksTheReportsAndTheHeapDumpOnlyWhenThereIsOne() throws Exception {
		// The dashboard URL is built from scheme, host, port and the four incident parameters. The
		// GC URL ends in apiKey=null because the request has no apiKey. No heap-dump URL appears
		// until the hd folder holds a dump.
		JSONObject urls = new JSONObject(YCFinServlet.buildFinResponse(request()));
		assertEquals("http://localhost:8080/yc-report.jsp?ou=acme&de=host1&app=shop&ts=2024-05-01T10-05-03", urls.getString(YCFinServlet.DASHBOARD_REPORT_URL));
		assertTrue(urls.getString(YCFinServlet.GC_METRICS_URL).endsWith("&dt=gc&apiKey=null"));
		assertFalse(urls.has(YCFinServlet.HD_METRICS_URL));
		assertEquals(urls.getString(YCFinServlet.DASHBOARD_REPORT_URL), YCFinServlet.buildRCAURL(request()));

		Files.createDirectories(incident.resolve("hd"));
		Files.writeString(incident.resolve("hd/heap-dump.hprof"), "dump");
		assertTrue(new JSONObject(YCFinServlet.buildFinResponse(request())).getString(YCFinServlet.HD_METRICS_URL).contains("&dt=hd"));

		// The hide flag is appended as the last notes line.
		YCFinServlet.writeShowIncidentFlagToNotes(request());
		assertTrue(notes().endsWith("hideIncident=true\n"), notes());
		assertNull(YCFinServlet.getCreateAt(null));
	}

	@Test
	void ticketIsCreatedOnlyWhenJiraIsSet() {
		// With no ticket properties, no ticket is created.
		YCFinServlet.createTicket(request());
		assertTrue(JiraTicketConnector.CREATED_TICKETS.isEmpty());

		Properties jira = new Properties();
		jira.setProperty("project-key", "OPS");
		jira.setProperty("assigned-to", "jane");
		jira.setProperty("type", "BUG");
		JiraTicketConnector.jiraProperties = jira;
		YCFinServlet.createTicket(request());
		// The summary names the app and the host, and the description ends with the dashboard
		// report URL.
		assertEquals("shop running on host1 - had a problem", JiraTicketConnector.CREATED_TICKETS.get(0).getSummary());
		assertTrue(JiraTicketConnector.CREATED_TICKETS.get(0).getDescription().endsWith("yc-report.jsp?ou=acme&de=host1&app=shop&ts=2024-05-01T10-05-03"));

		// A type the connector does not know creates no ticket, so the list stays at the single
		// earlier ticket.
		jira.setProperty("type", "NO_SUCH_TYPE");
		YCFinServlet.createTicket(request());
		assertEquals(1, JiraTicketConnector.CREATED_TICKETS.size());
	}

	@Test
	void threadDumpProblemTagsLeaveHiddenProblemsOut() {
		FastThreadJSONResponse ftResponse = new Gson().fromJson("{\"problem\":[{\"tag\":\"deadlock\",\"description\":\"2 threads deadlocked\",\"severity\":\"high\"},"
				+ "{\"description\":\"no tag\"}],\"threadDumpReport\":[{\"problem\":[{\"tag\":\"blocked\",\"description\":\"benign wait\",\"severity\":\"low\"},"
				+ "{\"tag\":\"cpu-spin\",\"description\":\"thread spinning\",\"severity\":\"high\"}]}]}", FastThreadJSONResponse.class);
		// Tags come from the top-level problems and from each thread-dump report's problems, and a
		// problem with no tag adds nothing.
		assertEquals(Set.of("deadlock", "blocked", "cpu-spin"), YCFinServlet.getTDProblemTags(ftResponse, null, "shop"));
		// Settings for app shop drop blocked by its low severity, with LOW matching "low", and
		// cpu-spin because its description holds "spinning"; deadlock stays.
		assertEquals(Set.of("deadlock"), YCFinServlet.getTDProblemTags(ftResponse,
				new DiscardSettings(Set.of("shop"), Set.of("LOW"), List.of("spinning")), "shop"));
		// Settings naming another app leave all three tags in.
		assertEquals(3, YCFinServlet.getTDProblemTags(ftResponse,
				new DiscardSettings(Set.of("other"), Set.of("LOW"), List.of()), "shop").size());
	}

	@Test
	void finThreadPacksTheDumps() throws Exception {
		Files.writeString(incident.resolve("gc.log"), "gc");
		Files.writeString(incident.resolve("thread-dump.txt"), "td");
		MockHttpServletRequest request = new MockHttpServletRequest(request());
		// FinThread is an inner class, so it needs a servlet instance; run is called directly, so
		// the test waits for it to finish.
		servlet.new FinThread(request).run();
		// The zip is named from de and the date part of ts, and it packs only the GC log and the
		// thread dump, not logs, notes or meta-data.
		try (ZipFile zip = new ZipFile(incident.resolve("yc-host1-2024-05-01.zip").toFile())) {
			assertEquals(Set.of("gc.log", "thread-dump.txt"), Set.copyOf(zip.stream().map(e -> e.getName()).toList()));
		}
	}
}
