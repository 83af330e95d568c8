package com.renvalor.framework.connector.ticket;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * REPLACEMENT for the connector to a Jira server, which is an outside server. The Jira properties
 * (project-key, assigned-to, type) are read from the file the system property yc.jira.properties
 * names; without it they are null and no connector is handed out. Each created ticket is recorded
 * in CREATED_TICKETS instead of being sent.
 */
public class JiraTicketConnector implements TicketConnector {
	public static final String PROPERTIES_FILE = "yc.jira.properties";

	public static Properties jiraProperties = load();

	public static final List<Ticket> CREATED_TICKETS = Collections.synchronizedList(new ArrayList<>());

	private static Properties load() {
		String file = System.getProperty(PROPERTIES_FILE);
		if (file == null) {
			return null;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (Exception e) {
			return null;
		}
		return properties;
	}

	@Override
	public void create(Ticket ticket) {
		CREATED_TICKETS.add(ticket);
	}
}
