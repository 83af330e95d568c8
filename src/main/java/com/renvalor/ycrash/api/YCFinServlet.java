/*
 * Handles a finished RCA upload: checks the caller is authorized, analyzes the incident's
 * application logs, and decides whether an M3-raised incident still shows its problem. If the
 * problem is gone, the incident is marked hidden and discarded. Otherwise the code records report
 * data and file counts, starts a background FinThread to pack dumps and send notifications,
 * returns a JSON object of report URLs, and creates a ticket when a connector is configured. The
 * methods share no instance state: each one recomputes the RCA storage directory from the request,
 * and the notes and metadata files in it link the steps.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.common.entity.OSType;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.cache.CacheYcAppLogMyPattern;
import com.renvalor.framework.connector.ticket.JiraTicketConnector;
import com.renvalor.framework.connector.ticket.Ticket;
import com.renvalor.framework.connector.ticket.TicketConnector;
import com.renvalor.framework.connector.ticket.TicketConnectorFactory;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.GsonSerializationDeserialization;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.dao.YCIncidentsDAO;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.dao.m3.M3ActionsDAO;
import com.renvalor.ycrash.dao.m3.M3DataDAOFactory;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCIncidentInfo;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.discard.DiscardSettings;
import com.renvalor.ycrash.entity.m3.M3ActionReasons;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.notification.NotificationEntity;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.orchestrator.DiscardEngine;
import com.renvalor.ycrash.orchestrator.DumpMan;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.orchestrator.notification.NotificationEngine;
import com.renvalor.ycrash.parser.MetaDataParser;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.YcAppLogMyPatternDAOServlet;
import com.renvalor.ycrash.ui.YcAppLogMyPatternServlet;
import com.renvalor.ycrash.util.IncidentTracker;
import com.renvalor.ycrash.util.NotesUtil;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.entity.ErrorAnalytics;
import io.cyrizo.entity.ErrorCount;
import io.cyrizo.entity.FileError;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoAPIResponse;
import io.cyrizo.entity.MyPattern;
import io.cyrizo.entity.RepeatingStatement;
import io.cyrizo.entity.TimeGapFile;
import io.cyrizo.entity.TimeGapLogLine;
import io.cyrizo.entity.YCAppLogMyPattern;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * This servlet will receive RCA Fin Packet
 */
public class YCFinServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(YCFinServlet.class);
	private static final String PREFIX_TEXT =  "Not Authorized to access the API. Sorry! To see this feature you need to buy a yCrash License";
	/**
	 * Name of the file that holds the JSON log-analysis result, appended to the RCA storage
	 * directory by analzeAppLogs.
	 */
	public static final String APPLOG_RESPONSE_JSON = "ls-api-response.json";
	/**
	 * Request attribute key under which FinThread stores how many notifications it produced; 0
	 * when processing returned null.
	 */
	public static final String NOTIFICATION_COUNT = "notificationCount";
	public static final String NEW_LINE = "\n";

	/**
	 * JSON keys written by buildFinResponse; createTicket reads the dashboard key back from that
	 * JSON.
	 */
	public static final String DASHBOARD_REPORT_URL = "dashboardReportURL";
	public static final String GC_METRICS_URL = "gcMetricsURL";
	public static final String THREAD_METRICS_URL = "threadMetricsURL";
	public static final String HD_METRICS_URL = "heapMetricsURL";
	public static final String RCA_REPORT_URL = "RCAReportURL";
	public static final String UPLOAD_APP = "uApp";

    /**
     * Path prefix for reader URLs; it ends in "?" so buildJSONURL can add its "&dt=" and
     * "&apiKey=" pairs as query parameters.
     */
    public static final String YC_READER = "yc-reader?";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// GET and POST share one handler, so the packet may be sent either way.
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest parentRequest, HttpServletResponse response) throws IOException, ServletException {

		try {
			s_logger.info("Received RCA Fin packet");

			// The license flag picks which denial message isAuthorized sends back when the caller
			// is refused.
			String errorMessage = LCFilter.isyCrashLicense() ? "Not Authorized to access the API"
					: "Not Authorized to access the API. Sorry! To use this feature you need to purchase yCrash license.";

			AuthData authData = BaseAPIServlet.isAuthorized(parentRequest, response, AcceptType.JSON, "FIN", errorMessage);
			// A refused caller gets its response from isAuthorized, so nothing more is written
			// here.
			if (! authData.isAuthorized()) {
				return;
			}
			// Later steps all work on a child copy of the request, so that parameters such as ts
			// can be rewritten without touching the parent.
			MockHttpServletRequest request = YCReceiverServlet.buildChildRequest(parentRequest);

			// When a timezoneId is sent, the child's ts is replaced by the value normalized from
			// the parent's ts and timezoneId; without it, ts stays as sent. Storage paths depend
			// on ts, so this must happen before any directory is computed.
			if (StringUtil.isValid(parentRequest.getParameter("timezoneId"))) {
				String UTCTimestamp = TimeNormalizer.normalizeTimestamp(parentRequest.getParameter("ts"),
						parentRequest.getParameter("timezoneId"));
				request.setParameter("ts", UTCTimestamp);
			}
			StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
			StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
			MetaData metaData = storeMan.readMetaData(storageDir.toString());
			Notes notes = storeMan.readNotes(storageDir.toString());
			List<FileError> fileError = new ArrayList<>();
			// analzeAppLogs fills fileError as an output list. insertIncidentInfoIntoDB then
			// stores its error texts, so log analysis must run first.
			analzeAppLogs(request, fileError, notes);

			boolean m3DetectedProblemStillExists = m3DetectedProblemStillExists(request, fileError, metaData, notes, storeMan);
			// The incident row is inserted in both outcomes, hidden exactly when the M3 problem no
			// longer exists.
			insertIncidentInfoIntoDB(request, !m3DetectedProblemStillExists, fileError);

			/**
			 * Validating whether M3 detected problem is still exists or not
			 * If it is not exists then we will discard that incident
			 */
			if (!m3DetectedProblemStillExists) {
				// Discard path: a hideIncident flag goes to notes, the M3 action is marked
				// discarded for this ts, device, ou and app, and a plain text message is returned
				// instead of JSON.
				writeShowIncidentFlagToNotes(request);
				M3ActionsDAO m3ActionsInstance = M3DataDAOFactory.getM3ActionsInstance();
				m3ActionsInstance.updateM3DetectedIncidentIsDiscarded(request.getParameter("ts"),
						request.getParameter("de"), request.getParameter("ou"), metaData.getAppName());
				HttpResponseUtil.writeResponse(response, "Incident is discarded since M3 detected problem no longer exists!");
			} else {
				YCReceiverServlet.insertYcReportData(request);
				// File counts are written to notes before FinThread starts, so they are in place
				// before dumps are packed.
				writeICAndACToNotes(request);

				// Packing and notifications run on a separate thread that nobody waits for. The
				// response below may therefore be sent before they finish, and the notification
				// count is not part of it.
				Thread thread = new Thread(new FinThread(request));
				thread.start();

				String finResponse = buildFinResponse(request);
				s_logger.info("ycFin Response: " + finResponse);

				createTicket(request);

				HttpResponseUtil.writeResponse(response, finResponse);
			}
		} catch(Exception e) {
			// Any failure in the flow ends in one generic text reply; the details go only to the
			// log.
			s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
			HttpResponseUtil.writeResponse(response, "Failed to generate finResponse!");
		}
	}

	/**
	 * Inserts one incident row per RCA directory, using the directory path as the key. A second
	 * packet for the same directory finds the existing row and returns without inserting. Failures
	 * are logged and swallowed, so the caller always carries on.
	 */
	public void insertIncidentInfoIntoDB(HttpServletRequest request, boolean hideIncident, List<FileError> fileError) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dir = storeMan.computeStorageDir(request, Workflow.RCA).toString();

			YCIncidentsDAO dao = YCIncidentsDAOFactory.getYCIncidentsDAO();
			YCIncidentInfo ycInfo = dao.selectIncidentByFilepath(dir);
			if (ycInfo != null) {
				s_logger.info("FinServlet: Data already exists in yc_incidents_info - " + dir);
				return;
			}

			String ou = YCReceiverServlet.computeOU(request);
			// Falls back to the raw ou parameter when computeOU yields nothing valid.
			if (!StringUtil.isValid(ou)) {
				ou = request.getParameter("ou");
			}
			MetaData metaData = storeMan.readMetaData(dir);
			Notes notes = storeMan.readNotes(dir);
			WhereWhenWho www = storeMan.generateWWW(dir, false);
			// The year-month value is built from the yy and mm parts of the storage path; text
			// that is not a number throws and is caught below.
			String ym = new YearMonth(Integer.parseInt(www.yy), Integer.parseInt(www.mm)).toString();
			String timestamp = request.getParameter("ts");
			YCIncidentInfo incidentInfo = new YCIncidentInfo(ou, ym, timestamp, metaData.getAppName(), metaData.getHostName(), notes.getTags(),
					hideIncident, dir, getAllErrors(fileError), getCreateAt(timestamp), metaData.getTimeZone(), notes.isAppError());
			dao.insertIncidentInfo(incidentInfo);

			s_logger.info("Inserted into yc_incidents_info table");
		} catch (Exception e) {
			s_logger.error("Failed to insert incident info: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Turns a ts value of the form yyyy-MM-ddTHH-mm-ss into a LocalDateTime. Dashes are turned
	 * into colons only after the first "T", so the date keeps its dashes, and a value with no "T"
	 * throws on times[1]. Text after a second "T" is dropped. Returns null for an invalid string.
	 */
	public static LocalDateTime getCreateAt(String timeStamp) {
		if (StringUtil.isValid(timeStamp)) {
			String[] times = timeStamp.split("T");
			return LocalDateTime.parse(times[0] + "T" + times[1].replace("-", ":"));
		}
		return null;
	}

	/**
	 * Joins every error text of every file with a comma after each one. Errors "A" and "B" give
	 * "A,B,", and a null list gives an empty string.
	 */
	private String getAllErrors(List<FileError> fileErrors) {
		StringBuilder builder = new StringBuilder();
		if (fileErrors == null) {
			return builder.toString();
		}
		for (FileError fileError : fileErrors) {
			List<ErrorCount> errorCounts = fileError.getErrorCount();
			for (ErrorCount error : errorCounts) {
				builder.append(error.getError()).append(",");
			}
		}
		return builder.toString();
	}
	/**
	 * Returns true (keep the incident) when there are no tags, when the tags contain "first
	 * incident", or when they are not M3 tags, or are M3 log-error# tags. For other M3 incidents
	 * it returns true only if some tag still holds, and false otherwise. Any exception also gives
	 * false, which makes doProcess discard the incident.
	 */
	public boolean m3DetectedProblemStillExists(HttpServletRequest request, List<FileError> fileError,
												MetaData metaData, Notes notes, StoreMan storeMan) {
		try {
			/**
			 * If this is the first incident and created manually by the user, then there is no tag available
			 */
			String tags = notes != null ? notes.getTags() : null;
			if (!StringUtil.isValid(tags) || tags.contains("first incident")) {
				return Boolean.TRUE;
			}

			/**
			 * If incident is created by M3 and also it is not log problem, then we will check all problems in the incident
			 * If M3 detected problem exists then returning TRUE
			 */
			if (tags.contains("m3") && !tags.contains("log-error#")) {
				String[] allTags = notes.getTags().split(",");
				List<String> gcProblemTags   = StringUtil.isValid(notes.getGcProblemReasons()) ?
						Arrays.asList(notes.getGcProblemReasons().split(",")) : new ArrayList<>();
				List<String> tdProblemTags   = StringUtil.isValid(notes.getTdProblemReasons()) ?
						Arrays.asList(notes.getTdProblemReasons().split(",")) : new ArrayList<>();
				// A missing CPU value counts as 0, so the CPU rule cannot match.
				Float cpu = notes.getCPU() != null ? notes.getCPU().floatValue() : 0.0F;
				// Both thresholds are looked up per app name, with an empty name when metadata is
				// absent.
				float cpuThreshold = Threshold.APP_CPU_PERCENTAGE.value((metaData != null ? metaData.getAppName() : ""), request);
				float memThreshold = Threshold.APP_MEMORY_PERCENTAGE.value((metaData != null ? metaData.getAppName() : ""), request);

				for (String tag : allTags) {
					// A tag holds if it appears in the GC or thread-dump problem reasons recorded
					// in notes.
					if (gcProblemTags.contains(tag) || tdProblemTags.contains(tag)) {
						return Boolean.TRUE;
					}
					// CPU is divided by core count. For example, 320 over 4 cores gives 80, which
					// meets a threshold of 75, but only a tag equal to the CPU reason can match
					// this way.
					if ((cpu / metaData.getCpuCount()) >= cpuThreshold &&
							tag.equals(M3ActionReasons.CPU_UTILIZATION.getReason())) {
						return Boolean.TRUE;
					}
					// The memory rule is skipped on Windows, so a memory tag alone never keeps a
					// Windows incident.
					if (!notes.getOSType().equals(OSType.WINDOWS)) {
						Float mem = notes.getMemory() != null ? notes.getMemory().floatValue() : 0.0F;
						if (mem >= memThreshold && tag.equals(M3ActionReasons.MEMORY_UTILIZATION.getReason())) {
							return Boolean.TRUE;
						}
					}
				}
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to check m3 detected problem still exists: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Denoting problem tags from both of ftReport and threaddumpReport
	 *
	 * @param ftResponse
	 * @param hideRules
	 * @param appName
	 */
	public static Set<String> getTDProblemTags(FastThreadJSONResponse ftResponse, DiscardSettings hideRules, String appName) {
		// Collects, with no duplicates, the tags of problems that have a non-blank tag and that
		// DiscardEngine allows to be shown for this app, first from the top-level problem list and
		// then from each thread dump report. If an exception is thrown, the tags gathered up to
		// that point are returned.
		Set<String> tags = new HashSet<>();
		try {
			if (ftResponse.getProblem() != null) {
				ftResponse.getProblem().stream()
						.filter(problem ->
								StringUtil.isValid(problem.getTag()) &&
										DiscardEngine.canDisplayError(problem.getDescription(), hideRules, appName, new HashSet<>(),
												ReportBuilder.getSeverity(problem), new HashMap<>())
						)
						.forEach(problem -> tags.add(problem.getTag()));
			}

			for (ThreadDumpReport tdReport : ftResponse.getThreadDumpReport()) {
				if (tdReport.getProblem() != null) {
					for (Problem problem : tdReport.getProblem()) {
						if (StringUtil.isValid(problem.getTag()) &&
										DiscardEngine.canDisplayError(problem.getDescription(), hideRules, appName, new HashSet<>(),
												ReportBuilder.getSeverity(problem), new HashMap<>())) {
							tags.add(problem.getTag());
						}
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to getTDProblemTags: " + ExceptionUtil.getDetails(e));
		}
		return tags;
	}

	/**
	 * Appends the line hideIncident=true to the RCA notes file. The rest of the notes is kept.
	 */
	public static void writeShowIncidentFlagToNotes(HttpServletRequest request) {
		StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
		StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
		storeMan.createOrAppend(storageDir + YCrashDataType.NOTES.fileName(), Arrays.asList("hideIncident=true"));
	}

	/**
	 * Analyzes every file under the incident's logs directory. It fills the caller's fileError
	 * list and writes both an error count to notes and a JSON result to the RCA directory.
	 * Exceptions are logged and swallowed, which leaves fileError possibly partial.
	 */
	public void analzeAppLogs(HttpServletRequest request, List<FileError> fileError, Notes notes) {
		try {
			StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
			List<String> applogFiles = new ArrayList<>();
			StringBuilder rcaStorageDir = storeMan.computeStorageDir(request, Workflow.RCA);
			// Incidents tagged "log-error#" read their logs from the M3 workflow directory, using
			// a child request whose timestamp comes from the tag. rcaStorageDir is computed before
			// the request is replaced, so the notes and the JSON result still go to the RCA
			// directory.
			boolean isM3Incident = notes != null && notes.getTags() != null && notes.getTags().contains("log-error#");
			if (isM3Incident) {
				String timezoneId = request.getParameter("timezoneId");
				request = BundleUploadServlet.buildChildRequest(null, request.getParameter("de"),
						ReportURL.getTimeStampFromTag(notes.getTags()),
						timezoneId, BaseAPIServlet.getAPIKey(request), YCrashDataType.APP_LOG, request);
			}
			// For log-error# incidents this uses the replaced request and the M3 workflow;
			// otherwise it uses the RCA directory. Either way, the "logs" folder under it is read.
			String storageDir = storeMan.computeStorageDir(request, (isM3Incident ? Workflow.M3 : Workflow.RCA)).append("logs").append(storeMan.separator()).toString();
			storeMan.getStorageHandler().listFilesRecursively(storageDir, applogFiles);
			AtomicInteger count = new AtomicInteger(0);
			CyriZoAPIResponse response = new CyriZoAPIResponse();
			List<RepeatingStatement> repeatingStatements = new ArrayList<>();
			List<TimeGapFile> timeGapFiles = new ArrayList<>();
			List<MyPattern> myPatterns = new ArrayList<>();
			int orgId = YcAppLogMyPatternDAOServlet.getOrgId(request);
			List<YCAppLogMyPattern> allPatternRecords = CacheYcAppLogMyPattern.getAppLogMyPatterns(orgId);
			// anyMatch works as a loop that stops early. It stops once five files have produced
			// top-error entries, so later files are not analyzed at all.
			applogFiles.stream().anyMatch(filePath -> {
				List<String> lines = storeMan.read(filePath);
				CyriZo cyriZo = CyriZoOrchestrator.analyze(lines);
				CyriZoOrchestrator.postAnalysis(cyriZo);
				Map<String, List<ErrorAnalytics>> topErrors = CyriZoOrchestrator.isTableDataAvailable(cyriZo) ?
						cyriZo.getTableViewLogAnalytics().getTopErrorAnalytics() :
						cyriZo.getTextViewLogAnalytics().getTopErrorAnalytics();
				// If exceptionSummary errors exists then get top five errors of the same and add the same in Error analsis
				if (topErrors != null && !topErrors.isEmpty()) {
					// Error groups that have any serious entry sort first, because noneMatch gives
					// false for them and false orders before true. Ties are broken by larger total
					// count first, through the negated sum. A serious group of 3 therefore ranks
					// above a non-serious group of 10. At most five are kept.
					List<ErrorCount> errorCount = topErrors.entrySet().stream()
							.sorted(Comparator.comparing((Map.Entry<String, List<ErrorAnalytics>> e) -> e.getValue().stream().noneMatch(ErrorAnalytics::isSerious))
									.thenComparing(e -> -e.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum()))
							.limit(5)
							.map(e -> {
								String errorMessage = e.getKey();
								List<ErrorAnalytics> analyticsList = e.getValue();
								int totalCount = analyticsList.stream().mapToInt(ErrorAnalytics::getCount).sum();
								boolean isSerious = analyticsList.stream().anyMatch(ErrorAnalytics::isSerious);
								return new ErrorCount(errorMessage, totalCount, isSerious);
							})
							.collect(Collectors.toList());

					if (!errorCount.isEmpty()) {
						fileError.add(new FileError(ReportURL.getAppLogFilename(storeMan, filePath), errorCount));
						// Only files that produce error entries count toward the five-file stop.
						count.incrementAndGet();
					}
				}

				// If duplicate patterns exist then find top time repeating statement & add the same in Repeated Statement section
				Map<String, Integer> logDuplicatePatterns = CyriZoOrchestrator.isTableDataAvailable(cyriZo) ?
						cyriZo.getTableViewLogAnalytics().getDuplicatePattern() :
						cyriZo.getTextViewLogAnalytics().getDuplicatePattern();
				if (logDuplicatePatterns != null && !logDuplicatePatterns.isEmpty()) {
					// Only the single most repeated statement of each file is kept.
					Map.Entry<String, Integer> topEntry = logDuplicatePatterns.entrySet()
							.stream()
							.max(Map.Entry.comparingByValue())
							.orElse(null);

					if (topEntry != null) {
						List<ErrorCount> errorCounts = Collections.singletonList(new ErrorCount(topEntry.getKey(), topEntry.getValue(), false));
						repeatingStatements.add(new RepeatingStatement(ReportURL.getAppLogFilename(storeMan, filePath), errorCounts));
					}
				}

				// If time gap files exist in app log then find top time gap amongst them & add the same in Time Gap section
				List<TimeGapLogLine> detectedTimeGaps = cyriZo.getTableViewLogAnalytics().getTimeGapLog();
				if (detectedTimeGaps != null && !detectedTimeGaps.isEmpty()) {
					// Only the file's largest time gap, measured in seconds, is kept.
					TimeGapLogLine topGap = detectedTimeGaps.stream()
							.max(Comparator.comparingLong(TimeGapLogLine::getGapTimeInSeconds))
							.orElse(null);

					if (topGap != null) {
						timeGapFiles.add(new TimeGapFile(ReportURL.getAppLogFilename(storeMan, filePath), Collections.singletonList(topGap)));
					}
				}

				// If my Pattern exists in app log then find the same & add to the CyriZoAPIResponse
				if(allPatternRecords != null) {
					Map<String, Integer> cyriZoRecords = YcAppLogMyPatternServlet.cyriZoRecords(cyriZo, allPatternRecords);
					if (cyriZoRecords != null && !cyriZoRecords.isEmpty()) {
						myPatterns.add(new MyPattern(ReportURL.getAppLogFilename(storeMan, filePath), cyriZoRecords));
					}
				}
				// Returning true here ends anyMatch after the fifth file with errors.
				if(count.get() == 5) {
					return Boolean.TRUE;
				} else {
					return Boolean.FALSE;
				}
			});
			response.setFileErrors(fileError);
			if (!repeatingStatements.isEmpty()) {
				response.setRepeatingStatements(repeatingStatements);
			}
			if (!timeGapFiles.isEmpty()) {
				response.setTimeGapFiles(timeGapFiles);
			}
			if(myPatterns != null && myPatterns.size() > 0){
				response.setMyPatterns(myPatterns);
			}

			// The APPLOG_RESPONSE_JSON append below mutates rcaStorageDir, so the notes count must
			// be written first, while the builder still holds the bare directory.
			NotesUtil.writeErrorCountToNotes(storeMan, NotesParser.ErrorType.APPLOG_ERROR, response.getFileErrors().size(), rcaStorageDir);

			Gson gson = GsonSerializationDeserialization.createGsonWithLocalDateTimeSupport();
			// Write the analysis result to disk in CyriZo JSON format
			storeMan.createOrAppend(rcaStorageDir.append(APPLOG_RESPONSE_JSON).toString(), Arrays.asList(gson.toJson(response)));
		} catch (Exception e) {
			s_logger.error("Failed to analyze applogs: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Builds per-incident file counts on top of the tracker's stored totals. Four of them go to
	 * notes as name=value lines, and the team counters are saved through setIC. Exceptions are
	 * logged and swallowed.
	 */
	private void writeICAndACToNotes(HttpServletRequest request) {
		try {
			StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
			StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
			List<String> files = new ArrayList<>();
			List<String> notes = new ArrayList<>();
			storeMan.getStorageHandler().listFilesRecursively(storageDir.toString(), files);
			IncidentTracker incidentTrackerForAllTeams = IncidentTracker.getTeamsIC(request, null);
			IncidentTracker incidentTracker = IncidentTracker.getIC(request, null);
			int allTeamsIC = incidentTrackerForAllTeams.getIC();
			int IC = incidentTracker.getIC();
			int DC = incidentTracker.getDC();
			int JC = incidentTracker.getJC();
			int GC = incidentTracker.getGC();
			int TD = incidentTracker.getTD();
			int HD = incidentTracker.getHD();
			int AL = incidentTracker.getAL();
			int AC = 0;
			int hd = 0, al = 0;
			boolean isHDSubExists = false;
			// The else-if chain gives each file at most one category, in this order. A GC file
			// inside the logs folder counts as GC, not as a log.
			for (String file : files) {
				if (file.contains(YCrashDataType.GC.fileName())) {
					IC++;
					JC++;
					GC++;
					allTeamsIC++;
				} else if (file.contains(YCrashDataType.THREAD_DUMP.fileName())) {
					IC++;
					JC++;
					TD++;
					allTeamsIC++;
				} else if (hd == 0 && file.contains(storeMan.separator() + "hd" + storeMan.separator())) {
					IC++;
					JC++;
					hd++;
					HD++;
					allTeamsIC++;
				} else if (al == 0 && file.split("/|\\\\")[file.split("/|\\\\").length - 2].equals("logs")) {
					al++;
					AL++;
					IC++;
					JC++;
					allTeamsIC++;
				} else if (file.contains(YCrashDataType.HDSUB.fileName())) {
					isHDSubExists = true;
				} else if (YCrashDataType.isDeviceLogs(file)) {
					DC++;
				} else if (file.contains(YCrashDataType.META_DATA.fileName()) &&
						storeMan.read(file).toString().contains(MetaDataParser.LineType.JAVA_VERSION.getText())) {
					// AC is set from the device count only when a metadata file contains the Java
					// version line; otherwise it stays 0.
					AC = YCReceiverServlet.getDevicesCount(request);
				}
			}

			// A heap-dump sub file counts as one heap dump only when no hd-folder file was seen.
			// It does not raise allTeamsIC.
			if (hd == 0 && isHDSubExists) {
				IC++;
				HD++;
				JC++;
			}

			// The notes IC line takes the all-teams count, while setIC below stores the per-team
			// IC.
			notes.add(NotesParser.ErrorType.IC.getError() + "=" + allTeamsIC++);
			notes.add(NotesParser.ErrorType.JC.getError() + "=" + JC);
			notes.add(NotesParser.ErrorType.DC.getError() + "=" + DC);
			notes.add(NotesParser.ErrorType.AC.getError() + "=" + AC);

			IncidentTracker.setIC(IC, DC, JC, GC, TD, HD, AL, request);
			storeMan.createOrAppend(storageDir + YCrashDataType.NOTES.fileName(), notes);
		} catch (Exception e) {
			s_logger.error("Failed to writeICToNotes(): " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Builds the JSON reply with the dashboard, GC and thread-dump URLs. The heap URL is added
	 * only when the heap report link is not the no-data page. The cloud prefix is applied, and the
	 * API key is embedded in each reader URL.
	 */
	protected static String buildFinResponse(HttpServletRequest request) {
		StoreMan storeMan = StoreMan.getInstance(request);
		StringBuilder storageDirPath = storeMan.computeStorageDir(request, Workflow.RCA);
		WhereWhenWho www = storeMan.generateWWW(storageDirPath.toString(), false);

		String urlPrefix = ShareURLUtil.urlPrefix(request);
		String apiKey = BaseAPIServlet.getAPIKey(request);
		urlPrefix = CloudUtil.getCloudReportPrefix(urlPrefix);

		// The dashboard URL carries no API key, unlike the reader URLs.
		String ycReportURL = new StringBuilder(urlPrefix).append("/").append(StoreMan.computeCrashReportURL(www)).toString();
		String gcURL = buildJSONURL(urlPrefix, www, YCrashDataType.GC, apiKey);
		String ftURL = buildJSONURL(urlPrefix, www, YCrashDataType.THREAD_DUMP, apiKey);

		JSONObject finResponse = new JSONObject();
		finResponse.put(DASHBOARD_REPORT_URL, ycReportURL);
		finResponse.put(GC_METRICS_URL, gcURL);
		finResponse.put(THREAD_METRICS_URL, ftURL);

		if (! ReportURL.heapDump.get(null, request).contains("yc-report-no-data.jsp?dumpType=hd")) {
			finResponse.put(HD_METRICS_URL, buildJSONURL(urlPrefix, www, YCrashDataType.HEAP_DUMP, apiKey));
		}
		return finResponse.toString();
	}

	/**
	 * Same dashboard URL as in buildFinResponse, but built with the plain share prefix and without
	 * the cloud prefix.
	 */
	public static String buildRCAURL(HttpServletRequest request) {
		StoreMan storeMan = StoreMan.getInstance(request);
		StringBuilder storageDirPath = storeMan.computeStorageDir(request, Workflow.RCA);
		WhereWhenWho www = storeMan.generateWWW(storageDirPath.toString(), false);

		String urlPrefix = ShareURLUtil.urlPrefix(request);
		request.getParameter("apiKey");
		return new StringBuilder(urlPrefix).append("/").append(StoreMan.computeCrashReportURL(www)).toString();
	}

	/**
	 * Produces urlPrefix/ followed by computeYCurl's path with the reader prefix, then &dt=<data
	 * type text>&apiKey=<key>.
	 */
	private static String buildJSONURL(String urlPrefix, WhereWhenWho www, YCrashDataType dataType, String apiKey) {
		return new StringBuilder().append(urlPrefix).append("/")
				.append(StoreMan.computeYCurl(YC_READER, www)).append("&dt=").append(dataType.getText())
				.append("&").append("apiKey").append("=").append(apiKey)
				.toString();
	}

	/**
	 * Background job for doProcess that holds the child request.
	 */
	protected class FinThread extends RunnableJob {

		MockHttpServletRequest request;

		public FinThread(MockHttpServletRequest request) {
			this.request = request;
		}


		@Override
		public Object doWork() {
			// Packing the dumps always comes first. Notifications run only when the license flag
			// is set, and any failure is logged, so doWork returns TRUE in every case.
			try {
				s_logger.info("Fin thread started");

				DumpMan.packDumps(request);

				s_logger.info("Dumps packing call completed");
				if (LCFilter.isyCrashLicense()) {
					s_logger.info("It's yCrashLicense. Notification will be processed");
					List<NotificationEntity> notifications = NotificationEngine.processIncident(request);
					// The count is stored on the child request as an attribute.
					request.setAttribute(NOTIFICATION_COUNT, notifications != null ? notifications.size() : 0);
				}
			}catch (Exception e) {
				s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
			}
			s_logger.info("Returning TRUE...");
			return Boolean.TRUE;
		}

	}

	/**
	 * Creates a ticket only when the factory returns a connector. Project, assignee and type come
	 * from the connector's properties when they are loaded; a missing or unknown type makes
	 * valueOf throw, and no ticket is made. The app name comes from the app parameter, or else
	 * from the RCA metadata. Errors are logged and never reach doProcess.
	 */
	public static void createTicket(HttpServletRequest parentRequest) {
		try {
			TicketConnector ticketConnector = TicketConnectorFactory.getTicketConnector();
			if (ticketConnector != null) {
				Ticket ticket = new Ticket();
				if (JiraTicketConnector.jiraProperties != null) {
					ticket.setProjectKey(JiraTicketConnector.jiraProperties.getProperty("project-key"));
					ticket.setAssignedTo(JiraTicketConnector.jiraProperties.getProperty("assigned-to"));
					ticket.setType(Ticket.TYPE.valueOf(JiraTicketConnector.jiraProperties.getProperty("type")));
				}

				String appName = parentRequest.getParameter("app");
				if (appName == null) {
					StoreMan storeMan = StoreMan.getInstance(parentRequest);
					MetaData metaData = storeMan.readMetaData(storeMan.computeStorageDir(parentRequest, Workflow.RCA).toString());
					appName = metaData.getAppName();
				}

				ticket.setSummary(appName + " running on " + parentRequest.getParameter("de") + " - had a problem");
				// The description embeds the dashboard URL, taken by building the whole fin
				// response again and reading its dashboardReportURL key.
				ticket.setDescription(appName + " running on " + parentRequest.getParameter("de")
						+ " - had a problem. yCrash root cause analysis report can be found here: "
						+ new JSONObject(buildFinResponse(parentRequest)).get("dashboardReportURL")
				);
				ticket.setAppName(appName);

				ticketConnector.create(ticket);
			}
		} catch (Exception e) {
			s_logger.error("Failed to create ticket: " + ExceptionUtil.getDetails(e));
		}
	}
}
