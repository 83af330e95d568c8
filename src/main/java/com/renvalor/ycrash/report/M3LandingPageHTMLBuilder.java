/*
 * Chooses the date format for a chart's time axis from the hours it spans.
 */
package com.renvalor.ycrash.report;

/**
 * Builds parts of the report pages.
 */
public class M3LandingPageHTMLBuilder {

    /**
     * The date format of a chart's time axis for data that spans the given number of hours: the time
     * of day within a day, the day and time within a month, the date beyond.
     */
    public static String getDateFormat(String hours) {
        long span = Long.parseLong(hours);
        if (span < 24) {
            return "HH:mm";
        }
        // 24 * 31 = 744 hours, so "100" gives the day-and-time format and "744" the date one;
        // non-numeric text throws NumberFormatException.
        return span < 24 * 31 ? "DD MMM HH:mm" : "DD MMM YYYY";
    }
}
