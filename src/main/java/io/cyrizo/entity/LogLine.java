/*
 * The base of the view records. It holds the fields that paging and the HTML builder read; llId
 * has no accessor here.
 */
package io.cyrizo.entity;

import java.time.LocalDateTime;

/**
 * What both kinds of record share: the line's id (the running count of processed raw lines), its
 * timestamp and its highlight.
 */
public abstract class LogLine {
	/**
	 * Protected and without a setter, so only subclasses and classes of this package can set it.
	 */
	protected long llId;
	protected LocalDateTime timeStamp;
	/**
	 * Null means unmarked. The showErrors filter and cssClass treat any non-null value as marked.
	 */
	protected Highlight highlight;

	public LocalDateTime getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(LocalDateTime timeStamp) {
		this.timeStamp = timeStamp;
	}

	public Highlight getHighlight() {
		return highlight;
	}

	public void setHighlight(Highlight highlight) {
		this.highlight = highlight;
	}
}
