package io.cyrizo.analyzer;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;
import io.cyrizo.piidetective.PIIDetective;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Scans log data for Personally Identifiable Information (PII).
 * <p>
 * Detects PII in both Table View and List View formats
 * and counts the occurrences of each redacted line.
 */
public class PIIScanner {

	private static final Logger s_logger = LogManager.getLogger(PIIScanner.class);
	
	// Scans the given CyriZo object for PII data and returns a sorted map of
	// redacted PII patterns with their occurrence count.
	public static Map<String, Integer> scan(CyriZo cyriZo) {
	    Map<String, Integer> result = null;
	    try {
	        List<MultiElementLogLine> tableViewRecords = cyriZo.getTableViewRecords();
	        // Table view records take precedence; list view records are scanned only when there
	        // are no table view records.
	        if (tableViewRecords != null) {
	            result = scanTableRecords(cyriZo, tableViewRecords);
	        } else {
	            List<SingleElementLogLine> listViewRecords = cyriZo.getListViewRecords();
	            result = scanListRecords(cyriZo, listViewRecords);
	        }
	    } catch (Exception e) {
	        // The error is logged and not rethrown; result stays null, so null is returned.
	        s_logger.error("Failed in PIIScanner: " + ExceptionUtil.getDetails(e));
	    } finally {
	        // Sorted by count, highest first. LinkedHashMap keeps that order, and the merge
	        // function never fires because the source keys are already unique.
	        if (result != null) {
	            return result.entrySet()
	                    .stream()
	                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
	                    .collect(Collectors.toMap(
	                            Map.Entry::getKey,
	                            Map.Entry::getValue,
	                            (e1, e2) -> e1,
	                            LinkedHashMap::new));
	        }
	    }
	    return null;
	}


	/**
	 * Scans a list of multi-element log lines (table view) for PII data.
	 *
	 * @param cyriZo the CyriZo object holding metadata
	 * @param tableRecords list of table view records
	 * @return map containing redacted PII values and their frequencies
	 */
	private static Map<String, Integer> scanTableRecords(CyriZo cyriZo, List<MultiElementLogLine> tableRecords) {
	    int msgColIndex = cyriZo.getMetaData().getMessageColumnIndex();
	    // A value of -1 means there is no message column; returning null makes scan() return null
	    // as well.
	    if (msgColIndex == -1)
	        return null;

	    Map<String, Integer> result = new HashMap<>();
	    for (MultiElementLogLine meLogLine : tableRecords) {
	        try {
	            List<LogLineElement> logLineElements = meLogLine.getElements();
	            // Rows too short to reach the message column are skipped.
	            if (logLineElements.size() <= msgColIndex)
	                continue;

	            LogLineElement logLineElement = logLineElements.get(msgColIndex);
	            if (logLineElement == null)
	                continue;

	            redactPIIData(logLineElement.getContent(), result);
	        } catch (Exception e) {
	            // Only this row is lost; the scan goes on with the next one.
	            s_logger.error("Failed in scanTableRecords: " + ExceptionUtil.getDetails(e));
	        }
	    }
	    return result;
	}

	
	/**
	 * Scans a list of single-element log lines (list view) for PII data.
	 *
	 * @param cyriZo the CyriZo object holding metadata
	 * @param listRecords list of single element log lines
	 * @return map containing redacted PII values and their frequencies
	 */
	private static Map<String, Integer> scanListRecords(CyriZo cyriZo, List<SingleElementLogLine> listRecords) {
	    if (listRecords == null)
	        return null;

	    Map<String, Integer> result = new HashMap<>();
	    for (SingleElementLogLine seLogLine : listRecords) {
	        try {
	            // A failure on one line is logged and the scan goes on with the next line.
	            redactPIIData(seLogLine.getContent(), result);
	        } catch (Exception e) {
	            s_logger.error("Failed in scanListRecords: " + ExceptionUtil.getDetails(e));
	        }
	    }
	    return result;
	}


	/**
	 * Redacts PII data in a given log line using predefined PIIDetective patterns
	 * and updates the result map with its occurrence count.
	 *
	 * @param text the original log line
	 * @param result the map to store redacted PII values and counters
	 */
	public static void redactPIIData(String text, Map<String, Integer> result) {
	    if (!StringUtil.isValid(text))
	        return;

	    String redactedText = text;
	    for (PIIDetective piiData : PIIDetective.values()) {
	        // Each detective runs on the output of the previous one, so later patterns see text
	        // that is already redacted.
	        redactedText = piiData.detectRedact(redactedText);
	    }

	    // Lines with no PII are not counted.
	    if (text.equals(redactedText))
	        return;

	    // update the counter
	    Integer count = result.get(redactedText);
	    if (count == null) {
	        result.put(redactedText, 1);
	    } else {
	        result.put(redactedText, ++count);
	    }
	}

}
