/*
 * A read-only view of the thread dump analysis JSON. Fields are filled from keys of the same name,
 * so a key absent from the JSON leaves its list null.
 */
package com.renvalor.fastthread.api.pojo;

import com.renvalor.framework.api.pojo.Problem;

import java.util.List;

/**
 * The thread dump analysis as its JSON gives it: the problems found over all dumps, and each
 * dump's report.
 */
public class FastThreadJSONResponse {
	private List<Problem> problem;
	private List<ThreadDumpReport> threadDumpReport;

	public List<Problem> getProblem() {
		return problem;
	}

	public List<ThreadDumpReport> getThreadDumpReport() {
		return threadDumpReport;
	}
}
