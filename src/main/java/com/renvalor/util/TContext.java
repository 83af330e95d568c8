/*
 * Reads a per-thread storage path from a ThreadLocal; a thread that never set one sees null.
 */
package com.renvalor.util;

/**
 * Values that hold for the current thread only.
 */
public class TContext {

	private static final ThreadLocal<String> STORAGE_PATH = new ThreadLocal<>();

	/**
	 * The storage path that overrides the one computed from the request; normally unset (null).
	 */
	public static String storagePath() {
		return STORAGE_PATH.get();
	}
}
