/*
 * Classifies one token of log text into a LogElementType by running detectors in a fixed order,
 * and returns the first type that matches. Null or blank input gives NO_DATA. No match, or any
 * exception, gives UNKNOWN, and an exception is also logged. stripBrackets is a separate helper
 * that callers use to turn square brackets into spaces.
 */
package io.cyrizo.detective;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLevel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MasterDetective {
	private static final Logger   s_logger = LogManager.getLogger(MasterDetective.class);

	/**
	 * Each bracket becomes a space rather than being removed, so the string keeps its length; for
	 * example "[INFO]" becomes " INFO ". A null text throws inside the try, is logged, and null is
	 * returned.
	 */
	public static String stripBrackets(String text) {
		try {
			text = text.replace('[', ' ');
			text = text.replace(']', ' ');
		} catch(Exception e) {
			s_logger.error("Failed to Strip the Brackets: " + ExceptionUtil.getDetails(e));
		}
		return text;
	}
	
	public static LogElementType find(String text) {
		LogElementType logElementType = LogElementType.UNKNOWN;
		try {
			// Checking isValid first means trim() is only called on a text that StringUtil
			// accepts, and whitespace-only text also counts as NO_DATA.
			if(!StringUtil.isValid(text) || text.trim().isEmpty()) { 
				logElementType = LogElementType.NO_DATA;
				return logElementType;
			}
			text = text.trim();
			// Order decides overlaps, because the first detector that accepts the token wins. For
			// example, "E" is found by LogLevel.getLevel as ERROR before the class-name or numeric
			// detectors run.
			String timeStampFormat = TimestampDetective.doDetect(text);
			if(StringUtil.isValid(timeStampFormat)) {
				logElementType = LogElementType.TIMESTAMP;
				return logElementType;
			}
			LogLevel logLevel = LogLevel.getLevel(text);
			if(logLevel != null) {
				logElementType = LogElementType.LOG_LEVEL;
				return logElementType;
			}
			boolean isIPAddress = IPAddressDetective.doDetect(text);
			if(isIPAddress) {
				logElementType = LogElementType.IP_ADDRESS; 
				return logElementType;
			}
			boolean isClassName = ClassNameDetective.doDetect(text);
			if(isClassName) {
				logElementType = LogElementType.CLASS_NAME; 
				return logElementType;
			}
			boolean isNumeric = NumericDetective.doDetect(text);
			if(isNumeric) {
				logElementType = LogElementType.NUMERIC; 
				return logElementType;
			}
			boolean isUUID = UUIDDetective.doDetect(text);
			if(isUUID) {
				logElementType = LogElementType.UUID; 
				return logElementType;
			}
			
		} catch(Exception e) {
			// If the failure happens after trimming, the logged text is the trimmed value, and the
			// method still returns UNKNOWN.
			s_logger.error("Failed to detect(): " + text + " for the exception: " + ExceptionUtil.getDetails(e));
		}
		return logElementType;
	}
	
}
