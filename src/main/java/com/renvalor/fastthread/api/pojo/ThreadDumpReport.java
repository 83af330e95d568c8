/*
 * Holds one dump's problems; the list is null when the JSON has no problem key.
 */
package com.renvalor.fastthread.api.pojo;

import com.renvalor.framework.api.pojo.Problem;

import java.util.List;

/**
 * The analysis of one thread dump.
 */
public class ThreadDumpReport {
	private List<Problem> problem;

	public List<Problem> getProblem() {
		return problem;
	}
}
