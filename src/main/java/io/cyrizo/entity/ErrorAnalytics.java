/*
 * A counter for one error paired with one stack trace. The count starts at the given value and
 * grows by one per incrementCount call.
 */
package io.cyrizo.entity;

import java.util.List;

/**
 * One error message with one stack trace, and how often the two were seen together.
 */
public class ErrorAnalytics {
	private int count;
	private List<String> stacktrace;
	private boolean serious;

	public ErrorAnalytics(int count, List<String> stacktrace) {
		// Without a flag, the pair is not serious.
		this(count, stacktrace, Boolean.FALSE);
	}

	public ErrorAnalytics(int count, List<String> stacktrace, boolean serious) {
		this.count = count;
		// The stack trace list is stored as passed, not copied.
		this.stacktrace = stacktrace;
		this.serious = serious;
	}

	public void incrementCount() {
		count++;
	}

	public int getCount() {
		return count;
	}

	public List<String> getStacktrace() {
		return stacktrace;
	}

	public boolean isSerious() {
		return serious;
	}
}
