/*
 * Runs the DAO, pattern-cache and counter code against a temporary folder that serves both as
 * storage root and as H2 file database. The two system properties are set before each test and put
 * back afterwards. Rows are seeded through update, and fake requests come from a proxy that
 * answers only getParameter.
 */
package com.renvalor.ycrash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.cache.CacheYcAppLogMyPattern;
import com.renvalor.framework.db.DBUtil;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.dao.YCIncidentsDAO;
import com.renvalor.ycrash.dao.m3.M3DataDAOFactory;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.YcAppLogMyPatternDAOServlet;
import com.renvalor.ycrash.ui.YcAppLogMyPatternServlet;
import com.renvalor.ycrash.util.IncidentTracker;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.YCAppLogMyPattern;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a fin packet records: the incident and M3 discards in the database, the org's log
 * patterns, and the month's incident counters in the storage.
 */
class IncidentRecordsTest {

	/**
	 * JUnit gives each test method a new directory, so the storage and the database start empty
	 * every time.
	 */
	@TempDir
	Path root;

	/**
	 * These hold what setProperty returned, which is the earlier value or null when the property
	 * was unset.
	 */
	private String oldRoot;
	private String oldURL;

	@BeforeEach
	void useTempStorage() {
		oldRoot = System.setProperty(LocalDiskHandler.STORAGE_ROOT, root.toString());
		// The database file sits under the temporary root, so it goes away together with the
		// stored files.
		oldURL = System.setProperty(DBUtil.DB_URL, "jdbc:h2:file:" + root.resolve("test-db"));
	}

	@AfterEach
	void restore() {
		restore(LocalDiskHandler.STORAGE_ROOT, oldRoot);
		restore(DBUtil.DB_URL, oldURL);
	}

	/**
	 * A null value has to be cleared rather than set, because System.setProperty throws
	 * NullPointerException on null.
	 */
	static void restore(String name, String value) {
		if (value == null) {
			System.clearProperty(name);
		} else {
			System.setProperty(name, value);
		}
	}

	/**
	 * Every method other than getParameter returns null, so a call whose return type is primitive
	 * would fail on unboxing. A parameter missing from the map reads as null, the same as an
	 * absent request parameter.
	 */
	static HttpServletRequest request(Map<String, String> parameters) {
		return (HttpServletRequest) Proxy.newProxyInstance(IncidentRecordsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getParameter") ? parameters.get(args[0]) : null);
	}

	/**
	 * Values are bound by position starting at 1, and each call opens and closes its own
	 * connection.
	 */
	static void update(String sql, Object... values) throws Exception {
		try (Connection connection = DBUtil.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}

	/**
	 * Both rows share ts, ou and app_name and differ only in de, so the discard must match on de
	 * as well.
	 */
	@Test
	void discardMarksOnlyThatM3Incident() throws Exception {
		String insert = "INSERT INTO m3_actions (ts, de, ou, app_name) VALUES (?, ?, ?, ?)";
		update(insert, "2024-05-01T10-00-07", "host-1", "acme", "shop");
		update(insert, "2024-05-01T10-00-07", "host-2", "acme", "shop");

		M3DataDAOFactory.getM3ActionsInstance().updateM3DetectedIncidentIsDiscarded("2024-05-01T10-00-07", "host-1", "acme", "shop");

		try (Connection connection = DBUtil.getConnection();
			 ResultSet rs = connection.createStatement().executeQuery("SELECT de, is_discarded FROM m3_actions ORDER BY de")) {
			assertTrue(rs.next());
			// The de value becomes the failure message, so a failure shows which row went wrong.
			assertTrue(rs.getBoolean("is_discarded"), rs.getString("de"));
			assertTrue(rs.next());
			assertFalse(rs.getBoolean("is_discarded"), rs.getString("de"));
		}
	}

	/**
	 * Only org 0's patterns are cached for a request without parameters: three rows, not the
	 * fourth stored under org 7.
	 */
	@Test
	void orgPatternsAreCountedInTheAnalysedLog() throws Exception {
		String insert = "INSERT INTO yc_app_log_my_pattern (org_id, pattern) VALUES (?, ?)";
		update(insert, 0, "Processed order");
		// The quotes make this a whole-word match, which MatchCriteria treats as case-insensitive.
		update(insert, 0, "'heartbeat'");
		update(insert, 0, "connection refused");
		update(insert, 7, "Starting application");

		List<YCAppLogMyPattern> patterns = CacheYcAppLogMyPattern.getAppLogMyPatterns(YcAppLogMyPatternDAOServlet.getOrgId(request(Map.of())));
		assertEquals(3, patterns.size());

		// The log path is resolved against the working directory, so the test must run from the
		// project root.
		CyriZo cyriZo = CyriZoOrchestrator.analyze(FileUtil.readFileContents(new File("src/test/resources/logs/table.log").getAbsolutePath()));
		CyriZoOrchestrator.postAnalysis(cyriZo);
		// "connection refused" has no entry in the result, so patterns that match nothing are left
		// out of the map rather than counted as 0.
		assertEquals(Map.of("Processed order", 6, "'heartbeat'", 3), YcAppLogMyPatternServlet.cyriZoRecords(cyriZo, patterns));
	}

	/**
	 * The counters live in one file per org and month. A request from another host later in the
	 * same month reads the same values, and a team total adds prefixed lines on top.
	 */
	@Test
	void incidentCountersRoundTripThroughTheMonthFolder() {
		HttpServletRequest request = request(Map.of("ou", "acme", "de", "host-1", "app", "shop", "ts", "2024-05-01T10-00-07"));
		// The seven counters are stored in the order IC, DC, JC, GC, TD, HD, AL, which is the
		// order read back below.
		IncidentTracker.setIC(1, 2, 3, 4, 5, 6, 7, request);
		StoreMan storeMan = StoreMan.getInstance(request);
		// The folder is built from ou and the year and month of ts; day, host and app play no
		// part.
		String file = root.resolve("yc/acme/2024/05/" + IncidentTracker.FILE_NAME).toString();
		assertTrue(storeMan.doesFileExist(file));

		HttpServletRequest laterThatMonth = request(Map.of("ou", "acme", "de", "host-2", "app", "shop", "ts", "2024-05-20T08-30-00"));
		IncidentTracker tracker = IncidentTracker.getIC(laterThatMonth, null);
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), List.of(tracker.getIC(), tracker.getDC(), tracker.getJC(), tracker.getGC(),
				tracker.getTD(), tracker.getHD(), tracker.getAL()));

		// The appended prefixed key survives the later setIC, so getIC gives the org's own 8 while
		// getTeamsIC adds 10 to reach 18.
		storeMan.createOrAppend(file, List.of("blue.IC=10"));
		IncidentTracker.setIC(8, 2, 3, 4, 5, 6, 7, laterThatMonth);
		assertEquals(8, IncidentTracker.getIC(request, null).getIC());
		assertEquals(18, IncidentTracker.getTeamsIC(request, null).getIC());
		// A month with no counter file gives zeros instead of failing.
		assertEquals(0, IncidentTracker.getTeamsIC(request(Map.of("ou", "acme", "ts", "2024-06-01T00-00-00")), null).getIC());
	}
}
