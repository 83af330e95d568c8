/*
 * Adds a day to YearMonth; toString is inherited, so it still prints only yyyy-mm.
 */
package com.renvalor.ycrash.entity;

public class YearMonthDay extends YearMonth {

    private final int day;

    public YearMonthDay(int year, int month, int day) {
        super(year, month);
        this.day = day;
    }

    public int day() {
        return day;
    }
}
