/*
 * Fixed answers for a local install: no organisation, not a dashboard, and report links on the
 * request's own prefix.
 */
package com.renvalor.util;

import com.renvalor.entity.Org;

import javax.servlet.http.HttpServletRequest;

/**
 * What differs between a local install and the hosted dashboard. A local install serves a single
 * organisation, so a request carries no Org.
 */
public class CloudUtil {

	public static Org getOrg(HttpServletRequest request) {
		// Always null here, so callers get no Org on a local install.
		return null;
	}

	/**
	 * The OU folder an organisation's incidents are kept under: its id.
	 */
	public static String getFolderName(Org org) {
		// Needs a non-null org; for orgId 42 the folder is "42".
		return String.valueOf(org.getOrgId());
	}

	public static boolean isDashboardInstance() {
		// Always false, so any dashboard-only branch never runs on this install.
		return Boolean.FALSE;
	}

	/**
	 * The prefix of report links sent back to the agent. On a local install reports are served by
	 * this same server, so the request's own prefix is kept.
	 */
	public static String getCloudReportPrefix(String urlPrefix) {
		return urlPrefix;
	}
}
