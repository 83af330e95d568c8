package io.cyrizo.entity;

import com.renvalor.util.StringUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.List;

/**
 * Column positions of a parsed log format, where -1 means the column is absent. Also holds the
 * timestamp format and the formatter built from it.
 */
public class LogMetaData {
	private int logLevelColumnIndex = -1;
	private int messageColumnIndex = -1;
	private int classNameColumnIndex = -1;
	private List<Integer> numericColumnIndexes;
	private int timeStampColumnIndex = -1;
	private String timeStampFormat;
	private int threadColumnIndex = -1;
	private int traceIdColumnIndex = -1;
	private DateTimeFormatter timeStampFormatter;
	/**
	 * Line counts of the table parse, which runs before the view is known: -1 means the raw line
	 * count is not set yet.
	 */
	private long totalRawLines = -1L;
	private long totalProcessedLines = 0L;

	public LogMetaData() {
		super();
	}
	
	/**
	 * True only when nothing has been configured. CyriZo.merge uses this to decide whether to
	 * adopt another object's metadata.
	 */
	public boolean isEmpty() {
		return !(logLevelColumnIndex != -1 || messageColumnIndex != -1 || classNameColumnIndex != -1
				|| (numericColumnIndexes != null && !numericColumnIndexes.isEmpty()) || timeStampColumnIndex != -1
				|| (timeStampFormat != null && !timeStampFormat.isEmpty()) || threadColumnIndex != -1
				|| traceIdColumnIndex != -1 || timeStampFormatter != null);
	}

	public void computeTimeStampFormatter(final String timestampFormat) {
		// When StringUtil.isValid rejects the format, any previously built formatter is cleared.
		if(!StringUtil.isValid(timestampFormat)) {
			timeStampFormatter = null;
			return;
		}

		// A pattern with a year, "yyyy" or the two-digit "yy", parses it. Patterns with "uuuu"
		// take the defaulting branch.
		if(timestampFormat.contains("yy")) {
			timeStampFormatter = new DateTimeFormatterBuilder()
					.appendPattern(timestampFormat)
					.toFormatter();
		}else {
			// No year in the pattern: default to the current year
			int currentYear = LocalDate.now().getYear();
			timeStampFormatter = new DateTimeFormatterBuilder()
					.appendPattern(timestampFormat)
					.parseDefaulting(ChronoField.YEAR, currentYear)
					.toFormatter()
					.withResolverStyle(ResolverStyle.SMART);
		}
	}

	/**
	 * Setting the format rebuilds the formatter at once, so the two stay in step.
	 */
	public void setTimeStampFormat(String timeStampFormat) {
		this.timeStampFormat = timeStampFormat;
		computeTimeStampFormatter(timeStampFormat);
	}
	
	public int getTimeStampColumnIndex() {
		return timeStampColumnIndex;
	}

	public void setTimeStampColumnIndex(int timestampIndex) {
		this.timeStampColumnIndex = timestampIndex;
	}

	public int getLogLevelColumnIndex() {
		return logLevelColumnIndex;
	}

	public void setLogLevelColumnIndex(int logLevelColumnIndex) {
		this.logLevelColumnIndex = logLevelColumnIndex;
	}

	public int getMessageColumnIndex() {
		return messageColumnIndex;
	}

	public void setMessageColumnIndex(int messageColumnIndex) {
		this.messageColumnIndex = messageColumnIndex;
	}

	public DateTimeFormatter getTimeStampFormatter() {
		return timeStampFormatter;
	}

	public String getTimeStampFormat() {
		return timeStampFormat;
	}

	public int getClassNameColumnIndex() {
		return classNameColumnIndex;
	}

	public void setClassNameColumnIndex(int classNameColumnIndex) {
		this.classNameColumnIndex = classNameColumnIndex;
	}

	public List<Integer> getNumericColumnIndexes() {
		return numericColumnIndexes;
	}

	public void setNumericColumnIndexes(List<Integer> numericColumnIndexes) {
		this.numericColumnIndexes = numericColumnIndexes;
	}

	public int getThreadColumnIndex() {
		return threadColumnIndex;
	}

	public void setThreadColumnIndex(int threadColumnIndex) {
		this.threadColumnIndex = threadColumnIndex;
	}

	public int getTraceIdColumnIndex() {
		return traceIdColumnIndex;
	}

	public void setTraceIdColumnIndex(int traceIdIndex) {
		this.traceIdColumnIndex = traceIdIndex;
	}

	public long getTotalRawLines() {
		return totalRawLines;
	}

	public void setTotalRawLines(long totalRawLines) {
		this.totalRawLines = totalRawLines;
	}

	public long getTotalProcessedLines() {
		return totalProcessedLines;
	}

	/**
	 * Returns the total after incrementing, which callers use as a running line id.
	 */
	public long incProcessedLineCount() {
		return ++totalProcessedLines;
	}

	public long incProcessedLineCount(int processedLinesCount) {
		totalProcessedLines += processedLinesCount;
		return totalProcessedLines;
	}
}
