/*
 * A pair of an error text and its count, with a seriousness flag set only at construction.
 */
package io.cyrizo.entity;

/**
 * An error, or a statement, of a log file and how often it occurs.
 */
public class ErrorCount {
	private String error;
	private int count;
	private boolean serious;

	public ErrorCount(String error, int count, boolean serious) {
		this.error = error;
		this.count = count;
		this.serious = serious;
	}

	public String getError() {
		return error;
	}

	public int getCount() {
		return count;
	}
}
