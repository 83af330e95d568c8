/*
 * It has setters only; nothing in the class reads its fields back.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.ycrash.entity.storage.WhereWhenWho;

/**
 * An incident as listed: where it came from, the folder it is kept in and the link to its report.
 */
public class Incident {

    private WhereWhenWho www;
    private String storagePath;
    private String incidentURL;

    public void setwww(WhereWhenWho www) {
        this.www = www;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public void setIncidentURL(String incidentURL) {
        this.incidentURL = incidentURL;
    }
}
