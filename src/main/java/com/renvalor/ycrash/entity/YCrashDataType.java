/*
 * Maps each data kind to its reader name and stored name. isDeviceLogs decides from the path alone
 * whether a file sits in a device folder.
 */
package com.renvalor.ycrash.entity;

/**
 * The kinds of data an incident folder holds, each with the name it is read by (getText(), the
 * "dt" parameter of the reader) and the file or folder name it is kept under (fileName()).
 * App logs are kept in the incident's logs folder, heap dumps in its hd folder, and device logs
 * (the outputs of the machine's own commands) in its device folder.
 */
public enum YCrashDataType {
    APP_LOG("applog", "logs"),
    GC("gc", "gc.log"),
    HDSUB("hdsub", "hd-sub.txt"),
    HEAP_DUMP("hd", "heap-dump.hprof"),
    META_DATA("metadata", "meta-data.txt"),
    NOTES("notes", "notes.txt"),
    THREAD_DUMP("td", "thread-dump.txt");

    /**
     * Compared case-sensitively with the parent folder name, so a folder named Device does not
     * match.
     */
    private static final String DEVICE_DIR = "device";

    private final String text;
    private final String fileName;

    private YCrashDataType(String text, String fileName) {
        this.text = text;
        this.fileName = fileName;
    }

    public String getText() {
        return text;
    }

    public String fileName() {
        return fileName;
    }

    /**
     * True when the file lies directly in an incident's device folder.
     */
    public static boolean isDeviceLogs(String filePath) {
        // The regex splits on either / or \, so Windows and Unix paths both work.
        String[] tokens = filePath.split("/|\\\\");
        // The second-to-last part is the parent folder: a/b/device/ps.txt gives true,
        // a/device/sub/ps.txt gives false, and a bare name gives false.
        return tokens.length >= 2 && DEVICE_DIR.equals(tokens[tokens.length - 2]);
    }
}
