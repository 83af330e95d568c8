package com.renvalor.framework.api;

import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.HttpResponseUtil;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * STAND-IN for the API authorisation of the host product, which is not part of this project. It
 * always refuses: the caller's message is written to the response, and the request is not
 * authorised.
 */
public class BaseAPIServlet extends HttpServlet {

	public static AuthData isAuthorized(HttpServletRequest request, HttpServletResponse response, AcceptType acceptType,
			String apiName, String errorMessage) {
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		response.setContentType("application/json; charset=UTF-8");
		HttpResponseUtil.writeResponse(response, new JSONObject().put("message", errorMessage).toString());
		return new AuthData(false);
	}

	/**
	 * The API key the caller sent in the "apiKey" parameter.
	 */
	public static String getAPIKey(HttpServletRequest request) {
		return request.getParameter("apiKey");
	}
}
