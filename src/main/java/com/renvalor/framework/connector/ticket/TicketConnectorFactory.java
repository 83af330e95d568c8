/*
 * Chooses the ticket connector from configuration.
 */
package com.renvalor.framework.connector.ticket;

public class TicketConnectorFactory {

	/**
	 * The Jira connector when its properties are set, otherwise null: no ticket is opened.
	 */
	public static TicketConnector getTicketConnector() {
		// Returns a new connector on every call, so callers must check for null before creating a
		// ticket.
		return JiraTicketConnector.jiraProperties != null ? new JiraTicketConnector() : null;
	}
}
