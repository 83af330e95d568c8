/*
 * An immutable record of one incident row: all twelve fields are set in the constructor and only
 * read afterwards, so changing a value means building a new instance.
 */
package com.renvalor.ycrash.entity;

import java.time.LocalDateTime;

/**
 * A recorded incident: a row of yc_incidents_info, keyed by its storage folder (dir).
 */
public class YCIncidentInfo {

    private final String ou;
    private final String ym;
    private final String ts;
    private final String appName;
    private final String hostName;
    private final String tags;
    /**
     * Read back as false when the stored column is NULL.
     */
    private final boolean hideIncident;
    private final String dir;
    private final String allErrors;
    /**
     * May be null when read from a row whose created_at is NULL.
     */
    private final LocalDateTime createdAt;
    private final String timeZone;
    private final boolean appError;

    /**
     * The argument order matches the column order of the SELECT and INSERT in YCIncidentsDAO.
     * Since most arguments are Strings, a swap still compiles and puts values in the wrong
     * columns.
     */
    public YCIncidentInfo(String ou, String ym, String ts, String appName, String hostName, String tags,
                          boolean hideIncident, String dir, String allErrors, LocalDateTime createdAt,
                          String timeZone, boolean appError) {
        this.ou = ou;
        this.ym = ym;
        this.ts = ts;
        this.appName = appName;
        this.hostName = hostName;
        this.tags = tags;
        this.hideIncident = hideIncident;
        this.dir = dir;
        this.allErrors = allErrors;
        this.createdAt = createdAt;
        this.timeZone = timeZone;
        this.appError = appError;
    }

    public String getOu() {
        return ou;
    }

    public String getYm() {
        return ym;
    }

    public String getTs() {
        return ts;
    }

    public String getAppName() {
        return appName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getTags() {
        return tags;
    }

    public boolean isHideIncident() {
        return hideIncident;
    }

    public String getDir() {
        return dir;
    }

    public String getAllErrors() {
        return allErrors;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public boolean isAppError() {
        return appError;
    }
}
