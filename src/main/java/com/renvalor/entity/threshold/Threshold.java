/*
 * Holds per-application limits read once from a classpath properties file. The value method looks
 * up the application's own key first and falls back to the default key.
 */
package com.renvalor.entity.threshold;

import com.renvalor.util.ExceptionUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Limits above which an application's reading counts as a problem. The values are in the settings
 * file thresholds.properties: NAME=value is the default, NAME.appName=value the value for one
 * application.
 */
public enum Threshold {
	APP_CPU_PERCENTAGE, APP_MEMORY_PERCENTAGE;

	private static final Logger s_logger = LogManager.getLogger(Threshold.class);
	public static final String SETTINGS_FILE = "thresholds.properties";
	/**
	 * Loaded once when the enum class initialises, and every constant shares this one Properties
	 * object.
	 */
	private static final Properties SETTINGS = load();

	private static Properties load() {
		Properties settings = new Properties();
		// When the file is missing, getResourceAsStream gives null and load throws. That exception
		// is caught, so the settings stay empty.
		try (InputStream in = Threshold.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
			settings.load(in);
		} catch (Exception e) {
			s_logger.error("Failed to load " + SETTINGS_FILE + ": " + ExceptionUtil.getDetails(e));
		}
		return settings;
	}

	public float value(String appName, HttpServletRequest request) {
		// For APP_CPU_PERCENTAGE and app shop, this tries APP_CPU_PERCENTAGE.shop and then
		// APP_CPU_PERCENTAGE. parseFloat throws when neither key is set or the text is not a
		// number.
		return Float.parseFloat(SETTINGS.getProperty(name() + "." + appName, SETTINGS.getProperty(name())));
	}
}
