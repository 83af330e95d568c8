/*
 * Read-only fields filled from JSON keys of the same name. Tag and severity stay plain strings and
 * are not checked against any fixed set.
 */
package com.renvalor.framework.api.pojo;

/**
 * A problem found in a thread dump report, as its JSON gives it.
 */
public class Problem {
	private String tag;
	private String description;
	private String severity;

	public String getTag() {
		return tag;
	}

	public String getDescription() {
		return description;
	}

	public String getSeverity() {
		return severity;
	}
}
