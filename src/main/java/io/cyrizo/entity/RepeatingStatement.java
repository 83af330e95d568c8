/*
 * Pairs a log file name with its repeated statements. It reuses ErrorCount, so each statement
 * carries its text and its count.
 */
package io.cyrizo.entity;

import java.util.List;

/**
 * The most repeated statements of one log file, each with its count.
 */
public class RepeatingStatement {
	private String fileName;
	private List<ErrorCount> statements;

	public RepeatingStatement(String fileName, List<ErrorCount> statements) {
		this.fileName = fileName;
		this.statements = statements;
	}

	public String getFileName() {
		return fileName;
	}

	public List<ErrorCount> getStatements() {
		return statements;
	}
}
