/*
 * The log file path is built by one method for both the session key and the analysis, so a key
 * always names the file that was analysed. That path is the request's RCA storage folder, then the
 * app log folder, then fileName passed through StoreMan.insideFolder. The analysis itself is two
 * CyriZoOrchestrator steps, analyze and then postAnalysis, run on the file's lines before the
 * result is wrapped.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.storage.StoreMan;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.entity.CyriZo;

import java.io.FileNotFoundException;

import javax.servlet.http.HttpServletRequest;

/**
 * Analyses the application logs of the incident a request names (by its path, or by its ou, de,
 * app and ts parameters) for the report pages.
 */
public class ReportBuilder {

    /**
     * The key the analysis of the incident's log file is kept under in the HTTP session: the file's
     * storage path, so that each incident and file has its own.
     */
    public static String buildSessionKey(HttpServletRequest request, String fileName) {
        return "cyrizo:" + appLogPath(StoreMan.getInstance(request), request, fileName);
    }

    /**
     * Reads the file from the incident's logs folder and analyses it. Fails when there is no such
     * file.
     */
    public static YCrashResult doAppLogAnalysis(HttpServletRequest request, String fileName) throws FileNotFoundException {
        StoreMan storeMan = StoreMan.getInstance(request);
        String filePath = appLogPath(storeMan, request, fileName);
        // Checked first so that a missing file ends in FileNotFoundException instead of reaching
        // the analysis.
        if (!storeMan.doesFileExist(filePath)) {
            throw new FileNotFoundException("No such app log: " + filePath);
        }
        CyriZo cyriZo = CyriZoOrchestrator.analyze(storeMan.read(filePath));
        // Runs on the object analyze returned, so the wrapped result holds both steps' work.
        CyriZoOrchestrator.postAnalysis(cyriZo);
        return new YCrashResult(cyriZo);
    }

    private static String appLogPath(StoreMan storeMan, HttpServletRequest request, String fileName) {
        String logsDir = storeMan.buildFilePath(storeMan.computeStorageDir(request, Workflow.RCA).toString(),
                                                YCrashDataType.APP_LOG.fileName());
        return storeMan.buildFilePath(logsDir, StoreMan.insideFolder(fileName, storeMan.separator()));
    }

    /**
     * The problem's severity in upper case, as the discard settings name severities; null when it
     * has none.
     */
    public static String getSeverity(Problem problem) {
        // Uses the default locale; for example "warning" gives "WARNING".
        return problem.getSeverity() != null ? problem.getSeverity().toUpperCase() : null;
    }
}
