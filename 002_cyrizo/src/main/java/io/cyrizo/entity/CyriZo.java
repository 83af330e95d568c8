package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one parse result as two record lists, text view and table view, plus shared metadata and
 * per-view analytics.
 */
public class CyriZo {
	private CyriZoView cyriZoView;
	private LogElementType[] tableHeaderElements;
	private LogMetaData metaData = new LogMetaData();
	private LogAnalytics textViewLogAnalytics = new LogAnalytics();
	private LogAnalytics tableViewLogAnalytics = new LogAnalytics();
	
	private List<SingleElementLogLine> textViewRecords;
	private List<MultiElementLogLine> tableViewRecords;

	
	/**
	 * The list is created on first add. incProcessedLines then assigns the line's id from the
	 * metadata counter, so ids follow add order. A null line is not skipped here.
	 */
	public void addTextViewRecord(SingleElementLogLine aLogLine) {
		if(textViewRecords == null) {
			textViewRecords = new ArrayList<SingleElementLogLine>();
		}
		textViewRecords.add(aLogLine);
		aLogLine.incProcessedLines(this);
	}

	/**
	 * The list is created even for a null line, so after any call getTableViewRecords returns a
	 * list rather than null.
	 */
	public void addTableViewRecord(MultiElementLogLine aLogLine) {
		if(tableViewRecords == null) {
			tableViewRecords = new ArrayList<MultiElementLogLine>();
		}
		if(aLogLine != null) {
			tableViewRecords.add(aLogLine);
			aLogLine.incProcessedLines(this);
		}
	}
	
	/**
	 * Metadata and analytics are shared by reference, not copied. Counter updates through either
	 * instance are seen by both. The record lists stay unset.
	 */
	public void copyAllDataNoRecords(CyriZo parent) {
		this.tableHeaderElements = parent.tableHeaderElements;

		this.metaData = parent.metaData;
		this.tableViewLogAnalytics = parent.tableViewLogAnalytics;
		this.textViewLogAnalytics = parent.textViewLogAnalytics;
	}
	
	/**
	 * Returns 0 until the first record is added.
	 */
	public long textRecordsCount() {
		return this.textViewRecords != null? this.textViewRecords.size():0;
	}

	public long tableRecordsCount() {
		return this.tableViewRecords != null? this.tableViewRecords.size():0;
	}
	
	public LogElementType[] getTableHeaderElements() {
		return tableHeaderElements;
	}
	public void setTableHeaderElements(LogElementType[] elementTypes) {
		this.tableHeaderElements = elementTypes;
	}

	public List<SingleElementLogLine> getTextViewRecords() {
		return textViewRecords;
	}

	public void setTextViewRecords(List<SingleElementLogLine> logLines) {
		this.textViewRecords = logLines;
	}

	public List<MultiElementLogLine> getTableViewRecords() {
		return tableViewRecords;
	}

	public void setTableViewRecords(List<MultiElementLogLine> multiElementslogLines) {
		this.tableViewRecords = multiElementslogLines;
	}

	public LogAnalytics getTextViewLogAnalytics() {
		return textViewLogAnalytics;
	}

	public void setTextViewLogAnalytics(LogAnalytics logStats) {
		this.textViewLogAnalytics = logStats;
	}

	public LogAnalytics getTableViewLogAnalytics() {
		return tableViewLogAnalytics;
	}

	public void setTableViewLogAnalytics(LogAnalytics logStats) {
		this.tableViewLogAnalytics = logStats;
	}

	public LogMetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(LogMetaData metaData) {
		this.metaData = metaData;
	}

	public CyriZoView getCyriZoView() {
		return cyriZoView;
	}

	public void setCyriZoView(CyriZoView cyriZoView) {
		this.cyriZoView = cyriZoView;
	}

}
