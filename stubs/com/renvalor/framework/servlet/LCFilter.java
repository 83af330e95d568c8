package com.renvalor.framework.servlet;

/**
 * STAND-IN for the licence check of the host product, which is not part of this project. It always
 * answers that no licence is held: nothing that the licence grants is reached.
 */
public class LCFilter {

	public static boolean isyCrashLicense() {
		return false;
	}
}
