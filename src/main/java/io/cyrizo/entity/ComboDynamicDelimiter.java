/*
 * A composite delimiter: the delimiters added so far, kept in insertion order and treated as one
 * column end.
 */
package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Several delimiters merged into one column, such as the two spaces of a date and time. Two combos
 * of the same delimiters are equal, so lines of the same layout group into one pattern.
 */
public class ComboDynamicDelimiter implements DynamicDelimiter {
	private List<DynamicDelimiter> delimiters = new ArrayList<>();

	public void add(DynamicDelimiter delimiter) {
		delimiters.add(delimiter);
	}

	@Override
	public int getSpaceCount() {
		// Sums the members: a combo of SPACE_1 and CONSECUTIVE_SPACES spans 2, and TAB adds 0.
		int spaceCount = 0;
		for (DynamicDelimiter delimiter : delimiters) {
			spaceCount += delimiter.getSpaceCount();
		}
		return spaceCount;
	}

	@Override
	public int hashCode() {
		// Equality and hash follow the list's contents in order, so [SPACE_1, TAB] differs from
		// [TAB, SPACE_1]. Calling add after a combo is used as a hash key changes its hash.
		return delimiters.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ComboDynamicDelimiter && delimiters.equals(((ComboDynamicDelimiter) obj).delimiters);
	}

	@Override
	public String toString() {
		return "COMBO" + delimiters;
	}
}
