/*
 * Kinds of token that MasterDetective.find can report, each with a display label returned by
 * getName.
 */
package io.cyrizo.entity;

public enum LogElementType {
	TIMESTAMP("Timestamp"),
	LOG_LEVEL("Log Level"),
	CLASS_NAME("Class Name"),
	IP_ADDRESS("IP Address"),
	UUID("UUID"),
	NUMERIC("Numeric"),
	MESSAGE("Message"),
	UNKNOWN("unknown"),
	IGNORE("Ignore"),
	NO_DATA("No Data");
	
	private String elementName;
	private LogElementType(String elementName) {
		this.elementName = elementName;
	}
	
	public String getName() {
		return this.elementName;
	}
}
