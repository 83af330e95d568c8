/*
 * Immutable year and month pair; values are kept as given, with no range checks.
 */
package com.renvalor.ycrash.entity;

public class YearMonth {

    private final int year;
    private final int month;

    public YearMonth(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    /**
     * yyyy-mm, for example 2024-03.
     */
    @Override
    public String toString() {
        // Zero-pads to four and two digits, so year 7 and month 3 give 0007-03; wider values print
        // in full.
        return String.format("%04d-%02d", year, month);
    }
}
