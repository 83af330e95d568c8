/*
 * Makes one pass over the lines, splitting each at its first '=', trimming both sides and
 * comparing the key with the LineType texts.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.metadata.MetaData;

import java.util.List;

/**
 * Reads an incident's metadata file: one key=value line per fact, the keys being the texts of
 * LineType. Other lines are skipped; a key given twice keeps its last value.
 */
public class MetaDataParser {

    /**
     * Keys are compared exactly and case-sensitively after trimming.
     */
    public enum LineType {
        APP_NAME("appName"),
        HOST_NAME("hostName"),
        CPU_COUNT("cpuCount"),
        TIME_ZONE("timeZone"),
        JAVA_VERSION("javaVersion");

        private final String text;

        private LineType(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public static MetaData parse(List<String> lines) {
        String appName = null;
        String hostName = null;
        int cpuCount = 0;
        String timeZone = null;
        for (String line : lines) {
            // Split at the first '=', so a value may itself hold '='; "appName = a=b" gives key
            // appName and value a=b.
            int index = line.indexOf('=');
            if (index < 0) {
                continue;
            }
            String key = line.substring(0, index).trim();
            String value = line.substring(index + 1).trim();
            if (LineType.APP_NAME.getText().equals(key)) {
                appName = value;
            } else if (LineType.HOST_NAME.getText().equals(key)) {
                hostName = value;
            } else if (LineType.CPU_COUNT.getText().equals(key)) {
                // A value that is not an integer throws NumberFormatException out of parse, and no
                // MetaData is returned.
                cpuCount = Integer.parseInt(value);
            } else if (LineType.TIME_ZONE.getText().equals(key)) {
                timeZone = value;
            }
        }
        return new MetaData(appName, hostName, cpuCount, timeZone);
    }
}
