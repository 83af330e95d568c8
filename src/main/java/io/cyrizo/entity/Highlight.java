/*
 * The marks a line or element can carry. The HTML builder turns each into a class name such as
 * highlight-error-without-icon.
 */
package io.cyrizo.entity;

/**
 * How a line or an element is marked in the views. ERROR_WITHOUT_ICON marks the stack trace lines
 * that follow an error.
 */
public enum Highlight {
	FATAL, ERROR, ERROR_WITHOUT_ICON, WARNING
}
