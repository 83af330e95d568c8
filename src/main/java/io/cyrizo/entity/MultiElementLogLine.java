/*
 * Represents one parsed log entry as an ordered list of column elements, plus a timestamp, a log
 * level and a flag for a failed timestamp parse. When the entry is stored in a CyriZo, it reports
 * how many raw lines it covers to that CyriZo's metadata and keeps the returned count as its llId.
 */
package io.cyrizo.entity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MultiElementLogLine extends LogLine {
	private List<LogLineElement> elements;
	
	private boolean isTimeStampParsingFailed;

	private LogLevel logLevel;
	
	public MultiElementLogLine() {
		super();
	}

	public MultiElementLogLine(LocalDateTime timeStamp) {
		this.timeStamp = timeStamp;
	}

	public MultiElementLogLine(LocalDateTime timeStamp, LogLineElement element) {
		this(timeStamp);
		this.addElement(element);
	}
	
	public MultiElementLogLine(LocalDateTime timeStamp, List<LogLineElement> elements) {
		this.timeStamp = timeStamp;
		this.elements = elements;
		this.isTimeStampParsingFailed = false;
	}

	/**
	 * The entry counts as one line plus each additional statement held by the message column
	 * element; e.g. with message index 2 and three additional statements it counts 4. An index of
	 * -1, or fewer elements than the index needs, leaves the count at 1. Elements must not be null
	 * here, since their size is read.
	 */
	public int incProcessedLines(CyriZo cyriZo) {
		int processedLines = 1;
		int msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
		if(msgIndex != -1 && getElements().size() > msgIndex) {
			List<String> additionalStatements = getElements().get(msgIndex).getAdditionalStatements();
			int additionalStatementsCount = (additionalStatements != null ? additionalStatements.size() : 0);
			processedLines = processedLines + additionalStatementsCount;
		}

		this.llId = cyriZo.getMetaData().incProcessedLineCount(processedLines);
		return processedLines;
	}

	public boolean isEmpty() {
		if(elements == null || elements.size() == 0) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	public void addElement(LogLineElement element) {
		if(elements == null) {
			// The list is built on the first add, sized from the shared capacity hint when that
			// hint is positive and default-sized otherwise.
			int cap = MultiElementCapacity.getElementCapacityHint();
			elements = (cap > 0 ? new ArrayList<>(cap) : new ArrayList<>());
		}
		elements.add(element);
	}
	
	/**
	 * Returns null when no element was ever added or set.
	 */
	public LogLineElement getLastElement() {
		if(elements == null) {
			return null;
		}
		return elements.get(elements.size() - 1);
	}
	
	public List<LogLineElement> getElements() {
		return elements;
	}

	public void setElements(List<LogLineElement> elements) {
		this.elements = elements;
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

	@Override
	public String toString() {
		if(elements == null || elements.isEmpty()) {
	        return "No elements available";
	    }
	    
	    StringBuilder result = new StringBuilder("[");
	    
	    for(int i = 0; i < elements.size(); i++) {
	        LogLineElement element = elements.get(i);
	        if(element != null) {
	            result.append(element.toString());
	        } else {
	            result.append("null");
	        }
	        
	        if(i < elements.size() - 1) {
	            result.append(", ");
	        }
	    }
	    
	    result.append("]");
	    
	    return result.toString();
	}

	@Override
	public int hashCode() {
		// Combines the parent's hash with elements, level and timestamp, the same fields equals
		// compares; the parse-failure flag is left out of both.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(elements, logLevel, timeStamp);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(!super.equals(obj))
			return false;
		if(getClass() != obj.getClass())
			return false;
		MultiElementLogLine other = (MultiElementLogLine)obj;
		return Objects.equals(elements, other.elements) && logLevel == other.logLevel
				&& Objects.equals(timeStamp, other.timeStamp);
	}
}
