/*
 * A mutable carrier for a ticket's fields, filled through setters and handed to a TicketConnector.
 * Only type, summary and description can be read back.
 */
package com.renvalor.framework.connector.ticket;

/**
 * A ticket to open in the team's issue tracker for an incident.
 */
public class Ticket {
	/**
	 * The ticket's issue kind; toString prints its constant name.
	 */
	public enum TYPE {
		BUG, TASK
	}

	private String projectKey;
	private String assignedTo;
	private TYPE type;
	private String summary;
	private String description;
	private String appName;

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public TYPE getType() {
		return type;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSummary() {
		return summary;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Override
	public String toString() {
		// For logging, e.g. BUG KEY for user (app): summary. Unset fields print as null.
		return type + " " + projectKey + " for " + assignedTo + " (" + appName + "): " + summary;
	}
}
