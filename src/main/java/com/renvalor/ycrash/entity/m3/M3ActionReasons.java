/*
 * Two fixed reasons, each carrying its tag text, which getReason returns unchanged.
 */
package com.renvalor.ycrash.entity.m3;

/**
 * Why the monitoring agent raised an incident, as the tag it writes into the incident's notes.
 */
public enum M3ActionReasons {
	CPU_UTILIZATION("cpu-utilization"), MEMORY_UTILIZATION("memory-utilization");

	private String reason;

	private M3ActionReasons(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}
}
