/*
 * Checks the parsing and analysis rules the command-line jobs depend on, using small log files
 * read from the test resources and inline lines. It covers delimiter and layout detection,
 * table-view acceptance, timestamp and column detection, error naming, search, pattern grouping,
 * time gaps, PII redaction and the merge of two analyses.
 */
package io.cyrizo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.FileUtil;

import io.cyrizo.analyzer.LogPatternFinder;
import io.cyrizo.analyzer.PIIScanner;
import io.cyrizo.analyzer.TimeGapAnalyzer;
import io.cyrizo.detective.ErrorDetective;
import io.cyrizo.detective.MasterDetective;
import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.entity.ComboDynamicDelimiter;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.DynamicDelimiterElementType;
import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLevel;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleDynamicDelimiter;
import io.cyrizo.entity.StaticDelimiter;
import io.cyrizo.entity.StaticDelimiterType;
import io.cyrizo.entity.TimeGapLogLine;
import io.cyrizo.parser.DynamicDelimiterDetector;
import io.cyrizo.parser.DynamicDelimiterParser;
import io.cyrizo.parser.LogErrorFinder;
import io.cyrizo.parser.StaticDelimiterDetector;
import io.cyrizo.parser.StaticDelimiterParser;
import io.cyrizo.search.MatchCriteria;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules the command-line jobs rest on.
 */
class AnalyserRulesTest {

	static List<String> log(String name) {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		return FileUtil.readFileContents("src/test/resources/logs/" + name);
	}

	@Test
	void staticDelimiterIsFoundOnlyWhereItSplitsMostLinesAlike() {
		// Every pipe.log line splits into the same four elements.
		StaticDelimiter pipe = StaticDelimiterDetector.detect(log("pipe.log"));
		assertEquals(StaticDelimiterType.PIPE, pipe.getStaticdelimiterType());
		assertEquals(4, pipe.getElementsCount());
		// The comma of each timestamp splits the lines into two columns only.
		assertNull(StaticDelimiterDetector.detect(log("table.log")));
		assertNull(StaticDelimiterDetector.detect(log("free.log")));

		List<String> spaced = List.of("2024-05-02 08:00:00 | INFO | pool-0 | com.acme.Batch | Started",
				"2024-05-02 08:00:02 | WARN | pool-1 | com.acme.Batch | Slow");
		// The spaces around each pipe are trimmed off, so the first column parses as a timestamp.
		StaticDelimiterParser parser = new StaticDelimiterParser(StaticDelimiterDetector.detect(spaced), spaced, new CyriZo());
		assertEquals(LocalDateTime.of(2024, 5, 2, 8, 0, 2), parser.getTimeStamp(spaced.get(1)));
	}

	@Test
	void delimitedRecordWithoutLevelIsHighlightedByItsOwnLine() {
		// These records have no level column, so a record is highlighted from its own text, here
		// the exception name in the second line.
		CyriZo cyriZo = CyriZoOrchestrator.analyze(List.of("2024-05-02 08:00:00|pool-0|com.acme.Batch|Started",
				"2024-05-02 08:00:01|pool-1|com.acme.Batch|Failed: java.lang.RuntimeException: boom",
				"2024-05-02 08:00:02|pool-0|com.acme.Batch|Done"));
		List<MultiElementLogLine> records = cyriZo.getTableViewRecords();
		assertNull(records.get(0).getHighlight());
		assertEquals(Highlight.ERROR, records.get(1).getHighlight());
		assertNull(records.get(2).getHighlight());
	}

	@Test
	void dynamicLayoutJoinsDateAndTimeIntoOneColumnAndTheParserCutsIt() {
		List<DynamicDelimiterElementType> layout = DynamicDelimiterDetector.detect(log("table.log"));
		DynamicDelimiterElementType timestamp = layout.get(0);
		assertEquals(LogElementType.TIMESTAMP, timestamp.getElementType());
		assertEquals("yyyy-MM-dd HH:mm:ss,SSS", timestamp.getMetadata());
		// The date and the time form one TIMESTAMP column that ends only after two spaces.
		assertEquals(2, timestamp.getDynamicDelimiter().getSpaceCount());
		assertEquals(LogElementType.MESSAGE, layout.get(layout.size() - 1).getElementType());

		ComboDynamicDelimiter first = new ComboDynamicDelimiter(), second = new ComboDynamicDelimiter();
		for (ComboDynamicDelimiter combo : List.of(first, second)) {
			combo.add(SingleDynamicDelimiter.SPACE_1);
			combo.add(SingleDynamicDelimiter.SPACE_1);
		}
		assertEquals(new DynamicDelimiterElementType(first, LogElementType.TIMESTAMP, "f"),
				new DynamicDelimiterElementType(second, LogElementType.TIMESTAMP, "f"));

		CyriZo cyriZo = CyriZoOrchestrator.analyze(log("table.log"));
		MultiElementLogLine record = cyriZo.getTableViewRecords().get(3);
		// The cell keeps the space that ended it.
		assertEquals("2024-05-01 10:00:03,411 ", record.getElements().get(0).getContent());
		assertEquals(LocalDateTime.of(2024, 5, 1, 10, 0, 3, 411_000_000), record.getTimeStamp());
		assertEquals(LogLevel.ERROR, record.getLogLevel());
		// The three continuation lines after this ERROR record are held as additional statements
		// of its message cell, not as records of their own.
		assertEquals(3, record.getElements().get(cyriZo.getMetaData().getMessageColumnIndex()).getAdditionalStatements().size());
	}

	@Test
	void continuationLinesBeforeTheFirstRecordGoIntoAMessageCellOfTheirOwn() {
		List<DynamicDelimiterElementType> layout = List.of(
				new DynamicDelimiterElementType(SingleDynamicDelimiter.SPACE_1, LogElementType.TIMESTAMP, "HH:mm:ss"),
				new DynamicDelimiterElementType(SingleDynamicDelimiter.SPACE_1, LogElementType.LOG_LEVEL),
				new DynamicDelimiterElementType(SingleDynamicDelimiter.SQUARE_BRACKET_END, LogElementType.MESSAGE),
				new DynamicDelimiterElementType(SingleDynamicDelimiter.EOL, LogElementType.CLASS_NAME));
		CyriZo cyriZo = new CyriZo();
		// The stack line comes before any record, so it becomes a record of its own with the text
		// in the message cell, index 2.
		new DynamicDelimiterParser(layout, cyriZo).parse(List.of("\tat com.acme.Pay.run(Pay.java:9)", "10:00:00 ERROR [Payment failed] com.acme.Pay"));
		assertEquals(2, cyriZo.getTableViewRecords().size());
		assertEquals("\tat com.acme.Pay.run(Pay.java:9)", cyriZo.getTableViewRecords().get(0).getElements().get(2).getContent());
		assertNull(LogLineElement.EMPTY_ELEMENT.getAdditionalStatements());
	}

	@Test
	void tableViewNeedsThreeColumnsAndSixtyPercentOfTheLines() {
		CyriZo cyriZo = new CyriZo();
		cyriZo.setTableHeaderElements(new LogElementType[] { LogElementType.TIMESTAMP, LogElementType.LOG_LEVEL, LogElementType.MESSAGE });
		assertFalse(CyriZoOrchestrator.isTableDataAvailable(cyriZo));
		// The check needs at least three header columns and at least 60% of the raw lines
		// processed: 590 of 1000 is 59% and fails, 600 passes. With no raw lines set, it fails
		// even with three columns.
		cyriZo.getMetaData().setTotalRawLines(1000);
		cyriZo.getMetaData().incProcessedLineCount(590);
		assertFalse(CyriZoOrchestrator.isTableDataAvailable(cyriZo));
		cyriZo.getMetaData().incProcessedLineCount(10);
		assertTrue(CyriZoOrchestrator.isTableDataAvailable(cyriZo));
		// Two columns fail even though 60% of the lines are processed.
		cyriZo.setTableHeaderElements(new LogElementType[] { LogElementType.TIMESTAMP, LogElementType.MESSAGE });
		assertFalse(CyriZoOrchestrator.isTableDataAvailable(cyriZo));
	}

	@Test
	void timestampsAndColumnKinds() {
		assertEquals("yyyy-MM-dd HH:mm:ss,SSS", TimestampDetective.doDetect("2024-05-01 10:00:03,411"));
		assertEquals("dd/MMM/yyyy:HH:mm:ss Z", TimestampDetective.doDetect("10/Oct/2000:13:55:36 -0700"));
		assertEquals("yyyy-MM-dd", TimestampDetective.doDetect("2024-05-01"));
		// A month of 13 is rejected, so detection validates the value and does not only match the
		// shape.
		assertNull(TimestampDetective.doDetect("2024-13-01"));
		assertNull(TimestampDetective.doDetect("12345678"));
		LogMetaData twoDigitYear = new LogMetaData();
		twoDigitYear.setTimeStampFormat("yy-MM-dd HH:mm:ss");
		// The yy pattern maps 19 into 2000 to 2099, which gives 2019.
		assertEquals(LocalDateTime.of(2019, 3, 4, 5, 6, 7), LocalDateTime.parse("19-03-04 05:06:07", twoDigitYear.getTimeStampFormatter()));
		// Brackets must be stripped first for the timestamp to be recognised.
		assertEquals(LogElementType.TIMESTAMP, MasterDetective.find(MasterDetective.stripBrackets("[2024-05-01 10:00:03,411]")));
		assertEquals(LogElementType.LOG_LEVEL, MasterDetective.find("WARN"));
		assertEquals(LogElementType.IP_ADDRESS, MasterDetective.find("10.0.0.12:8080"));
		assertEquals(LogElementType.CLASS_NAME, MasterDetective.find("com.acme.OrderService"));
		// A file name is not taken for a class name even though it contains a dot.
		assertEquals(LogElementType.UNKNOWN, MasterDetective.find("orders.csv"));
		assertEquals(LogElementType.NUMERIC, MasterDetective.find("812"));
		assertEquals(LogElementType.UUID, MasterDetective.find("123e4567-e89b-12d3-a456-426614174000"));
		assertEquals(LogElementType.NO_DATA, MasterDetective.find("  "));
	}

	@Test
	void errorsAreNamedByTheirExceptionOrErrorClass() {
		assertEquals("java.lang.IllegalStateException: card declined",
				LogErrorFinder.findErrorPattern("Failed to charge: java.lang.IllegalStateException: card declined", null));
		// A single word ending in Error names the error when there is no exception with a message.
		assertEquals("TimeoutError", LogErrorFinder.findErrorPattern("got TimeoutError after 3 tries", null));
		// A DEBUG level suppresses the error, even for the same text.
		assertNull(LogErrorFinder.findErrorPattern("got TimeoutError after 3 tries", LogLevel.DEBUG));
		// The bare word "error" does not name one.
		assertNull(LogErrorFinder.findErrorPattern("an error occurred", null));
		assertTrue(ErrorDetective.containsError("Caused by: java.io.IOException: closed"));
		assertFalse(ErrorDetective.containsError("Import of batch two finished"));
		assertTrue(LogErrorFinder.isSeriousError("java.lang.OutOfMemoryError: Java heap space"));
	}

	@Test
	void searchReachesIntoEntriesOfSeveralLines() {
		String entry = "Batch 2 failed\n\tat com.acme.Batch.run(Batch.java:31)";
		// Quotes ask for a whole-word match that ignores case and reaches the second line, so the
		// partial word "batch.ru" fails.
		assertTrue(MatchCriteria.isMatch(entry, "'batch.run'", MatchCriteria.NONE));
		// REGEX mode searches the entry, so a pattern can match text on its stack line.
		assertTrue(MatchCriteria.isMatch(entry, "Batch\\.java:\\d+", MatchCriteria.REGEX));
		assertFalse(MatchCriteria.isMatch(entry, "'batch.ru'", MatchCriteria.NONE));
	}

	@Test
	void repeatedStatementsGeneraliseTheirChangingParts() {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			lines.add("Processed order " + (1000 + i) + " in " + (30 + i) + " ms");
		}
		lines.add("Heartbeat ok");
		lines.add("Heartbeat ok");
		lines.add("Heartbeat ok");
		lines.add("Shutting down");
		Map<String, Integer> patterns = LogPatternFinder.findPatterns(lines);
		// The changing numbers become "*", so five different lines count as one pattern with 5.
		assertEquals(5, patterns.get("Processed order * in * ms"));
		assertEquals(3, patterns.get("Heartbeat ok"));
		// A statement seen only once is left out.
		assertFalse(patterns.containsKey("Shutting down"));
	}

	@Test
	void timeGapsAreGapsAboveTheThreshold() {
		CyriZo cyriZo = CyriZoOrchestrator.analyze(log("pipe.log"));
		// With a 2-second threshold pipe.log has one gap, 5 seconds long, counted from the line
		// before it.
		List<TimeGapLogLine> gaps = TimeGapAnalyzer.findGaps(cyriZo, 2L);
		assertEquals(1, gaps.size());
		assertEquals(5, gaps.get(0).getGapTimeInSeconds());
		assertEquals(LocalDateTime.of(2024, 5, 2, 8, 0, 4), gaps.get(0).getPrevLine().getTimeStamp());

		// Statements are counted in 10-second buckets from the first timestamp: 4 in the first
		// bucket and 2 in the next.
		TimeGapAnalyzer.computeStatementCountByTime(cyriZo, 10);
		Map<LocalDateTime, Integer> counts = cyriZo.getTableViewLogAnalytics().getStatementsByTimestamp();
		assertEquals(4, counts.get(LocalDateTime.of(2024, 5, 2, 8, 0, 0)));
		assertEquals(2, counts.get(LocalDateTime.of(2024, 5, 2, 8, 0, 10)));
	}

	@Test
	void personalDataIsRedactedAndCounted() {
		Map<String, Integer> result = new HashMap<>();
		// Emails, IP addresses, phones and card numbers are replaced by placeholders, and lines
		// that become the same text are counted together.
		PIIScanner.redactPIIData("Mail to jane.doe@example.com from 10.0.0.12", result);
		PIIScanner.redactPIIData("Mail to john@example.org from 10.0.0.13", result);
		PIIScanner.redactPIIData("Call 555-123-4567, card 4111 1111 1111 1111", result);
		// A line with nothing to redact is not added to the result.
		PIIScanner.redactPIIData("Heartbeat ok", result);
		assertEquals(Map.of("Mail to {EMAIL} from {IP_ADDRESS}", 2, "Call {PHONE}, card {CREDIT_CARD}", 1), result);

		CyriZo cyriZo = CyriZoOrchestrator.analyze(log("free.log"));
		assertEquals(Map.of("Imported customer record for {EMAIL}", 2, "Skipping row 17 because the phone {PHONE} is malformed", 1),
				PIIScanner.scan(cyriZo));
	}

	@Test
	void mergeJoinsTheRecordsAndAnalyticsOfTheCurrentView() {
		CyriZo first = CyriZoOrchestrator.analyze(log("pipe.log"));
		CyriZo second = CyriZoOrchestrator.analyze(log("pipe.log"));
		first.getTableViewLogAnalytics().setDurationInMillis(1500);
		second.getTableViewLogAnalytics().setDurationInMillis(2500);
		second.getTableViewLogAnalytics().setEndTimestamp("2024-05-03 09:00:00");
		first.merge(second);
		// Merging appends the second analysis's records to the first, 6 and 6 making 12.
		assertEquals(12, first.getTableViewRecords().size());
		LogAnalytics analytics = first.getTableViewLogAnalytics();
		// Durations add to 4000 ms, shown as "4 secs". The start comes from the first analysis and
		// the end from the second.
		assertEquals(4000, analytics.getDurationInMillis());
		assertEquals("4 secs", analytics.getDuration());
		assertEquals("2024-05-02 08:00:00", analytics.getStartTimestamp());
		assertEquals("2024-05-03 09:00:00", analytics.getEndTimestamp());
		// Occurrences of the same error from both analyses are gathered under one key.
		assertEquals(2, analytics.getTopErrorAnalytics().get("java.lang.RuntimeException: bad record | id=7").size());

		LogAnalytics unknownRaw = new LogAnalytics();
		LogAnalytics knownRaw = new LogAnalytics();
		knownRaw.setTotalRawLines(7);
		// A merge copies the raw line count into an analysis that has none, and merging null
		// changes nothing.
		unknownRaw.merge(knownRaw);
		unknownRaw.merge(null);
		assertEquals(7, unknownRaw.getTotalRawLines());
	}
}
