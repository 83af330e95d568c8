/*
 * Maps a request to an organisation id: the id of the Org that CloudUtil finds for the request, or
 * LOCAL_ORG_ID (0) when there is none.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Whose app log patterns a request works on.
 */
public class YcAppLogMyPatternDAOServlet {

	/** The organisation of a local install, whose requests carry no Org. */
	public static final int LOCAL_ORG_ID = 0;

	public static int getOrgId(HttpServletRequest request) {
		Org org = CloudUtil.getOrg(request);
		return org != null ? org.getOrgId() : LOCAL_ORG_ID;
	}
}
