/*
 * Pairs a log file name with the pattern counts found in it, such as the map cyriZoRecords
 * returns.
 */
package io.cyrizo.entity;

import java.util.Map;

/**
 * The org's own patterns found in one log file, each with its count.
 */
public class MyPattern {
	private String fileName;
	private Map<String, Integer> patterns;

	public MyPattern(String fileName, Map<String, Integer> patterns) {
		this.fileName = fileName;
		this.patterns = patterns;
	}
}
