/*
 * Writes plain text to a servlet response, logging any failure instead of throwing it.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpResponseUtil {
	private static final Logger s_logger = LogManager.getLogger(HttpResponseUtil.class);

	public static void writeResponse(HttpServletResponse response, String text) {
		try {
			response.getWriter().print(text);
			// Flushing commits the response, so headers can no longer be changed after this call.
			response.getWriter().flush();
		} catch (Exception e) {
			s_logger.error("Failed to write response: " + ExceptionUtil.getDetails(e));
		}
	}
}
