/*
 * The result of StaticDelimiterDetector: the chosen character and how many times it appears in a
 * line.
 */
package io.cyrizo.entity;

/**
 * The fixed delimiter of a log and the number of times it splits a line.
 */
public class StaticDelimiter {
	private StaticDelimiterType staticdelimiterType;
	/**
	 * This counts the characters, not the columns, so a line splits into elementsCount + 1
	 * columns: three pipes give four.
	 */
	private int elementsCount;

	public StaticDelimiter(StaticDelimiterType staticdelimiterType, int elementsCount) {
		this.staticdelimiterType = staticdelimiterType;
		this.elementsCount = elementsCount;
	}

	public StaticDelimiterType getStaticdelimiterType() {
		return staticdelimiterType;
	}

	public int getElementsCount() {
		return elementsCount;
	}
}
