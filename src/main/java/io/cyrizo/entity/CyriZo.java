/*
 * Collects one parse result: the column layout, the metadata, and the records with their
 * analytics, kept separately for a text view of single-element lines and a table view of
 * multi-element lines. Adding a record appends it, then calls back into the record so it can
 * update the line counters. The line counting and total methods route to whichever analytics
 * object cyriZoView selects. merge folds another result into this one, so several partial results
 * can be combined by merging each in turn; which record list grows depends only on this object's
 * view, not on the other's.
 */
package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds parsed records and analytics for both views. Counting and merging touch only the view
 * selected by cyriZoView.
 */
public class CyriZo {
	/**
	 * Decides which record list merge appends to and which analytics object the counting methods
	 * use; anything but TABLE_VIEW, null included, selects the text side.
	 */
	private CyriZoView cyriZoView;
	
	private LogElementType[] tableHeaderElements;
	
	private String[] columnNames;
	
	/**
	 * Starts as an empty object, which lets merge replace it with the first non-empty metadata it
	 * meets.
	 */
	private LogMetaData metaData = new LogMetaData();

	private LogAnalytics textViewLogAnalytics = new LogAnalytics(); 
	private LogAnalytics tableViewLogAnalytics = new LogAnalytics();
	
	private List<SingleElementLogLine> textViewRecords;
	private List<MultiElementLogLine> tableViewRecords;
	
	private Map<String, List<String>> filterLabels;

	/**
	 * Layout fields follow a first-wins rule: header elements and column names are taken from
	 * another only while this object's are still null, and metadata only while it is empty, so
	 * merging A and then B keeps A's layout. Records and analytics are appended for this object's
	 * view only; another's records for the other view are not carried over.
	 */
	public void merge(CyriZo another) {
		if(another == null) {
			return;
		}
		
		if( tableHeaderElements == null) {
			tableHeaderElements = another.tableHeaderElements;
		}
		
		if( columnNames == null) {
			columnNames = another.columnNames;
		}
		
		if( metaData.isEmpty()){
			metaData = another.metaData; 
		}
		
		if(cyriZoView == CyriZoView.TABLE_VIEW) {
			if(tableViewRecords == null) {
				tableViewRecords = new ArrayList<>();
			}
			tableViewRecords.addAll(another.tableViewRecords);
			tableViewLogAnalytics.merge(another.tableViewLogAnalytics);
		}else {
			if(textViewRecords == null) {
				textViewRecords = new ArrayList<>();
			}
			textViewRecords.addAll(another.textViewRecords);
			textViewLogAnalytics.merge(another.textViewLogAnalytics);
		}
	}
	
	/**
	 * Creates the list on first use, then lets the record add its own line count through this
	 * object.
	 */
	public void addTextViewRecord(SingleElementLogLine aLogLine) {
		if(textViewRecords == null) {
			textViewRecords = new ArrayList<SingleElementLogLine>();
		}
		textViewRecords.add(aLogLine);
		// TODO - review this approach
		aLogLine.incProcessedLines(this);
	}

	
	public void addTableViewRecord(MultiElementLogLine aLogLine) {
		if(tableViewRecords == null) {
			tableViewRecords = new ArrayList<MultiElementLogLine>();
		}

		// A null record is skipped entirely, so it neither enters the list nor moves a counter.
		if(aLogLine != null) {
			tableViewRecords.add(aLogLine);
			// TODO - review this approach
			aLogLine.incProcessedLines(this);
		}	
	}
	
	
	/**
	 * Copies all the data without the log records. 
	 * 
	 * @param parent
	 */
	public void copyAllDataNoRecords(CyriZo parent) {
		// Assigns references, so this object and parent then share the same metadata and analytics
		// objects, and a count made through either shows in both.
		this.tableHeaderElements = parent.tableHeaderElements;
		this.metaData = parent.metaData; 
		this.tableViewLogAnalytics = parent.tableViewLogAnalytics; 
		this.textViewLogAnalytics = parent.textViewLogAnalytics;
	}
	
	public long textRecordsCount() {
		return (textViewRecords != null ? textViewRecords.size() : 0);
	}
	
	public long tableRecordsCount() {
		return (tableViewRecords != null ? tableViewRecords.size() : 0);
	}
	
	public LogElementType[] getTableHeaderElements() {
		return tableHeaderElements;
	}
	
	public void setTableHeaderElements(LogElementType[] elementTypes) {
		this.tableHeaderElements = elementTypes;
	}
	
	public int tableHeaderElementsSize() {
		return (tableHeaderElements != null ? tableHeaderElements.length : 0);
	}

	/**
	 * Same field as getTextViewRecords; both name pairs read and write textViewRecords.
	 */
	public List<SingleElementLogLine> getListViewRecords() {
		return textViewRecords;
	}

	public void setListViewRecords(List<SingleElementLogLine> logLines) {
		this.textViewRecords = logLines;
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

	public String[] getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}

	private LogAnalytics selectLogAnalytics() {
		return (cyriZoView == CyriZoView.TABLE_VIEW ? tableViewLogAnalytics : textViewLogAnalytics);		
	}

	/**
	 * Counts go to the analytics of the current view, so cyriZoView must be set before records
	 * are added.
	 */
	public long incProcessedLineCount() {
		LogAnalytics la = selectLogAnalytics(); 
		return la.incProcessedLineCount();
	}

	public long incProcessedLineCount(int processedLinesCount) {
		LogAnalytics la = selectLogAnalytics(); 
		return la.incProcessedLineCount(processedLinesCount);
	}

	/**
	 * Raw and processed totals, like the counters, live on the analytics of the current view, so
	 * changing cyriZoView between a write and a read returns the other view's totals.
	 */
	public void setTotalRawLines(long totalRawLines) {
		LogAnalytics la = selectLogAnalytics(); 
		la.setTotalRawLines(totalRawLines);
	}

	public long getTotalRawLines() {
		LogAnalytics la = selectLogAnalytics(); 
		return la.getTotalRawLines();
	}
	
	public long getTotalProcessedLines() {
		LogAnalytics la = selectLogAnalytics(); 
		return la.getTotalProcessedLines();
	}

	public void setTotalProcessedLines(long totalProcessedLines) {
		LogAnalytics la = selectLogAnalytics();
		la.setTotalProcessedLines(totalProcessedLines);
	}

	public Map<String, List<String>> getFilterLabels() {
		return filterLabels;
	}

	public void setFilterLabels(Map<String, List<String>> filterLabels) {
		this.filterLabels = filterLabels;
	}
}
