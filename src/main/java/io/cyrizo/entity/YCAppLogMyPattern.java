/*
 * One organisation's pattern text. orgId is stored, but only the pattern is read back.
 */
package io.cyrizo.entity;

/**
 * A pattern an organisation looks for in its application logs.
 */
public class YCAppLogMyPattern {
	private int orgId;
	private String pattern;

	public YCAppLogMyPattern(int orgId, String pattern) {
		this.orgId = orgId;
		this.pattern = pattern;
	}

	public String getPattern() {
		return pattern;
	}
}
