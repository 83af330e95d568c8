/*
 * Immutable holder that MetaDataParser.parse builds; a fact with no line in the file stays null,
 * and the CPU count stays 0.
 */
package com.renvalor.ycrash.entity.metadata;

/**
 * What the agent reports about the application and its machine, read from the incident's
 * metadata file.
 */
public class MetaData {

    private final String appName;
    private final String hostName;
    /**
     * 0 when the metadata file has no cpuCount line, so callers can't tell a missing count from a
     * zero one.
     */
    private final int cpuCount;
    private final String timeZone;

    public MetaData(String appName, String hostName, int cpuCount, String timeZone) {
        this.appName = appName;
        this.hostName = hostName;
        this.cpuCount = cpuCount;
        this.timeZone = timeZone;
    }

    public String getAppName() {
        return appName;
    }

    public String getHostName() {
        return hostName;
    }

    public int getCpuCount() {
        return cpuCount;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
