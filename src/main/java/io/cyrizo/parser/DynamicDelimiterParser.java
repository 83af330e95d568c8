/*
 * Splits each raw log line into column elements by walking a per-column delimiter list, then
 * groups lines into table records in cyriZo: a line that passes the schema check starts a record,
 * and any other line is appended to the previous record. The constructor must run first, because
 * it writes the header column types and the timestamp format into cyriZo, and parse and
 * findAndSetTimeStamp read them from there. A delimiter list that is null or has a single entry
 * turns parsing into a no-op. ListViewParser reuses parseLogLine and findAndSetTimeStamp to put
 * times on its text view lines.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.detective.MasterDetective;
import io.cyrizo.entity.DynamicDelimiter;
import io.cyrizo.entity.DynamicDelimiterElementType;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleDynamicDelimiter;

import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicDelimiterParser implements ILogParser {

	/**
	 * Outcome of the schema check for one line: start a new record, or extend the previous one.
	 */
	private enum LogLineType {
		NEW_LINE, PREV_LINE_CONTINUATION
	}
	
	private static final Logger s_logger = LogManager.getLogger(DynamicDelimiterParser.class);
		
	/**
	 * One entry per column, left to right; element i of each parsed line and header column i both
	 * come from entry i.
	 */
	private List<DynamicDelimiterElementType> dynamicDelimiters;
	private CyriZo cyriZo;

	public DynamicDelimiterParser(List<DynamicDelimiterElementType> dynamicDelimiters, CyriZo cyriZo) {
		this.dynamicDelimiters = dynamicDelimiters;
		this.cyriZo = cyriZo;
		// With a null or one-entry list, header detection and metadata building are skipped, and
		// parse does nothing.
		if (dynamicDelimiters == null || dynamicDelimiters.size() == 1) {
			return;
		}
		detectHeaderElements(cyriZo);
		TableViewParserHelper.buildMetaData(cyriZo);
	}

	// Lines matching the schema become new table records; other lines are appended to the last element
	// of the previous record
	@Override
	public void parse(List<String> rawLog) {
		long startTime = System.currentTimeMillis();		
		try {
			// This return still runs the finally block, so totals and duration are computed even
			// when nothing is parsed.
			if (dynamicDelimiters == null || dynamicDelimiters.size() == 1) {
				return;
			}
			LogLineElement lastElement = null;
			// A record is highlighted once its continuation lines are in, so that its errors are
			// recorded with their stack traces.
			MultiElementLogLine lastRecord = null;
			String lastRecordLine = null;
			for (String rawLogLine : rawLog) {
				MultiElementLogLine meLogLine = new MultiElementLogLine();
				parseLogLine(rawLogLine, meLogLine, Boolean.FALSE);
				// Sets the line's timestamp, or its failure flag, before the schema check sees the
				// line.
				findAndSetTimeStamp(cyriZo, meLogLine, dynamicDelimiters);
				try {
					LogLineType whereToAdd = whereToAddLogLine(meLogLine, cyriZo.getTableHeaderElements(), cyriZo.getMetaData());
					switch (whereToAdd) {
					case PREV_LINE_CONTINUATION:
						// Continuation lines that arrive before any record get a placeholder
						// record shaped like the header, so their text is not lost: it goes into
						// the placeholder's own message element, not a shared empty one.
						if (lastElement == null) {
							meLogLine = createLogLineConfirmingSchema(cyriZo);
							cyriZo.addTableViewRecord(meLogLine);
							int msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
							lastElement = msgIndex != -1 ? meLogLine.getElements().get(msgIndex) : meLogLine.getLastElement();
						}
						lastElement.addStatement(rawLogLine);
						// Continuation lines count as processed lines even though they add no
						// record.
						cyriZo.getMetaData().incProcessedLineCount();
						TableViewParserHelper.messageHighlight(lastElement, rawLogLine, meLogLine, cyriZo);
						break;

					case NEW_LINE:
						// A new record closes the previous one, so the previous record is
						// highlighted now, with all its continuation lines in place; before the
						// first record both arguments are still null.
						TableViewParserHelper.highlightLogLine(lastRecordLine, lastRecord, cyriZo);
						cyriZo.addTableViewRecord(meLogLine);
						// Later continuation lines attach to this record's last element.
						lastElement = meLogLine.getLastElement();
						lastRecord = meLogLine;
						lastRecordLine = rawLogLine;
						break;

					default:
						break;
					}
				} catch (Exception e) {
					s_logger.error("Failed to add logLine: " + rawLogLine + ", " + ExceptionUtil.getBriefDetails(e));
				}
			}
			// The final record has no successor to close it, so it is highlighted after the loop.
			TableViewParserHelper.highlightLogLine(lastRecordLine, lastRecord, cyriZo);
		} catch (Exception e) {
			s_logger.error("Failed to parse: " + ExceptionUtil.getDetails(e));
			return;
		} finally {
			// Runs after normal completion, after the early return and after a caught failure
			// alike.
			TableViewParserHelper.computeTotalStatements(cyriZo);
			TableViewParserHelper.computeDuration(cyriZo);
			s_logger.info("DynamicDelimiterParser took (ms): " + (System.currentTimeMillis() - startTime));
		}
	}
	
	/*
	 * LogLineElements can not overlap each other: each element starts where the previous element ended, and its end
	 * is found according to its delimiter. With tillTimeStampOnly, parsing stops after the TIMESTAMP element.
	 */
	protected void parseLogLine(String rawLogLine, MultiElementLogLine meLogLine, boolean tillTimeStampOnly) {
		int startIndex, endIndex;
		DynamicDelimiterElementType dynamicDelimiter;
		String content;

		try {
			// endIndex carries over between columns, so each column starts where the previous cut
			// stopped.
			endIndex = 0;
			for (Iterator iterator = dynamicDelimiters.iterator(); iterator.hasNext();) {
				dynamicDelimiter = (DynamicDelimiterElementType) iterator.next();
				startIndex = endIndex;
				// A combo of delimiters has no case of its own: like a single space, it is cut by its
				// space count in the default branch.
				DynamicDelimiter delimiter = dynamicDelimiter.getDynamicDelimiter();
				switch (delimiter instanceof SingleDynamicDelimiter ? (SingleDynamicDelimiter) delimiter : SingleDynamicDelimiter.SPACE_1) {
				case SQUARE_BRACKET_END:
					// The cut includes the ']'. If there is none, indexOf gives -1 and endIndex
					// becomes 0, so substring throws for any startIndex above 0, and the catch
					// leaves meLogLine with the columns cut so far.
					endIndex = rawLogLine.indexOf(']', startIndex);
					++endIndex;
					break;
				case EOL:
					endIndex = rawLogLine.length();
					break;
				case CONSECUTIVE_SPACES:
					// Scanning starts one past startIndex, which skips the leftover space a
					// previous cut of this kind leaves at its start. It finds the first space,
					// skips the run of spaces and stops on the run's last space, which the cut
					// leaves out. Example: "ab   cd" from 0 finds the space at 2, the run ends at
					// 4, so the element is "ab  " and the next one starts at 4. With no space
					// found, endIndex ends at the line length.
					endIndex = endIndex + 1;
					for (; endIndex < rawLogLine.length(); endIndex++) {
						if (rawLogLine.charAt(endIndex) != ' ') {
							continue;
						} else {
							endIndex = endIndex + 1;
						}
						for (; endIndex < rawLogLine.length(); endIndex++) {
							if (rawLogLine.charAt(endIndex) != ' ') {
								endIndex = endIndex - 1;
								break;
							}
						}
						// Breaking here skips the outer loop's increment, so endIndex stays on the
						// last space of the run.
						break;
					}
					break;
				default:
					// Takes spaceCount space-separated words, each with its trailing space.
					// Example: spaceCount 2 on "a b c" from 0 finds spaces at 1 and 3, so endIndex
					// is 4 and the element is "a b ".
					int spaceCount = dynamicDelimiter.getDynamicDelimiter().getSpaceCount();
					int lastSpaceIndex = startIndex;
					for (int count = 0; count < spaceCount; count++) {
						endIndex = rawLogLine.indexOf(' ', lastSpaceIndex);
						endIndex = endIndex + 1;
						lastSpaceIndex = endIndex;
					}
					break;
				}
				content = rawLogLine.substring(startIndex, endIndex);
				LogLineElement logLineElement = new LogLineElement(content);
				meLogLine.addElement(logLineElement);
				// With tillTimeStampOnly, the columns after the timestamp are never cut.
				if (tillTimeStampOnly && LogElementType.TIMESTAMP == dynamicDelimiter.getElementType()) {
					break;
				}
			}
		} catch (Exception e) {
			// On a failure the line keeps only the elements added before it, and the caller gets
			// no signal beyond this log entry.
			s_logger.error("Failed to build logLine elements: " + rawLogLine + ", " + ExceptionUtil.getBriefDetails(e));
		}
	}

	private void detectHeaderElements(CyriZo cyriZo) {
		LogElementType[] headerElements = extractHeaderElements(cyriZo, dynamicDelimiters);
		cyriZo.setTableHeaderElements(headerElements);
	}

	/**
	 * Builds the header in the same order as the delimiter list and takes the TIMESTAMP entry's
	 * metadata as the time format; if several entries are TIMESTAMP, the last one's metadata wins.
	 */
	private LogElementType[] extractHeaderElements(CyriZo cyriZo, List<DynamicDelimiterElementType> dynamicDelimiters) {
		LogElementType[] headerElements = new LogElementType[dynamicDelimiters.size()];
		int counter = 0;
		for (DynamicDelimiterElementType dynamicDelimiterElementType : dynamicDelimiters) {
			headerElements[counter++] = dynamicDelimiterElementType.getElementType();
			if (dynamicDelimiterElementType.getElementType() == LogElementType.TIMESTAMP) {
				cyriZo.getMetaData().setTimeStampFormat(dynamicDelimiterElementType.getMetadata());
			}
		}
		return headerElements;
	}

	/**
	 * A line that passes SchemaMatcher starts a record; a line that fails it, or makes the matcher
	 * throw, counts as a continuation.
	 */
	private static LogLineType whereToAddLogLine(MultiElementLogLine logLine, LogElementType[] headerElements, LogMetaData metaData) {
		try {
			return SchemaMatcher.lineantSchemaMatch(logLine, headerElements, metaData) ? LogLineType.NEW_LINE
					: LogLineType.PREV_LINE_CONTINUATION;
		} catch (Exception e) {
			s_logger.error("Failed ine whereToAddLogLine: " + ExceptionUtil.getDetails(e));
			return LogLineType.PREV_LINE_CONTINUATION;
		}
	}

	/**
	 * Builds a record with one element per header column. Only the message column gets a fresh
	 * element, and the others share LogLineElement.EMPTY_ELEMENT. If building fails, the partly
	 * filled line is returned.
	 */
	private static MultiElementLogLine createLogLineConfirmingSchema(CyriZo cyriZo) {
		MultiElementLogLine newLogLine = new MultiElementLogLine();
		try {
			int elementsLen = cyriZo.getTableHeaderElements().length;
			for (int counter = 0; counter < elementsLen; counter++) {
				if (cyriZo.getMetaData().getMessageColumnIndex() == counter) {
					newLogLine.addElement(new LogLineElement());
				} else {
					newLogLine.addElement(LogLineElement.EMPTY_ELEMENT);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed in createLogLineConfirmingSchema: " + ExceptionUtil.getBriefDetails(e));
		}
		return newLogLine;
	}

	@Override
	public LocalDateTime getTimeStamp(String rawLogLine) {
		try {
			MultiElementLogLine meLogLine = new MultiElementLogLine();
			parseLogLine(rawLogLine, meLogLine, Boolean.FALSE);
			return findAndSetTimeStamp(this.cyriZo, meLogLine, this.dynamicDelimiters);
		} catch (Exception e) {
			s_logger.error("Failed to extract timestamp from: " + rawLogLine + ", exception: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * A null delimiter list, which ListViewParser passes, means plain trimming. A column cut at
	 * ']' still holds its brackets, so they are stripped before trimming. On failure this returns
	 * null, and the caller's length check then throws into the caller's catch, which marks the
	 * line as failed.
	 */
	private static String trimTimeStampString(String timeStampString, int timeStampIndex, List<DynamicDelimiterElementType> dynamicDelimiters){
		try {
			if(dynamicDelimiters == null) {
				return timeStampString.trim();
			}
			DynamicDelimiterElementType ddElementType = dynamicDelimiters.get(timeStampIndex);
			if(ddElementType.getDynamicDelimiter() == SingleDynamicDelimiter.SQUARE_BRACKET_END) {
				return MasterDetective.stripBrackets(timeStampString).trim();
			}
			return timeStampString.trim();
		} catch (Exception e) {
			s_logger.error("Failed to trimTimeStampString from: " + timeStampString + ", exception: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * An unknown format or column returns null without marking the line. A string shorter than the
	 * format, a column index beyond the line's elements, or a parse error marks the line as
	 * failed. On success the time is stored on the line and returned.
	 */
	public static LocalDateTime findAndSetTimeStamp(CyriZo cyriZo, MultiElementLogLine meLogLine, List<DynamicDelimiterElementType> dynamicDelimiters) {
		String timeStampString = null, timeFormat = null;
		try {
			LogMetaData metaData = cyriZo.getMetaData();
			timeFormat = metaData.getTimeStampFormat();
			if (timeFormat == null) {
				return null;
			}
			int timeStampIndex = metaData.getTimeStampColumnIndex();
			if (timeStampIndex == -1) {
				return null;
			}
			timeStampString = meLogLine.getElements().get(timeStampIndex).getContent();
			timeStampString = trimTimeStampString(timeStampString, timeStampIndex, dynamicDelimiters);
			// Shorter than the format, so it can't be parsed
			if (timeStampString.length() < timeFormat.length()) {
				meLogLine.setTimeStampParsingFailed(Boolean.TRUE);
				return null;
			}
			LocalDateTime timeStamp = LocalDateTime.parse(timeStampString, metaData.getTimeStampFormatter());
			meLogLine.setTimeStamp(timeStamp);
			return timeStamp;
		} catch (Exception e) {
			meLogLine.setTimeStampParsingFailed(Boolean.TRUE);
			s_logger.error("Failed to extract timestamp  timeStampString: " + timeStampString + ", timeFormatter: "
					+ timeFormat + ", exception: " + ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}
	
}
