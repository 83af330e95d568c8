/*
 * One method, create, which hands a filled Ticket to the tracker.
 */
package com.renvalor.framework.connector.ticket;

/**
 * Opens tickets in an issue tracker.
 */
public interface TicketConnector {

	void create(Ticket ticket);
}
