/*
 * Always reports that no remote storage is set.
 */
package com.renvalor.util;

/**
 * Remote (cloud) storage settings. A local install has none, so incidents stay on the local disk.
 */
public class StorageConfigurations {

	public static boolean isStorageConfigured() {
		return Boolean.FALSE;
	}
}
