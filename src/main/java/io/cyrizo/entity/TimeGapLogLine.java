/*
 * A bean for one gap between two records. It has a no-argument constructor and setters as well as
 * the constructor that converts LogLines.
 */
package io.cyrizo.entity;

/**
 * Two consecutive table records and the seconds between their timestamps.
 */
public class TimeGapLogLine {
	private MultiElementLogLine prevLine;
	private MultiElementLogLine currentLine;
	private long gapTimeInSeconds;

	public TimeGapLogLine() {
	}

	/**
	 * Gaps are found between table records only, so both lines are MultiElementLogLines.
	 */
	public TimeGapLogLine(LogLine prevLine, LogLine currentLine, long gapTimeInSeconds) {
		// A line that is not a MultiElementLogLine throws ClassCastException here. A null line
		// passes the cast and stays null.
		this.prevLine = (MultiElementLogLine) prevLine;
		this.currentLine = (MultiElementLogLine) currentLine;
		this.gapTimeInSeconds = gapTimeInSeconds;
	}

	public MultiElementLogLine getPrevLine() {
		return prevLine;
	}

	public void setPrevLine(MultiElementLogLine prevLine) {
		this.prevLine = prevLine;
	}

	public MultiElementLogLine getCurrentLine() {
		return currentLine;
	}

	public void setCurrentLine(MultiElementLogLine currentLine) {
		this.currentLine = currentLine;
	}

	public long getGapTimeInSeconds() {
		return gapTimeInSeconds;
	}

	public void setGapTimeInSeconds(long gapTimeInSeconds) {
		this.gapTimeInSeconds = gapTimeInSeconds;
	}
}
