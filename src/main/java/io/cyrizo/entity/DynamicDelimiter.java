package io.cyrizo.entity;

/**
 * What ends a column in a line: one of the SingleDynamicDelimiter kinds, or a ComboDynamicDelimiter
 * of several of them that were merged into one column.
 */
public interface DynamicDelimiter {

	/**
	 * The number of single spaces the delimiter spans. The parser cuts a column after this many
	 * spaces.
	 */
	int getSpaceCount();
}
