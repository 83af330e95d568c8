/*
 * Runs the two command-line entry points end to end on the sample logs and checks the files they
 * write. CyriZoOrchestrator.analyze takes the log text and picks a view. CyriZoOrchestrator.main
 * takes an input path and a report path, and the written HTML is searched for exact table rows.
 * StaticDelimiterParser.main takes a log path and an output folder, and the CSV it writes there is
 * checked line by line.
 */
package io.cyrizo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.FileUtil;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.parser.StaticDelimiterParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two command-line starts, run as a user runs them, on the logs in src/test/resources/logs.
 */
class CommandLineJobsTest {

	/**
	 * JUnit gives each test a new empty folder, so one test's report or CSV never meets another's.
	 */
	@TempDir
	Path dir;

	/**
	 * Resolved against the working directory, so the tests must run from the project root; main
	 * receives the absolute path.
	 */
	static String log(String name) {
		return new File("src/test/resources/logs/" + name).getAbsolutePath();
	}

	@Test
	void tableLogReportHoldsErrorsWithStackTracesDuplicatesAndGaps() throws Exception {
		CyriZo cyriZo = CyriZoOrchestrator.analyze(FileUtil.readFileContents(log("table.log")));
		assertEquals(CyriZoView.TABLE_VIEW, cyriZo.getCyriZoView());

		String report = dir.resolve("report.html").toString();
		CyriZoOrchestrator.main(new String[] { log("table.log"), report });
		String html = Files.readString(Path.of(report));
		// The stack-trace cell starts with the first frame after the error line, ended by <br>,
		// and 2 is how often this error occurs.
		assertTrue(html.contains("<td>java.lang.IllegalStateException: card declined</td><td>2</td><td>\tat com.acme.OrderService.charge(OrderService.java:88)<br>"), html);
		assertTrue(html.contains("<td>- Heartbeat ok</td><td>3</td>"), html);
		// Matched as a bare cell; the time-gap graph in LogViewerServletsTest reports the same 146
		// for this log.
		assertTrue(html.contains("<td>146</td>"), html);
	}

	@Test
	void freeTextLogReportComesFromTheListView() throws Exception {
		CyriZo cyriZo = CyriZoOrchestrator.analyze(FileUtil.readFileContents(log("free.log")));
		assertEquals(CyriZoView.LIST_VIEW, cyriZo.getCyriZoView());

		String report = dir.resolve("report.html").toString();
		CyriZoOrchestrator.main(new String[] { log("free.log"), report });
		String html = Files.readString(Path.of(report));
		// Free-text frames keep their four leading spaces, where table.log's frames start with a
		// tab.
		assertTrue(html.contains("<td>java.io.FileNotFoundException: orders.csv (No such file or directory)</td><td>1</td><td>    at java.base/java.io.FileInputStream.open0(Native Method)<br>"), html);
		assertTrue(html.contains("<td>Import of batch two finished</td><td>2</td>"), html);
	}

	@Test
	void emptyLogGivesAnEmptyReport() throws Exception {
		Path empty = Files.createFile(dir.resolve("empty.log"));
		String report = dir.resolve("report.html").toString();
		CyriZoOrchestrator.main(new String[] { empty.toString(), report });
		String html = Files.readString(Path.of(report));
		// With no lines, the header row is followed at once by the table end: no data rows, and
		// main does not fail.
		assertTrue(html.contains("<tr><th>Error Type</th><th>Occurrence Count</th><th>Stacktrace</th></tr></table>"), html);
	}

	@Test
	void csvOfAPipeDelimitedLog() throws Exception {
		StaticDelimiterParser.main(new String[] { log("pipe.log"), dir.toString() });
		// The folder is new for this test, so the first listed file is the one CSV the parser
		// wrote.
		try (var files = Files.list(dir)) {
			List<String> csv = Files.readAllLines(files.findFirst().orElseThrow());
			assertEquals("Timestamp,Log Level,unknown,Class Name,Message", csv.get(0));
			// Index 0 is the header, so index 2 is the second data row.
			assertEquals("2024-05-02 08:00:02,INFO,pool-0,com.acme.Batch,Processed batch 0", csv.get(2));
			// The message keeps its own " | " and its stack trace. It is quoted and its line break
			// stays inside the quotes, so readAllLines splits this one record over indices 4 and
			// 5.
			assertEquals("2024-05-02 08:00:09,ERROR,pool-1,com.acme.Batch,\"Batch 2 failed: java.lang.RuntimeException: bad record | id=7", csv.get(4));
			assertEquals("\tat com.acme.Batch.run(Batch.java:31)\"", csv.get(5));
		}
	}
}
