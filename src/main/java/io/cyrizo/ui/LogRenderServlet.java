package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.analyzer.PIIScanner;
import io.cyrizo.entity.ErrorAnalytics;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.TimeGapLogLine;
import io.cyrizo.piidetective.PIIDetective;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Code Summary:
 * 
 * 1) doGet/doPost
 * 
 * Both entry points for HTTP requests delegate to 'doProcess'.
 * 
 * 2) doProcess The main method in the servlet that handles incoming HTTP requests, processes log
 * files, and returns analysis results
 * 
 * The 'doProcess' method in the LogRenderServlet class is responsible for processing various
 * analysis types on log files and generating relevant data for display on the single page
 * application (SPA). It takes the request parameters (log file name, analysis type and timestamp)
 * as inputs and obtains the analysis using the 'CyriZoOrchestrator.analyzeWithSessionManagement'
 * method. The results of the analysis are then processed based on the analysis type and formatted
 * as a JSON object. This JSON object is then sent as a response to the client.
 * 
 * The method supports different types of analysis, such as time gap analysis, error analysis,
 * repeating logs analysis, and more. It creates arrays of data points specific to each analysis
 * type and combines them into a final JSON object, which includes graph data, table data, and
 * additional details like tooltips and classes for rendering modals.
 * 
 * After processing the analysis results, the method writes the generated JSON response to the
 * client.
 * 
 * 3) processTimeGapAnalysis and truncateLogText:
 * 
 * These methods are used to process time gap analysis for the log file with the help of
 * LSTimeGapGraphServlet. The processTimeGapAnalysis method retrieves the time gap log lines and
 * constructs JSON arrays for both graph data and table data to be returned as the response. The
 * truncateLogText method is a helper function to truncate long log lines and provide a similar
 * preview version.
 * 
 * 4) processErrorAnalysis, buildSevenAdditionalLines , and buildSilderModalHTML:
 * 
 * These methods are responsible for processing the top errors from the log analysis and ordering
 * them based on their seriousness and count. They also create modal HTML to display the error
 * details.
 * 
 * 5) processRepeatingLogs:
 * 
 * This method processes the repeating logs from the analysis and returns data for creating a trend
 * graph displaying the repetition of patterns.
 * 
 * 6) processPIIData
 * 
 * This method processes Personally Identifiable Information (PII) detected in the logs and returns
 * JSON data for displaying PII-related information in the single page application. It analyzes PII
 * data, sorts it by occurrence, and formats it for use in graphs and tables. The data is extracted
 * from the provided CyriZo instance.
 *
 */
public class LogRenderServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(LogRenderServlet.class);

	// Analysis types
	public static final String TIME_GAP = "timeGap";
	public static final String ERROR = "error";
	public static final String REPEATING = "repeating";
	public static final String TYPE = "type";
	public static final String ALL = "all";
	public static final String COMBINED = "combined";
	public static final String FILE_NAME_ERROR = "FileName is not valid!";

	// Constants for common data keys
	public static final String ERRORS = "errors";
	public static final String REPEATITION = "repetition";
	public static final String GAP_TIME = "gapTime";
	public static final String PREV_LINE = "prevLine";
	public static final String CURR_LINE = "currentLine";
	public static final String PATTERNS = "patterns";
	public static final String GRAPH_DATA = "graphData";
	public static final String TABLE_DATA = "tableData";
	public static final String COUNT = "count";
	public static final String LOG_STATEMENT = "logStatement";
	public static final String SERIOUS = "serious";
	public static final String ERROR_PROCESSING_LOG_FILE = "We were unable to process your log file. Please check the file format and try uploading again.";

	/**
	 * This limit applies only to the graph tooltip text. Table rows keep the full extracted line.
	 */
	private static final int MAX_LOG_LENGTH = 100; // use 100 for time gap analysis

	/**
	 * PII is the value of the type parameter. PII_VALUE is the key used for the presence flag in
	 * the ALL response.
	 */
	public static final String PII = "PII";
	public static final String PII_VALUE = "pii";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * Method doProcess: Processes HTTP requests for analyzing log files and generating graph and table
	 * data.
	 * 
	 * 1) Extract parameters: Retrieve the log file name, analysis type and timestamp from the HTTP
	 * request parameters. 2) Validate file name: Check if the provided log file name is valid. 3)
	 * Retrieve CyriZo instance: Call the CyriZoOrchestrator to obtain the CyriZo analysis. 4)
	 * Process log analysis: Process the log analysis results based on the analysis type. 4a) Time gap
	 * analysis: If the analysis type is TIME_GAP, generate graph and table data for the time gap
	 * chart. 4b) Error analysis: If the analysis type is ERROR, generate table data for the top
	 * errors. 4c) Repeating logs analysis: If the analysis type is REPEATING, generate graph and table
	 * data for the repeating log patterns. 4d) PII: If the analysis type is PII, generate graph and
	 * table data for the detected PII. 4e) ALL: report which analyses have data. 4f) COMBINED: return
	 * time gap and repetition data together. 5) Generate JSON response: Store the result in the
	 * response object. 6) Write JSON response: Write the response object as JSON to the client.
	 * 
	 * @param: HttpServletRequest request: the HTTP request object
	 * @param: HttpServletResponse response: the HTTP response object
	 * @throws: IOException if any input/output errors occur
	 * @throws: ServletException if any servlet-related errors occur
	 */

	public static void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		Response res = new Response();

		// The content type and encoding are set before getWriter is called, because the writer
		// takes its character encoding at that moment.
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");

		PrintWriter out = response.getWriter();

		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

		long startTime = System.currentTimeMillis();

		try {
			String logFileName = request.getParameter("fileName");
			String analysisType = request.getParameter(TYPE);
			String timestamp = request.getParameter("ts");

			if (logFileName == null || logFileName.isEmpty()) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(FILE_NAME_ERROR);
				return;
			}

			// The timer restarts so the logged time covers only analyzeWithSessionManagement.
			startTime = System.currentTimeMillis();

			// Retrieve CyriZo result from CyriZoOrchestrator
			CyriZo cyriZo = CyriZoOrchestrator.analyzeWithSessionManagement(request, logFileName, null, timestamp);

			s_logger.info("Log Render: App log analysis took (ms): " + (System.currentTimeMillis() - startTime));

			JSONObject analysisResult = new JSONObject();

			// Use correct log analytics based on view type
			LogAnalytics logAnalytics = (cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW)
					? cyriZo.getTableViewLogAnalytics()
					: cyriZo.getTextViewLogAnalytics();

			// This check runs before the switch, so even the PII type, which reads from cyriZo
			// and not logAnalytics, fails with this message when the analytics for the current
			// view are absent.
			if (logAnalytics == null) {
				res.setStatus(Boolean.FALSE);
				res.setMessage("Your session has expired or no log data is available. Please try uploading the log file again.");
				return;
			}

			// Processing log analysis based on the analysis type
			switch (analysisType) {
			case TIME_GAP:
				startTime = System.currentTimeMillis();

				analysisResult = processTimeGapAnalysis(logAnalytics);

				s_logger.info(
						"Log Render: processTimeGapAnalysis analysis took (ms): " + (System.currentTimeMillis() - startTime));

				break;
			case ERROR:
				startTime = System.currentTimeMillis();

				analysisResult = processErrorAnalysis(logAnalytics);

				s_logger.info(
						"Log Render: processErrorAnalysis analysis took (ms): " + (System.currentTimeMillis() - startTime));
				break;

			case REPEATING:
				startTime = System.currentTimeMillis();

				analysisResult = processRepeatingLogs(logAnalytics);

				s_logger.info(
						"Log Render: processRepeatingLogs analysis took (ms): " + (System.currentTimeMillis() - startTime));
				break;

			case PII:
				analysisResult = processPIIData(cyriZo);
				break;
				
			case ALL:
				startTime = System.currentTimeMillis();

				// The ALL type returns only presence flags keyed by TIME_GAP, ERRORS, REPEATITION,
				// PII_VALUE and PATTERNS, and never any chart or table data.
				boolean hasTimeGap = logAnalytics.getTimeGapLog() != null && !logAnalytics.getTimeGapLog().isEmpty();
				boolean hasErrors = logAnalytics.getTopErrorAnalytics() != null
						&& !logAnalytics.getTopErrorAnalytics().isEmpty();
				boolean hasRepetition = logAnalytics.getDuplicatePattern() != null
						&& !logAnalytics.getDuplicatePattern().isEmpty();
				boolean hasPII = isPIIData(cyriZo);
				// patterns is reported as true without checking any data.
				boolean hasPatterns = true;

				analysisResult.put(TIME_GAP, hasTimeGap);
				analysisResult.put(ERRORS, hasErrors);
				analysisResult.put(REPEATITION, hasRepetition);
				analysisResult.put(PII_VALUE, hasPII);
				analysisResult.put(PATTERNS, hasPatterns);

				s_logger.info("Log Render: ALL type analysis took (ms): " + (System.currentTimeMillis() - startTime));
				break;

			case COMBINED:
				startTime = System.currentTimeMillis();

				// The COMBINED result nests the full graphData/tableData objects under the timeGap
				// and repetition keys.
				analysisResult.put(TIME_GAP, processTimeGapAnalysis(logAnalytics));
				analysisResult.put(REPEATITION, processRepeatingLogs(logAnalytics));

				s_logger.info("Log Render: combined chart generation took (ms): " + (System.currentTimeMillis() - startTime));

				break;
			default:
				// Handle invalid analysis type
				throw new IllegalArgumentException("Invalid analysis type.");
			}
			res.setStatus(Boolean.TRUE);
			res.setResults(analysisResult.toString());
		} catch (Exception e) {
			// Only the exception message is logged, and the client always receives the fixed
			// user-facing text.
			s_logger.error("Error processing log file: " + e.getMessage());
			res.setStatus(Boolean.FALSE);
			res.setMessage(ERROR_PROCESSING_LOG_FILE);
		} finally {
			// This runs on every exit from the try, including the early returns for a missing file
			// name or missing analytics and any caught exception, so the client always receives
			// exactly one JSON Response body.
			out.print(gson.toJson(res));
			out.flush();
		}
	}

	private static boolean isPIIData(CyriZo cyriZo) {
		try {
			return PIIScanner.scan(cyriZo) != null && !PIIScanner.scan(cyriZo).isEmpty()
					? true
					: false;
		} catch(Exception ex) {
			s_logger.error("Failed in isPIIData:" + ExceptionUtil.getBriefDetails(ex));
			// Any failure in the scan is logged and treated as "no PII", so the ALL response still
			// succeeds.
			return Boolean.FALSE;
		} 
	}

	/**
	 * 
	 * Processes time gap analysis from log data and constructs corresponding JSON arrays for both
	 * graph data and table data to be included in the response. The time gap analysis data provides
	 * insights into the time gaps between consecutive log lines.
	 * 
	 * @param logAnalytics The LogAnalytics object containing the time gap log lines.
	 * @return JSONObject containing both graph data and table data JSON arrays.
	 */
	private static JSONObject processTimeGapAnalysis(LogAnalytics logAnalytics) {

		// Missing or empty time-gap data yields the same two keys with empty arrays, so the client
		// can read graphData and tableData unconditionally.
		if (logAnalytics.getTimeGapLog() == null || logAnalytics.getTimeGapLog().isEmpty())
			return new JSONObject().put(GRAPH_DATA, new JSONArray()).put(TABLE_DATA, new JSONArray());

		List<TimeGapLogLine> timeGapLogLines = logAnalytics.getTimeGapLog();

		JSONArray graphDataArray = new JSONArray();
		JSONArray tableDataArray = new JSONArray();

		for (TimeGapLogLine logLine : timeGapLogLines) {
			JSONObject graphDataPoint = new JSONObject();

			// Extract full log text without timestamp and log level
			String prevLineFull = LSTimeGapGraphServlet.extractLogText(logLine.getPrevLine());
			String currentLineFull = LSTimeGapGraphServlet.extractLogText(logLine.getCurrentLine());

			// Truncate for graph display only
			String prevLineGraph = truncateLogText(prevLineFull);
			String currentLineGraph = truncateLogText(currentLineFull);			

			// Each line is truncated before it is escaped, so the 100-character limit counts raw
			// characters and no entity such as "&amp;" can be cut in half.
			String tooltipMessage = logLine.getGapTimeInSeconds() + " seconds time gap between two log lines:<br/><br/>" +
					escapeHtml(prevLineGraph) + "<br/><br/>" + escapeHtml(currentLineGraph);

			graphDataPoint.put("label", tooltipMessage);
			graphDataPoint.put("y", logLine.getGapTimeInSeconds());
			graphDataArray.put(graphDataPoint);

			JSONObject tableDataPoint = new JSONObject();
			tableDataPoint.put(GAP_TIME, logLine.getGapTimeInSeconds() + " Seconds");

			// Put full text for table view
			tableDataPoint.put(PREV_LINE, prevLineFull);
			tableDataPoint.put(CURR_LINE, currentLineFull);

			tableDataArray.put(tableDataPoint);
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put(GRAPH_DATA, graphDataArray);
		jsonObject.put(TABLE_DATA, tableDataArray);

		return jsonObject;
	}

	/**
	 * Truncates log text to a maximum length, adding ellipsis if necessary.
	 *
	 * @param logText The log text to be truncated.
	 * @return The truncated log text.
	 */
	private static String truncateLogText(String logText) {
		// logText must be non-null. For example, a 130-character line becomes its first 100
		// characters plus "...", which is 103 characters in total.
		return (logText.length() > MAX_LOG_LENGTH) ? logText.substring(0, MAX_LOG_LENGTH) + "..." : logText;
	}

	/**
	 * Encodes plain text so that it is shown as text inside HTML content.
	 *
	 * @param text The plain text.
	 * @return The HTML-encoded text.
	 */
	private static String escapeHtml(String text) {
		// Null input passes through as null. Each character is examined exactly once, so an
		// existing "&amp;" becomes "&amp;amp;" and is never skipped.
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Processes the top error analysis from log data and constructs a corresponding JSON object
	 * containing the table data. The table data includes information about error counts, log
	 * statements, and whether the error is considered serious.
	 * 
	 * @param logAnalytics The LogAnalytics object containing the top error analysis.
	 * @return JSONObject containing the table data JSON array.
	 */
	private static JSONObject processErrorAnalysis(LogAnalytics logAnalytics) {
	    Map<String, List<ErrorAnalytics>> errorLogMap = logAnalytics.getTopErrorAnalytics();

	    // An empty result still carries the tableData key, holding an empty array.
	    if (errorLogMap == null || errorLogMap.isEmpty())
	        return new JSONObject().put(TABLE_DATA, new JSONArray());

	    JSONArray errorTableDataArray = new JSONArray();

	    int modalIndex = 1;

	    // sort error map to show serious errors first, then by count
	    List<Map.Entry<String, List<ErrorAnalytics>>> sortedErrors = new ArrayList<>(errorLogMap.entrySet());
	    // Entries that have at least one serious ErrorAnalytics sort first. Within each group,
	    // entries sort by summed count, highest first. For example, a serious group of 2 sorts
	    // ahead of a non-serious group of 50.
	    sortedErrors.sort((a, b) -> {
	                // checks if serious errors come first
	                boolean aSerious = a.getValue().stream().anyMatch(ErrorAnalytics::isSerious);
	                boolean bSerious = b.getValue().stream().anyMatch(ErrorAnalytics::isSerious);
	                
	                if (aSerious != bSerious)
	                        return Boolean.compare(bSerious, aSerious);

	                int aCount = a.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum();
	                int bCount = b.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum();
	                return Integer.compare(bCount, aCount);
	            });

	    // Get only the top 100 errors after sorting
	    List<Map.Entry<String, List<ErrorAnalytics>>> topErrors = sortedErrors.subList(0, Math.min(100, sortedErrors.size()));

	    for (Map.Entry<String, List<ErrorAnalytics>> entry : topErrors) {
	    		int totalCount = entry.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum();

	        // Fetch a sample stack trace if available
	        List<String> stackTraceLines = new ArrayList<>();

	        if (!entry.getValue().isEmpty()) {
	                // The sample stack trace comes only from the first ErrorAnalytics in the
	                // group. When it has none, the list stays empty, giving an empty preview and
	                // an empty modal body.
	                ErrorAnalytics errorAnalytics = entry.getValue().get(0);
	                
	                if  (errorAnalytics.getStacktrace() != null && !errorAnalytics.getStacktrace().isEmpty()) {
	                	stackTraceLines = errorAnalytics.getStacktrace();
	                }
	        }

	        // Check if the error is serious based on whether any entry is labeled as serious
	        boolean isSerious = entry.getValue().stream().anyMatch(ErrorAnalytics::isSerious);
	        
	        // Ids start at modal-error-1 and rise by one per rendered entry. They are unique
	        // within one response, and the "More" link's href="#modalId" must match the id of the
	        // modal built below.
	        String modalId = "modal-error-" + modalIndex;
	        modalIndex++;

	        int visibleLines = 7;           
	        // The preview shows the first 7 lines. The "More" link appears only when there are
	        // more than 7. The modal always holds every line. For example, with 12 lines the
	        // preview shows 7 lines plus "More", and the modal shows all 12.
	        String stackTracePreview = buildSevenAdditionalLines(stackTraceLines) +
	        		(stackTraceLines.size() > visibleLines ? "<div class=\"flex flex-jc-fe\"><a class=\"btn-corner hyperlink hyperlink-color-secondary "
	        				+ "font-bold font-underline circle-top\" href=\"#" + modalId + "\" rel=\"modal:open\">More</a></div>" : "");
	        
	        StringBuilder modalHTML = buildSilderModalHTML(stackTraceLines, modalId);

	        String logStatementWithModal = stackTracePreview + modalHTML.toString();

	        // Create a new JSON object for this error entry
	        JSONObject tableDataPoint = new JSONObject()
	                .put(COUNT, totalCount)
	                .put(LOG_STATEMENT, logStatementWithModal)
	                .put(SERIOUS, isSerious);

	        // Add the table data point to the JSON array
	        errorTableDataArray.put(tableDataPoint);
	    }

	    return new JSONObject().put(TABLE_DATA, errorTableDataArray);
	}

	/**
	 * Builds up to seven additional lines from the given list of strings and appends them to a string.
	 * 
	 * @param additionalLines The list of strings to process
	 * @return The built string
	 */
	public static String buildSevenAdditionalLines(List<String> additionalLines) {
		StringBuilder builder = new StringBuilder();
		
		try {
			// Append up to seven lines as paragraphs
			additionalLines.stream().limit(7).forEach(line -> builder.append("<p>").append(escapeHtml(line)).append("</p>"));
		} catch(Exception ex) {
			s_logger.error("Failed to build 7 additional lines: " + ExceptionUtil.getDetails(ex));
		} 
		
		return builder.toString();
	}

	/**
	 * Builds a side modal HTML content for displaying error details and stack trace.
	 * 
	 * @param stackTraceLines A list of strings representing the error stack trace.
	 * @param modalId         A unique identifier for the modal.
	 * @return A StringBuilder containing the HTML content of the modal.
	 */
	public static StringBuilder buildSilderModalHTML(List<String> stackTraceLines, String modalId) {
		StringBuilder builder = new StringBuilder();
		
		// On a failure this returns whatever markup was appended before it, and the error is only
		// logged.
		try {
			builder.append("<div id=\"").append(modalId).append("\" class=\"modal modal-side modal-report\">\n");

			builder.append("<header class=\"modal-header\">\n")
			.append("<h2 class=\"modal-heading\">Error Details</h2>\n").append("</header>\n");

			builder.append("<div class=\"modal-content\">\n").append("<div class=\"modal-inner-content\">\n")
			.append("<div class=\"grid grid-12 gap-row-32 gap-col-24\">\n").append("<div class=\"grid-d-12\">")
			.append("<div class=\"flex flex-d-col gap-8\">")
			.append("<h6 class=\"report-sub-heading\">Stack Trace</h6>").append("<div class=\"report-text\">");

			// Append all stack trace lines to the builder
			for (String line : stackTraceLines) {
				builder.append(escapeHtml(line)).append("\n");
			}

			// Close HTML tags
			builder.append("</div>").append("</div></div>").append("</div>\n").append("</div></div></div>");
		} catch(Exception ex) {
			s_logger.error("Failed to build error modal: " + ExceptionUtil.getDetails(ex));
		} 

		return builder;
	}

	/**
	 * Processes repeating logs analysis by sorting the log data based on the number of occurrences in
	 * descending order and constructs corresponding JSON arrays for both graph data and table data to
	 * be included in the response. The repeating logs analysis data provides insights into the
	 * patterns of repeated log entries.
	 * 
	 * @param logAnalytics The LogAnalytics object containing the repeating logs and their occurrences.
	 * @return JSONObject containing both graph data and table data JSON arrays.
	 */
	private static JSONObject processRepeatingLogs(LogAnalytics logAnalytics) {

		if (logAnalytics.getDuplicatePattern() == null || logAnalytics.getDuplicatePattern().isEmpty())
			return new JSONObject().put(GRAPH_DATA, new JSONArray()).put(TABLE_DATA, new JSONArray());

		Map<String, Integer> repeatingLogs = logAnalytics.getDuplicatePattern();

		// Sort the repeatingLogs map based on the number of occurrences in descending order
		List<Map.Entry<String, Integer>> sortedLogs = new ArrayList<>(repeatingLogs.entrySet());
		// List.sort is stable, so patterns with equal counts keep the map's iteration order.
		sortedLogs.sort(Map.Entry.comparingByValue(Comparator.reverseOrder()));

		JSONArray graphDataArray = new JSONArray();
		JSONArray tableDataArray = new JSONArray();

		// Only the top 20 entries go to the graph
		int maxLogsToShow = Math.min(sortedLogs.size(), 20);

		for (int i = 0; i < sortedLogs.size(); i++) {
			Map.Entry<String, Integer> entry = sortedLogs.get(i);
			String fullLog = entry.getKey();
			int occurrence = entry.getValue();

			// Extract the first line of the log for use as the label in the graph
			String firstLine = fullLog.split("\n")[0];
			String shortLabel = (firstLine.length() > 50) ? firstLine.substring(0, 50) + "..." : firstLine;// for graph

			if (i < maxLogsToShow)
				graphDataArray.put(new JSONObject().put("label", shortLabel).put("y", occurrence));

			tableDataArray.put(new JSONObject().put(COUNT, occurrence).put(LOG_STATEMENT, fullLog)); // for table
		}

		return new JSONObject().put(GRAPH_DATA, graphDataArray).put(TABLE_DATA, tableDataArray);
	}

	/**
	 * Method processPIIData: Processes Personally Identifiable Information (PII) data and constructs
	 * corresponding JSON arrays for both graph data and table data to be included in the response. The
	 * PII data analysis provides insights into the PII values found in the log data.
	 * 
	 * 1) Retrieve PII analytics: Call PIIScanner.scan to retrieve the PII analytics map. 2) Check for
	 * data availability: If the PII analytics map is empty or null, return empty JSON arrays for both
	 * graph data and table data. 3) Sort PII map: Sort the PII analytics map in descending order based
	 * on the number of occurrences. 4) Process PII map: For each entry in the sorted PII analytics
	 * map: a. Set the graph data label and value (only for the top 20 entries). b. Set the table data
	 * count and the PII string with its tags in bold. 5) Generate JSON response: Create JSON arrays for
	 * both graph data and table data and populate them with the processed data points. 6) Return JSON
	 * objects: Return a combined JSON object containing both graph data and table data JSON arrays.
	 * 
	 * @param: CyriZo cyriZo: the CyriZo object to get PII data from
	 * @return: JSONObject: the JSON object containing both graph data and table data JSON arrays
	 */
	public static JSONObject processPIIData(CyriZo cyriZo) {
		// 1. Retrieve PII analytics from PIIScanner
		Map<String, Integer> piiData = PIIScanner.scan(cyriZo);

		// 2. Check for data availability
		if (piiData == null || piiData.isEmpty())
			return new JSONObject().put(GRAPH_DATA, new JSONArray()).put(TABLE_DATA, new JSONArray());

		// 3. Sort the piiData map in descending order based on occurrences
		List<Map.Entry<String, Integer>> sortedPiiData = new ArrayList<>(piiData.entrySet());
		sortedPiiData.sort(Map.Entry.comparingByValue(Comparator.reverseOrder()));

		// 4. Initialize JSON arrays for graph data and table data
		JSONArray graphDataArray = new JSONArray();
		JSONArray tableDataArray = new JSONArray();

		// This uses the same top-20 limit as the repeating logs: graph points for the 20 most
		// frequent values, table rows for all of them.
		int maxLogsToShow = Math.min(sortedPiiData.size(), 20);

		// 5. Process sorted PII data
		for (int i = 0; i < sortedPiiData.size(); i++) {
			Map.Entry<String, Integer> entry = sortedPiiData.get(i);
			String piiString = entry.getKey();
			int occurrence = entry.getValue();

			String shortLabel = (piiString.length() > 50) ? piiString.substring(0, 50) + "..." : piiString;
			// The table text is escaped, while the graph label above uses the raw PII string.
			String highlighted = escapeHtml(piiString);

			// Bold for all PII tags
			for (PIIDetective type : PIIDetective.values()) {
				String token = "{" + type.name() + "}";
				// Bolding runs after escaping so the inserted <b> tags stay live markup. Enum
				// constant names contain none of the five escaped characters, so each "{NAME}"
				// token survives escaping unchanged and can still be matched here.
				highlighted = highlighted.replace(token, "<b>" + token + "</b>");
			}

			if (i < maxLogsToShow)
				graphDataArray.put(new JSONObject().put("label", shortLabel).put("y", occurrence)); // for graph
			tableDataArray.put(new JSONObject().put(COUNT, occurrence).put(LOG_STATEMENT, highlighted)); // for table
		}

		// 6. Create and return combined JSON object
		return new JSONObject().put(GRAPH_DATA, graphDataArray).put(TABLE_DATA, tableDataArray);
	}
}
