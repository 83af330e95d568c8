/*
 * Builds absolute links from the incoming request's own scheme, host, port and context path.
 */
package com.renvalor.fastthread.util;

import javax.servlet.http.HttpServletRequest;

public class ShareURLUtil {

	/**
	 * The address this server was reached at, with the application's context path, e.g.
	 * http://localhost:8080/yc.
	 */
	public static String urlPrefix(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
	}
}
