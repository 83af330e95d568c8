/*
 * Two values that classify a log line as single line or multi line.
 */
package io.cyrizo.entity;

public enum LineType {
	SINGLE_LINE, MULTI_LINE
}
