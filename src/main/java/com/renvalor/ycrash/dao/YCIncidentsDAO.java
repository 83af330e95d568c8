/*
 * Reads and writes rows of yc_incidents_info with one short-lived connection per call. Failures
 * are logged and show only as a null result or silence.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.db.DBUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.YCIncidentInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The recorded incidents, in the table yc_incidents_info.
 */
public class YCIncidentsDAO {
    private static final Logger s_logger = LogManager.getLogger(YCIncidentsDAO.class);

    /**
     * The incident recorded for the storage folder dir; null when there is none, or it can't be
     * read.
     */
    public YCIncidentInfo selectIncidentByFilepath(String dir) {
        // Columns are listed in the same order the YCIncidentInfo constructor takes them.
        String sql = "SELECT ou, ym, ts, app_name, host_name, tags, hide_incident, dir, all_errors, created_at, time_zone, app_error "
                   + "FROM yc_incidents_info WHERE dir = ?";
        try (Connection connection = DBUtil.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, dir);
            try (ResultSet rs = statement.executeQuery()) {
                // Only the first matching row is read; further rows with the same dir are ignored.
                if (rs.next()) {
                    // getBoolean gives false for SQL NULL, so an unset hide_incident or app_error
                    // reads as false. created_at is read straight into a LocalDateTime through
                    // JDBC 4.2 getObject.
                    return new YCIncidentInfo(rs.getString("ou"), rs.getString("ym"), rs.getString("ts"),
                            rs.getString("app_name"), rs.getString("host_name"), rs.getString("tags"),
                            rs.getBoolean("hide_incident"), rs.getString("dir"), rs.getString("all_errors"),
                            rs.getObject("created_at", LocalDateTime.class), rs.getString("time_zone"),
                            rs.getBoolean("app_error"));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to select incident of " + dir + ": " + ExceptionUtil.getDetails(e));
        }
        // Reached both when no row matches and after an error, so callers cannot tell the two
        // apart.
        return null;
    }

    /**
     * Adds one row holding every field of info; nothing is returned, and a failure is only logged.
     */
    public void insertIncidentInfo(YCIncidentInfo info) {
        String sql = "INSERT INTO yc_incidents_info (ou, ym, ts, app_name, host_name, tags, hide_incident, dir, all_errors, created_at, time_zone, app_error) "
                   + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = DBUtil.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // Parameter positions 1 to 12 must follow the column list in the SQL; a reordering
            // there must be mirrored here.
            statement.setString(1, info.getOu());
            statement.setString(2, info.getYm());
            statement.setString(3, info.getTs());
            statement.setString(4, info.getAppName());
            statement.setString(5, info.getHostName());
            statement.setString(6, info.getTags());
            statement.setBoolean(7, info.isHideIncident());
            statement.setString(8, info.getDir());
            statement.setString(9, info.getAllErrors());
            // setObject passes the LocalDateTime to the driver, which maps it to the created_at
            // column.
            statement.setObject(10, info.getCreatedAt());
            statement.setString(11, info.getTimeZone());
            statement.setBoolean(12, info.isAppError());
            statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to insert incident of " + info.getDir() + ": " + ExceptionUtil.getDetails(e));
        }
    }
}
