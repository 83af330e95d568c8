/*
 * Immutable holder that NotesParser.parse fills from the notes lines. Text fields, the Float
 * readings and osType stay null when their key never appears, and appError is false unless an
 * appLogError count above 0 was read.
 */
package com.renvalor.ycrash.entity.notes;

import com.renvalor.common.entity.OSType;

/**
 * What is known about an incident beside its dumps, read from the incident's notes file: its tags
 * (comma separated), the problems found, and the CPU and memory readings that raised it.
 */
public class Notes {

    /**
     * ReportURL.getTimeStampFromTag searches this text for its log-error# tag.
     */
    private final String tags;
    private final String gcProblemReasons;
    private final String tdProblemReasons;
    private final Float cpu;
    private final Float memory;
    /**
     * WINDOWS or UNIX as NotesParser derives it from the osType text; null when the notes have no
     * osType line.
     */
    private final OSType osType;
    private final boolean appError;

    public Notes(String tags, String gcProblemReasons, String tdProblemReasons, Float cpu, Float memory,
                 OSType osType, boolean appError) {
        this.tags = tags;
        this.gcProblemReasons = gcProblemReasons;
        this.tdProblemReasons = tdProblemReasons;
        this.cpu = cpu;
        this.memory = memory;
        this.osType = osType;
        this.appError = appError;
    }

    public String getTags() {
        return tags;
    }

    public String getGcProblemReasons() {
        return gcProblemReasons;
    }

    public String getTdProblemReasons() {
        return tdProblemReasons;
    }

    /** CPU use in percent of one core (so up to 400 on 4 cores); null when not noted. */
    public Float getCPU() {
        return cpu;
    }

    /** Memory use in percent; null when not noted. */
    public Float getMemory() {
        return memory;
    }

    public OSType getOSType() {
        return osType;
    }

    /** True when the app logs were found to hold errors. */
    public boolean isAppError() {
        return appError;
    }
}
