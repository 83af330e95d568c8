/*
 * Gives the initial capacity for a table record's element list: CyriZoOrchestrator.MAX_COLUMNS.
 */
package io.cyrizo.entity;

import io.cyrizo.CyriZoOrchestrator;

/**
 * The element list of a table record is sized for the most columns a layout may have.
 */
public class MultiElementCapacity {

	public static int getElementCapacityHint() {
		return CyriZoOrchestrator.MAX_COLUMNS;
	}
}
