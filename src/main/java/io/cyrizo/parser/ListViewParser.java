/*
 * Builds the plain text view: every raw line becomes one record in cyriZo, with a timestamp when
 * the detected column layout has a timestamp column. Along the way it highlights error lines and
 * the stack frame lines that follow them, and counts error statements. Each recognised error
 * message goes to the text view analytics together with a list that then collects its frames.
 * Delimiter detection and DynamicDelimiterParser are used here only to read timestamps.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.detective.ErrorDetective;
import io.cyrizo.entity.DynamicDelimiterElementType;
import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListViewParser  implements ILogParser {

	private static final Logger s_logger = LogManager.getLogger(ListViewParser.class);

	private CyriZo cyriZo;
	
	/**
	 * Prefix that marks a stack frame line once leading whitespace is trimmed.
	 */
	public static final String AT_SPACE = "at ";
	
	public ListViewParser(CyriZo cyriZo) {
		this.cyriZo = cyriZo;
	}

	@Override
	public void parse(List<String> rawLog) {
		LocalDateTime dateTime;
		long startTime = System.currentTimeMillis();
		LogAnalytics logStats = cyriZo.getTextViewLogAnalytics();
		// The previous line's error flag decides whether an "at " line belongs to a stack trace.
		boolean isCurrentStatementError = Boolean.FALSE;
		boolean isPrevStatementError = Boolean.FALSE;

		MultiElementLogLine meLogLine;
		try {
			List<String> stackTrace = null;
			String errorMsg = null;
			// Detection looks at the whole log once, before any line is processed.
			List<DynamicDelimiterElementType> dynamicDelimiters = DynamicDelimiterDetector.detect(rawLog);
			// The constructor also stores the header and time format in cyriZo, which
			// findAndSetTimeStamp reads below.
			DynamicDelimiterParser ddParser = new DynamicDelimiterParser(dynamicDelimiters, cyriZo); 
			// Without a timestamp column, every record gets a null time.
			boolean isTimeStampDiscovered = DynamicDelimiterDetector.doesContain(dynamicDelimiters, LogElementType.TIMESTAMP);
			for (String rawLogLine : rawLog) {
				try {
					dateTime = null;
					if (isTimeStampDiscovered) {
						meLogLine = new MultiElementLogLine();
						ddParser.parseLogLine(rawLogLine, meLogLine, Boolean.TRUE);
						// Only the columns up to the timestamp are cut. Passing null delimiters
						// means the timestamp text is only trimmed, with no bracket stripping.
						dateTime = DynamicDelimiterParser.findAndSetTimeStamp(this.cyriZo, meLogLine, null);
					}
					SingleElementLogLine seLogLine = new SingleElementLogLine(rawLogLine, dateTime);
					cyriZo.addTextViewRecord(seLogLine);
					// Blank lines are still recorded but skip error tracking. The continue also
					// skips the flag update below, so an error and its stack trace carry on past a
					// blank line.
					if (!StringUtil.isValid(rawLogLine)) {
						continue;
					}

					// The stack trace check comes first, so an "at " line after an error is never
					// tested by ErrorDetective and never counted as a new error.
					if (isPrevStatementError && isStackTrace(seLogLine.getContent())) {
						seLogLine.setHighlight(Highlight.ERROR_WITHOUT_ICON);
						isCurrentStatementError = Boolean.TRUE;
						// stackTrace is null when the error line yielded no message, so its frames
						// are highlighted but not collected.
						if (stackTrace != null) {
							stackTrace.add(seLogLine.getContent());
						}
					} else if (ErrorDetective.containsError(rawLogLine)) {
						isCurrentStatementError = Boolean.TRUE;
						seLogLine.setHighlight(Highlight.ERROR);
						logStats.incrementErrorStatements();
						errorMsg = LogErrorFinder.findErrorPattern(rawLogLine, null);
						if (errorMsg != null) {
							// A new list is started for each recognised error, and the frames that
							// follow are added to this same list that addErrorAnalytics received.
							stackTrace = new ArrayList<>();
							TableViewParserHelper.addErrorAnalytics(cyriZo.getTextViewLogAnalytics(), errorMsg, stackTrace);
						}
					}

					// The error run has ended, so later frames can't join the old trace.
					if (!isCurrentStatementError && isPrevStatementError) {
						stackTrace = null;
						errorMsg = null;
					}
					isPrevStatementError = isCurrentStatementError ? Boolean.TRUE : Boolean.FALSE;
					isCurrentStatementError = Boolean.FALSE;
				} catch (Exception e) {
					// the line is skipped
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse: " + ExceptionUtil.getDetails(e));
			return;
		} finally {
			// The total is the number of text view records, blank lines included, and it is set
			// even when setup failed.
			long totalStatements = (cyriZo.getTextViewRecords() != null)? cyriZo.getTextViewRecords().size() : 0;
			logStats.setTotalStatements(totalStatements);
			s_logger.info("TextViewParser took (ms): " + (System.currentTimeMillis() - startTime));
		}
	}
	
	/**
	 * Leading whitespace is trimmed, so an indented frame line matches; a null content throws.
	 */
	public static boolean isStackTrace(String content) {
		if (content.trim().startsWith(AT_SPACE)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	@Override
	public LocalDateTime getTimeStamp(String logLine) {
		// Always null, because this parser stores each line's time on its record instead.
		return null;
	}
	
}
