/*
 * Pairs a log file name with its largest time gaps; each gap is a TimeGapLogLine of two records.
 */
package io.cyrizo.entity;

import java.util.List;

/**
 * The longest time gaps of one log file.
 */
public class TimeGapFile {
	private String fileName;
	private List<TimeGapLogLine> gaps;

	public TimeGapFile(String fileName, List<TimeGapLogLine> gaps) {
		this.fileName = fileName;
		this.gaps = gaps;
	}

	public String getFileName() {
		return fileName;
	}

	public List<TimeGapLogLine> getGaps() {
		return gaps;
	}
}
