/*
 * Loads an organisation's log patterns from the database into YCAppLogMyPattern objects. Every
 * call runs a fresh query, and nothing is kept between calls.
 */
package com.renvalor.framework.cache;

import com.renvalor.framework.db.DBUtil;
import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.YCAppLogMyPattern;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The patterns organisations look for in their application logs, read from the table
 * yc_app_log_my_pattern.
 */
public class CacheYcAppLogMyPattern {
	private static final Logger s_logger = LogManager.getLogger(CacheYcAppLogMyPattern.class);

	/**
	 * The organisation's patterns in the order they were added; on a read failure, those read so far.
	 */
	public static List<YCAppLogMyPattern> getAppLogMyPatterns(int orgId) {
		// Created before the try, so rows added before a failure are still returned.
		List<YCAppLogMyPattern> patterns = new ArrayList<>();
		try (Connection connection = DBUtil.getConnection();
			 PreparedStatement statement = connection.prepareStatement("SELECT pattern FROM yc_app_log_my_pattern WHERE org_id = ? ORDER BY id")) {
			statement.setInt(1, orgId);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					// Each row becomes a pattern carrying the requested orgId; only the pattern
					// text is read from the row.
					patterns.add(new YCAppLogMyPattern(orgId, rs.getString("pattern")));
				}
			}
		} catch (Exception e) {
			// Errors are logged and not thrown, so callers always get a list, which may be empty
			// or partial but is never null.
			s_logger.error("Failed to read app log patterns of org " + orgId + ": " + ExceptionUtil.getDetails(e));
		}
		return patterns;
	}
}
