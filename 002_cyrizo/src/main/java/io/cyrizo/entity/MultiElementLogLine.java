package io.cyrizo.entity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MultiElementLogLine extends LogLine {

	private List<LogLineElement> elements;
	private LocalDateTime timeStamp;
	private boolean isTimeStampParsingFailed; //Default false
	
	private LogLevel logLevel;
	
	public MultiElementLogLine() {}
	public MultiElementLogLine(LocalDateTime localDateTime) {
		timeStamp = localDateTime;
	}
	public MultiElementLogLine(LocalDateTime localDateTime, LogLineElement element) {
		this(localDateTime);
		addElement(element);
	}

	/**
	 * Counts this line plus the continuation statements attached to the message column. For
	 * example, a message with 3 additional statements gives 4. An index of -1 means there is no
	 * message column. Otherwise the element list must reach that index.
	 */
	public int incProcessedLines(CyriZo cyriZo) {
		int processedLines = 1;
		int msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
		if(msgIndex != -1) {
			List<String> additionalStatements = this.getElements().get(msgIndex).getAdditionalStatements();
			int additionalStatementsCount = additionalStatements != null? additionalStatements.size():0;
			processedLines += additionalStatementsCount;
		}
		// The value returned by the metadata counter becomes this line's id.
		this.llId = cyriZo.getMetaData().incProcessedLineCount(processedLines);
		return processedLines;
	}

	/**
	 * A null list and an empty list both count as empty.
	 */
	public boolean isEmpty() {
		if(elements == null || elements.size() == 0) { return Boolean.TRUE;}
		return Boolean.FALSE;
	}
	public void addElement(LogLineElement element) {
		if(elements == null) { 
			elements = new ArrayList<LogLineElement>(); 
		} 
		elements.add(element);
	}
	public LogLineElement getLastElement() { 
		// Returns null when the list was never created.
		if(elements == null) { return null; }
		return elements.get(elements.size()-1);
	}
	
	public List<LogLineElement> getElements() {
		return elements;
	}

	public void setElements(List<LogLineElement> elements) {
		this.elements = elements;
	}

	public LocalDateTime getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(LocalDateTime timeStamp) {
		this.timeStamp = timeStamp;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public boolean isTimeStampParsingFailed() {
		return isTimeStampParsingFailed;
	}

	public void setTimeStampParsingFailed(boolean isTimeStampParsingFailed) {
		this.isTimeStampParsingFailed = isTimeStampParsingFailed;
	}
	
	/**
	 * Produces "[a, b, c]", printing "null" for null elements.
	 */
	@Override
	public String toString() {
		if (elements == null || elements.isEmpty()) {
			return "No elements available";
		}
	
		StringBuilder result = new StringBuilder("[");
	
		for (int i = 0; i < elements.size(); i++) {
			LogLineElement element = elements.get(i);
	
			if (element != null) {
				result.append(element.toString());
			} else {
				result.append("null");
			}
	
			// Add ", " between elements except for the last element
			if (i < elements.size() - 1) {
				result.append(", ");
			}
		}
	
		result.append("]");
		return result.toString();
	}
	
	/**
	 * The timestamp-parsing flag is left out of both hashCode and equals. Lines that differ only
	 * in that flag compare equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(elements, logLevel, timeStamp);
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		MultiElementLogLine other = (MultiElementLogLine) obj;
		return Objects.equals(elements, other.elements) && logLevel == other.logLevel
				&& Objects.equals(timeStamp, other.timeStamp);
	}
	 	
}
