/*
 * Holds the four kinds of per-file findings from a log analysis. Each is a list that starts empty
 * and that its setter replaces whole.
 */
package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * What the analysis of an incident's application logs found, per file: kept as JSON in the
 * incident folder. A kind of finding that no file has is an empty list.
 */
public class CyriZoAPIResponse {
	/**
	 * Lists start empty rather than null. A setter stores the list it is given, so passing null
	 * makes the matching getter return null.
	 */
	private List<FileError> fileErrors = new ArrayList<>();
	private List<RepeatingStatement> repeatingStatements = new ArrayList<>();
	private List<TimeGapFile> timeGapFiles = new ArrayList<>();
	private List<MyPattern> myPatterns = new ArrayList<>();

	public List<FileError> getFileErrors() {
		return fileErrors;
	}

	public void setFileErrors(List<FileError> fileErrors) {
		this.fileErrors = fileErrors;
	}

	public List<RepeatingStatement> getRepeatingStatements() {
		return repeatingStatements;
	}

	public void setRepeatingStatements(List<RepeatingStatement> repeatingStatements) {
		this.repeatingStatements = repeatingStatements;
	}

	public List<TimeGapFile> getTimeGapFiles() {
		return timeGapFiles;
	}

	public void setTimeGapFiles(List<TimeGapFile> timeGapFiles) {
		this.timeGapFiles = timeGapFiles;
	}

	/**
	 * myPatterns has a setter but no getter in this class.
	 */
	public void setMyPatterns(List<MyPattern> myPatterns) {
		this.myPatterns = myPatterns;
	}
}
