/*
 * Static helpers for the receiver: they resolve an incident's OU, count the devices seen this
 * month and record report data. StoreMan supplies folder paths and DBUtil the database.
 */
package com.renvalor.ycrash.api;

import com.renvalor.framework.db.DBUtil;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Receives the data of an incident from the agent.
 */
public class YCReceiverServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(YCReceiverServlet.class);

	/**
	 * The OU (the top folder) the request's incident is kept under: its "ou" parameter, or the
	 * storage's default OU when it names none.
	 */
	public static String computeOU(HttpServletRequest request) {
		String ou = request.getParameter("ou");
		// A blank or whitespace-only ou counts as absent, since isValid rejects it.
		if (StringUtil.isValid(ou)) {
			return ou;
		}
		// On a local install getOrg is null, so StoreMan is asked for the default OU with a null
		// Org.
		return StoreMan.getInstance(request).defaultOU(CloudUtil.getOrg(request));
	}

	/**
	 * A request built on the parent, whose parameters can be changed without changing the
	 * parent's.
	 */
	public static MockHttpServletRequest buildChildRequest(HttpServletRequest parent) {
		// Unlike the version in BundleUploadServlet, no parameters are preset; the caller adds
		// them.
		return new MockHttpServletRequest(parent);
	}

	/**
	 * The number of devices that sent incidents in the request's OU this month: the distinct
	 * device folders under the month's day folders.
	 */
	public static int getDevicesCount(HttpServletRequest request) {
		StoreMan storeMan = StoreMan.getInstance(request);
		String monthDir = storeMan.computeStorageDir(request, Workflow.RCA, false, true).toString();
		// A set, so a device seen on several days counts once: d1 and d2 on one day plus d1 on
		// another give 2, not 3.
		Set<String> devices = new HashSet<>();
		for (String dayDir : storeMan.listingsFirstLevel(monthDir)) {
			for (String deviceDir : storeMan.listingsFirstLevel(dayDir)) {
				// Only the last path part is kept, so devices are matched by folder name across
				// days.
				devices.add(storeMan.getFileName(deviceDir));
			}
		}
		return devices.size();
	}

	/**
	 * Records the report data of the request's incident in the table yc_report_data, once per
	 * storage folder.
	 */
	public static void insertYcReportData(HttpServletRequest request) {
		// The storage folder is the row key, which is what limits the data to one row per folder.
		String dir = StoreMan.getInstance(request).computeStorageDir(request, Workflow.RCA).toString();
		// H2's MERGE with KEY (dir) updates the row with this dir when one exists and otherwise
		// inserts it.
		String sql = "MERGE INTO yc_report_data (dir, ou, de, app_name, ts) KEY (dir) VALUES (?, ?, ?, ?, ?)";
		try (Connection connection = DBUtil.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, dir);
			statement.setString(2, computeOU(request));
			statement.setString(3, request.getParameter("de"));
			statement.setString(4, StoreMan.appName(request.getParameter("app")));
			statement.setString(5, request.getParameter("ts"));
			statement.executeUpdate();
		} catch (Exception e) {
			// Failures are logged and swallowed, so the caller is not told that the row is
			// missing.
			s_logger.error("Failed to insert report data of " + dir + ": " + ExceptionUtil.getDetails(e));
		}
	}
}
