/*
 * Builds, for each kind of uploaded data, a child request whose parameters describe that one kind
 * of data.
 */
package com.renvalor.ycrash.api;

import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.ycrash.entity.YCrashDataType;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Receives a bundle of an incident's data from the agent.
 */
public class BundleUploadServlet extends HttpServlet {

	/**
	 * A request for one kind of data of the incident that de, ts and ou name, built on the parent
	 * request. A null ou keeps the parent's.
	 */
	public static MockHttpServletRequest buildChildRequest(String ou, String de, String ts, String timezoneId, String apiKey,
			YCrashDataType dataType, HttpServletRequest parent) {
		MockHttpServletRequest request = new MockHttpServletRequest(parent);
		if (ou != null) {
			request.setParameter("ou", ou);
		}
		// These are set even when null, and a null set on the child hides the parent's value,
		// unlike ou.
		request.setParameter("de", de);
		request.setParameter("ts", ts);
		request.setParameter("timezoneId", timezoneId);
		request.setParameter("apiKey", apiKey);
		// dt carries the type's reader name, e.g. "td" for THREAD_DUMP.
		request.setParameter("dt", dataType.getText());
		return request;
	}
}
