package com.renvalor.ycrash.api;

import com.renvalor.util.CloudUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Receives the data of an incident from the agent.
 */
public class YCReceiverServlet extends HttpServlet {

	/**
	 * The OU (the top folder) the request's incident is kept under: its "ou" parameter, or the
	 * storage's default OU when it names none.
	 */
	public static String computeOU(HttpServletRequest request) {
		String ou = request.getParameter("ou");
		if (StringUtil.isValid(ou)) {
			return ou;
		}
		return StoreMan.getInstance(request).defaultOU(CloudUtil.getOrg(request));
	}
}
