/*
 * Wraps a request with an overlay map that getParameter consults first; all other calls go to the
 * wrapped request.
 */
package com.renvalor.framework.mock;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request built on a parent request whose parameters can be set: a parameter set here hides the
 * parent's one of the same name, everything else is the parent's.
 */
public class MockHttpServletRequest extends HttpServletRequestWrapper {
	/**
	 * Each instance has its own map, so setting a value never changes the parent or another child.
	 */
	private Map<String, String> parameters = new HashMap<>();

	public MockHttpServletRequest(HttpServletRequest parent) {
		super(parent);
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	@Override
	public String getParameter(String name) {
		// Uses containsKey, not a null check: setParameter(name, null) hides the parent's value
		// and yields null.
		return parameters.containsKey(name) ? parameters.get(name) : super.getParameter(name);
	}
}
