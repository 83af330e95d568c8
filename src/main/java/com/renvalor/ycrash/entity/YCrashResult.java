/*
 * Immutable holder for one CyriZo log analysis; ReportBuilder.doAppLogAnalysis creates it once the
 * analysis and its post-analysis step have run.
 */
package com.renvalor.ycrash.entity;

import io.cyrizo.entity.CyriZo;

/**
 * The result of analysing an incident's data: the analysis of one of its application logs.
 */
public class YCrashResult {

    private final CyriZo cyriZo;

    public YCrashResult(CyriZo cyriZo) {
        this.cyriZo = cyriZo;
    }

    public CyriZo getCyriZo() {
        return cyriZo;
    }
}
