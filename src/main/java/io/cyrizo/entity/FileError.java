/*
 * Pairs a log file's name with its error counts. Both are set once at construction and read
 * through getters.
 */
package io.cyrizo.entity;

import java.util.List;

/**
 * The top errors of one log file.
 */
public class FileError {
	private String fileName;
	private List<ErrorCount> errorCount;

	public FileError(String fileName, List<ErrorCount> errorCount) {
		this.fileName = fileName;
		this.errorCount = errorCount;
	}

	public String getFileName() {
		return fileName;
	}

	public List<ErrorCount> getErrorCount() {
		return errorCount;
	}
}
