/*
 * Chooses which of an analysis's two record lists a caller works with.
 */
package io.cyrizo.entity;

/**
 * TABLE_VIEW: the lines were split into columns. LIST_VIEW: one record per raw line.
 */
public enum CyriZoView {
	TABLE_VIEW, LIST_VIEW
}
