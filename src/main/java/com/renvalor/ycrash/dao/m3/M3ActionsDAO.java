/*
 * Updates rows of m3_actions, opening a connection per call and logging failures.
 */
package com.renvalor.ycrash.dao.m3;

import com.renvalor.framework.db.DBUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The incidents M3 monitoring raised, in the table m3_actions.
 */
public class M3ActionsDAO {
    private static final Logger s_logger = LogManager.getLogger(M3ActionsDAO.class);

    /**
     * Marks the M3 incident of the app on device de at ts as discarded. Nothing changes when M3
     * raised no such incident.
     */
    public void updateM3DetectedIncidentIsDiscarded(String ts, String de, String ou, String appName) {
        // All four of ts, de, ou and appName must match. Every matching row is flagged, and rows
        // already flagged stay so.
        String sql = "UPDATE m3_actions SET is_discarded = TRUE WHERE ts = ? AND de = ? AND ou = ? AND app_name = ?";
        try (Connection connection = DBUtil.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ts);
            statement.setString(2, de);
            statement.setString(3, ou);
            statement.setString(4, appName);
            // executeUpdate returns the number of rows changed, 0 when none matched, and that
            // count is logged.
            s_logger.info("M3 incidents discarded: " + statement.executeUpdate());
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the caller continues as if the update
            // ran.
            s_logger.error("Failed to discard M3 incident " + ts + " of " + de + ": " + ExceptionUtil.getDetails(e));
        }
    }
}
