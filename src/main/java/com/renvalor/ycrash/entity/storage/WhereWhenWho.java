/*
 * Public, mutable holder of an incident's location parts, with the incident time kept beside them.
 */
package com.renvalor.ycrash.entity.storage;

import java.time.LocalDateTime;

/**
 * The parts of an incident's folder path: <ou>/<yyyy>/<mm>/<dd>/<de>/<app>/<hh-mm-ss>.
 * dateTime is the incident's time read from those parts, null when they don't make one.
 */
public class WhereWhenWho {

    public String ou;
    public String yy;
    public String mm;
    public String dd;
    public String de;
    public String app;
    public String ts;
    public LocalDateTime dateTime;

    public WhereWhenWho(String ou, String yy, String mm, String dd, String de, String app, String ts) {
        // The seven-part form leaves dateTime null, for callers that have no time to give.
        this(ou, yy, mm, dd, de, app, ts, null);
    }

    public WhereWhenWho(String ou, String yy, String mm, String dd, String de, String app, String ts, LocalDateTime dateTime) {
        this.ou = ou;
        this.yy = yy;
        this.mm = mm;
        this.dd = dd;
        this.de = de;
        this.app = app;
        this.ts = ts;
        this.dateTime = dateTime;
    }
}
