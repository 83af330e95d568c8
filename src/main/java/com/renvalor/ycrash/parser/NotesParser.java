/*
 * Makes one pass over the notes lines and gathers their values into a Notes; keys that match
 * nothing here leave every value unchanged.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.ycrash.entity.notes.Notes;

import java.util.List;

/**
 * Reads an incident's notes file: key=value lines, appended to as the incident is processed (for
 * example "hideIncident=true", or the counts named by ErrorType). Other lines are skipped; a key
 * given twice keeps its last value.
 */
public class NotesParser {

    /**
     * Key texts, compared exactly and case-sensitively after trimming; being constants lets them
     * serve as switch labels.
     */
    private static final String TAGS = "tags";
    private static final String GC_PROBLEM_REASONS = "gcProblemReasons";
    private static final String TD_PROBLEM_REASONS = "tdProblemReasons";
    private static final String CPU = "cpu";
    private static final String MEMORY = "memory";
    private static final String OS_TYPE = "osType";

    /**
     * The counts kept in the notes, each under its own key.
     */
    public enum ErrorType {
        IC("ic"),
        JC("jc"),
        DC("dc"),
        AC("ac"),
        APPLOG_ERROR("appLogError");

        private final String error;

        private ErrorType(String error) {
            this.error = error;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * An OS type whose text starts with "win" is WINDOWS, any other is UNIX. An app error is an
     * appLogError count above 0.
     */
    public static Notes parse(List<String> lines) {
        String tags = null;
        String gcProblemReasons = null;
        String tdProblemReasons = null;
        Float cpu = null;
        Float memory = null;
        OSType osType = null;
        boolean appError = false;
        for (String line : lines) {
            // Split at the first '=', so a value may itself hold '='.
            int index = line.indexOf('=');
            if (index < 0) {
                continue;
            }
            String key = line.substring(0, index).trim();
            String value = line.substring(index + 1).trim();
            switch (key) {
                case TAGS: tags = value; break;
                case GC_PROBLEM_REASONS: gcProblemReasons = value; break;
                case TD_PROBLEM_REASONS: tdProblemReasons = value; break;
                // Float.valueOf throws NumberFormatException on text that isn't a number, which
                // ends the parse with no Notes.
                case CPU: cpu = Float.valueOf(value); break;
                case MEMORY: memory = Float.valueOf(value); break;
                // Case does not matter: "Windows Server" becomes "windows server" and gives
                // WINDOWS, while "Linux" or an empty value gives UNIX.
                case OS_TYPE: osType = value.toLowerCase().startsWith("win") ? OSType.WINDOWS : OSType.UNIX; break;
                default:
                    // Only appLogError is read here; every other key, ErrorType ones included, is
                    // skipped.
                    if (ErrorType.APPLOG_ERROR.getError().equals(key)) {
                        // "appLogError=3" gives true and "appLogError=0" false; a later line
                        // overrides an earlier one.
                        appError = Integer.parseInt(value) > 0;
                    }
            }
        }
        return new Notes(tags, gcProblemReasons, tdProblemReasons, cpu, memory, osType, appError);
    }
}
