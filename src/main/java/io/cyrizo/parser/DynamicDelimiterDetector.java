/*
 * Learns the column structure of a log by sampling lines, splitting each line into words at
 * spaces, tabs and closing square brackets, and classifying each word with MasterDetective. For
 * each line, buildDelimiters builds a sequence of delimiter and element type pairs. Unclassified
 * words wait in an UnknownWords buffer until a known word flushes them as one UNKNOWN or IGNORE
 * element, and adjacent parts of a timestamp are merged into a single element. Lines that produce
 * equal sequences are grouped, findMostOccurance picks the pattern that best represents the
 * sample, and findMessageField makes sure it has a MESSAGE column. detect tries the first lines,
 * then the last, and returns null when neither gives an acceptable column count.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.detective.MasterDetective;
import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.entity.ComboDynamicDelimiter;
import io.cyrizo.entity.DynamicDelimiter;
import io.cyrizo.entity.DynamicDelimiterElementType;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.SeparatorChar;
import io.cyrizo.entity.SingleDynamicDelimiter;
import io.cyrizo.entity.UnknownWords;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicDelimiterDetector {

    /**
     * Sample size per window: detect reads at most this many lines from the top and, if needed,
     * the same number from the bottom.
     */
    public static final int MAX_LINES_TO_LEARN = 100;
    public static final String SEP = ";";
    public static final char SPACE = ' ';
    public static final String SPACE_WORD = new String(" ");
    public static final char TAB = '\t';
    public static final char SQUARE_BRACKET_START = '[';
    public static final char SQUARE_BRACKET_END = ']';

    /** Logger for this class */
    private static final Logger s_logger = LogManager.getLogger(DynamicDelimiterDetector.class);

    /**
     * Verifies the number of columns are expected and returns the result
     * 
     * @param result
     * @return
     */
    protected static boolean isSuccess(List<DynamicDelimiterElementType> result){
        if (result == null) {
            return Boolean.FALSE;
        }

        // Accepts a column count inside the orchestrator's bounds, or exactly two columns of
        // timestamp followed by message, which is accepted even when two lies outside those
        // bounds.
        if(result.size() >= CyriZoOrchestrator.MIN_COLUMNS && result.size() <= CyriZoOrchestrator.MAX_COLUMNS){
            return Boolean.TRUE;
        } else if (result.size() == 2 && result.get(0).getElementType() == LogElementType.TIMESTAMP && result.get(1).getElementType() == LogElementType.MESSAGE){
            return Boolean.TRUE;
        }

        s_logger.error("Columns count doesn't sound right: " + result.size());

        return Boolean.FALSE;
    }

    public static List<DynamicDelimiterElementType> detect(List<String> rawLog) {

        long startTime = System.currentTimeMillis();

        try {
            //take only at most required lines from top
            int rowSize = Math.min(rawLog.size(), MAX_LINES_TO_LEARN);
            List<String> topLines = rawLog.subList(0, Math.min(rowSize, rawLog.size()));
            List<DynamicDelimiterElementType> result = detectTrimmedLog(topLines);

            if (isSuccess(result)) {
                return result;
            }

            //take only at most required lines from bottom
            List<String> bottomLines = rawLog.subList(rawLog.size() - rowSize, rawLog.size());
            // The bottom window is the last rowSize lines, so for a log of at most
            // MAX_LINES_TO_LEARN lines it repeats the top window exactly.
            result = detectTrimmedLog(bottomLines);

            if (isSuccess(result)) {
                return result;
            }
        } catch (Exception e) {
            // Exceptions are logged rather than thrown, so the caller sees only a null result.
            s_logger.error("Failed in detect(): " + ExceptionUtil.getDetails(e));
        } finally {
            s_logger.info(
                    "DynamicDelimiterDetector analysis took (ms): " + (System.currentTimeMillis() - startTime));
        }

        return null;
    }

    public static List<DynamicDelimiterElementType> detectTrimmedLog(List<String> rawLog) {

        // Keys are whole element sequences compared as lists, so lines that produce equal
        // sequences share one entry whose value lists their row numbers within the sample.
        Map<List<DynamicDelimiterElementType>, List<Integer>> allDelimitersSequence = new HashMap<>();

        for (int row = 0; row < rawLog.size(); row++) {
            try {
                String logLine = rawLog.get(row);

                // Stack trace lines are skipped so they do not count toward any pattern.
                if (ListViewParser.isStackTrace(logLine)) {
                    continue;
                }

                List<String> wordSequence = new ArrayList<>();
                List<DynamicDelimiterElementType> delimiterSequence = new ArrayList<>();
                UnknownWords unknownWords = new UnknownWords();
                DynamicDelimiter dynamicDelimiter = null;
                // While a '[' is open, spaces and tabs do not end a word; the word ends at the
                // next ']' and includes the brackets.
                boolean isSquareBracketStarted = Boolean.FALSE;

                int prevWordEndIndex = 0;
                int index = 0;
                String word = null;
                boolean eow = Boolean.FALSE;
                int consecutiveSpaceCount = 0;
                char character = 0;
                while (index < logLine.length()) {
                    character = logLine.charAt(index);
                    if (character == SQUARE_BRACKET_START) {
                        isSquareBracketStarted = Boolean.TRUE;
                    } else if (character == SPACE && !isSquareBracketStarted) {
                        eow = Boolean.TRUE;
                        // A run of spaces is taken as one delimiter, CONSECUTIVE_SPACES for two or
                        // more and SPACE_1 for one, and the index step below skips the whole run.
                        consecutiveSpaceCount = consequetiveSpaceCount(logLine, index);
                        dynamicDelimiter = consecutiveSpaceCount > 1 ? SingleDynamicDelimiter.CONSECUTIVE_SPACES
                                : SingleDynamicDelimiter.SPACE_1;
                    } else if (character == TAB && !isSquareBracketStarted) {
                        eow = Boolean.TRUE;
                        dynamicDelimiter = SingleDynamicDelimiter.TAB;
                    } else if (isSquareBracketStarted && character == SQUARE_BRACKET_END) {
                        eow = Boolean.TRUE;
                        dynamicDelimiter = SingleDynamicDelimiter.SQUARE_BRACKET_END;
                        isSquareBracketStarted = Boolean.FALSE;
                    }

                    // After a space run the index jumps past the whole run, otherwise it moves one
                    // character; for "INFO  main" the space at 4 counts 2 and moves the index to
                    // 6.
                    index += consecutiveSpaceCount > 0 ? consecutiveSpaceCount : 1;

                    if (eow) {
                        // The word runs from the end of the previous word up to and including its
                        // delimiter, so "INFO  main" yields "INFO  " with both spaces, which is
                        // why buildDelimiters trims or strips brackets before classifying. Text
                        // after the last delimiter is never emitted as a word.
                        word = logLine.substring(prevWordEndIndex, index);
                        prevWordEndIndex = index;
                        eow = Boolean.FALSE; // resetting it

                        buildDelimiters(word, dynamicDelimiter, delimiterSequence, wordSequence, unknownWords);

                        wordSequence.add(word);
                        word = null;
                        consecutiveSpaceCount = 0;
                    }
                }

                // Words still pending at the end of the line become a final MESSAGE column ended
                // by EOL; a line with none pending gets no such column.
                if (unknownWords.getCount() > 0) {
                    delimiterSequence.add(new DynamicDelimiterElementType(SingleDynamicDelimiter.EOL, LogElementType.MESSAGE));
                }

                // Lines that yield an empty sequence are not counted in any pattern.
                if (delimiterSequence.size() > 0) {
                    List<Integer> rows = allDelimitersSequence.get(delimiterSequence);

                    if (rows == null) {
                        rows = new ArrayList<>();
                    }

                    rows.add(row);

                    allDelimitersSequence.put(delimiterSequence, rows);
                }
            } catch (Exception e) {
                // A failing line is logged and left out, so one bad line does not stop the sample.
                s_logger.error("Failed to to detection: " + ExceptionUtil.getDetails(e));
            }
        }

        // findMostOccurance may return null, in which case findMessageField fails inside its own
        // catch and null is returned.
        List<DynamicDelimiterElementType> winningPattern = findMostOccurance(allDelimitersSequence);

        findMessageField(winningPattern);

        return winningPattern;
    }

    /**
     * Counts the run of spaces starting at index, the character at index included; for "a   b" at
     * index 1 it returns 3.
     */
    private static int consequetiveSpaceCount(String logLine, int index) {
        int consecutiveSpaces = 1; // 1 is for the char -> at index index

        try {
            while (index++ < logLine.length()) {
                char character = logLine.charAt(index);

                if (character != SPACE) {
                    return consecutiveSpaces;
                }

                consecutiveSpaces++;
            }
        } catch (Exception e) {
            s_logger.error("Failed in isConsequetiveSpaces: " + ExceptionUtil.getDetails(e));
        }

        return consecutiveSpaces;
    }

    /**
     * Builds the delimited list with the given word and delimiter. Normally a word is followed by a delimiter, so the
     * code decides on the previous word; in some scenarios (consecutive spaces are deliberately eaten off) the delimiter
     * indicates a pending word followed by a delimiter. Hence pending unknown words are checked before the delimiter
     * is added to the sequence.
     * 
     * @param word
     * @param dynamicDelimiter
     * @param dynamicDelimiterSequence
     * @param wordSequence
     * @param unknownWords
     */
    private static void buildDelimiters(String word, DynamicDelimiter dynamicDelimiter,
            List<DynamicDelimiterElementType> dynamicDelimiterSequence, List<String> wordSequence, UnknownWords unknownWords) {

        // Words ended by ']' have their brackets stripped, all others are trimmed, before
        // MasterDetective classifies them.
        String bracketStrippedWord = SingleDynamicDelimiter.SQUARE_BRACKET_END == dynamicDelimiter ? MasterDetective.stripBrackets(word) : word.trim();
        LogElementType elementType = MasterDetective.find(bracketStrippedWord);

        // Known words, and every bracketed word even when MasterDetective cannot classify it, go
        // through the checks below; an unclassified unbracketed word can only complete a timestamp
        // or stay pending.
        if (!(elementType == LogElementType.UNKNOWN || elementType == LogElementType.NO_DATA)
                || dynamicDelimiter == SingleDynamicDelimiter.SQUARE_BRACKET_END) {

            boolean isLogLevelPresent = doesContain(dynamicDelimiterSequence, LogElementType.LOG_LEVEL);
            boolean isClassNamePresent = doesContain(dynamicDelimiterSequence, LogElementType.CLASS_NAME);
            boolean isClassNameAndLogLevelPresent = isLogLevelPresent && isClassNamePresent;

            // numbers after level and class name, or short numbers, are treated as unknown words
            if (elementType == LogElementType.NUMERIC) {
                if (isClassNameAndLogLevelPresent) {
                    unknownWords.increment(dynamicDelimiter, word);
                    return;
                }

                // A numeric word such as "42 " trims to two characters and stays pending, while a
                // longer one like "1234 " can become its own NUMERIC column.
                if (word.trim().length() <= 2) {
                    unknownWords.increment(dynamicDelimiter, word);
                    return;
                }
            }

            // A second class name or log level on the same line is kept as an unknown word, so
            // each sequence has at most one column of each.
            if (elementType == LogElementType.CLASS_NAME && isClassNamePresent
                    || elementType == LogElementType.LOG_LEVEL && isLogLevelPresent) {
                unknownWords.increment(dynamicDelimiter, word);
                return;
            }

            // Timestamp merging is tried before the flush, so pending words that form a timestamp
            // with this word are absorbed into it rather than emitted as UNKNOWN.
            if (processTimeStampCombos(word, dynamicDelimiter, dynamicDelimiterSequence, wordSequence, unknownWords)) {
                return;
            }

            // Once both a class name and a log level are in the sequence, a known word ended by a
            // space run stays pending instead of opening a new column.
            if (dynamicDelimiter == SingleDynamicDelimiter.CONSECUTIVE_SPACES && isClassNameAndLogLevelPresent) {
                unknownWords.increment(dynamicDelimiter, word);
                return;
            }

            // Pending words are flushed first so the sequence keeps line order: their UNKNOWN or
            // IGNORE column comes before the known word's column.
            handleUnknownWords(word, dynamicDelimiter, dynamicDelimiterSequence, wordSequence, unknownWords);

            addDelimiter(bracketStrippedWord, dynamicDelimiter, elementType, dynamicDelimiterSequence);
        } else {
            // An unclassified word may still complete a timestamp begun by pending words or by the
            // previous element; otherwise it joins the pending words.
            if (processTimeStampCombos(word, dynamicDelimiter, dynamicDelimiterSequence, wordSequence, unknownWords)) {
                return;
            }

            unknownWords.increment(dynamicDelimiter, word);
        }
    }

    private static boolean processTimeStampCombos(String word, DynamicDelimiter dynamicDelimiter,
            List<DynamicDelimiterElementType> dynamicDelimiterSequence, List<String> wordSequence, UnknownWords unknownWords) {

        try {
            // First case: pending words plus this word read as a timestamp, so their delimiters
            // and this one merge into one TIMESTAMP element and the buffer is emptied.
            String timeStampFormat = isTimeStamp(unknownWords, word);
            if (timeStampFormat != null) {
                List<DynamicDelimiter> prevDelimiters = unknownWords.getDelimiters();
                prevDelimiters.add(dynamicDelimiter);
                DynamicDelimiter mergedDelimiter = mergeDelimiters(prevDelimiters);
                dynamicDelimiterSequence
                        .add(new DynamicDelimiterElementType(mergedDelimiter, LogElementType.TIMESTAMP, timeStampFormat));
                unknownWords.clear();

                // If the element before the new one is also a timestamp, both are replaced by one
                // TIMESTAMP element with a combined delimiter and a joined format, e.g. a date
                // element followed by a time element.
                String mergedTimeStampFormat = isPrevAndNewElementFormsATimeStamp(dynamicDelimiterSequence);
                if (mergedTimeStampFormat != null) {
                    DynamicDelimiterElementType prevPrevDDType = dynamicDelimiterSequence
                            .get(dynamicDelimiterSequence.size() - 2);
                    DynamicDelimiterElementType prevDDType = dynamicDelimiterSequence.get(dynamicDelimiterSequence.size() - 1);

                    List<DynamicDelimiter> delimiters = Arrays.asList(prevPrevDDType.getDynamicDelimiter(), prevDDType.getDynamicDelimiter());
                    mergedDelimiter = mergeDelimiters(delimiters);

                    // Removing index size-2 first shifts the last element down, so the second
                    // remove at the new size-1 takes that one; both old elements are gone before
                    // the merged one is added.
                    dynamicDelimiterSequence.remove(dynamicDelimiterSequence.size() - 2);
                    dynamicDelimiterSequence.remove(dynamicDelimiterSequence.size() - 1);
                    dynamicDelimiterSequence
                            .add(new DynamicDelimiterElementType(mergedDelimiter, LogElementType.TIMESTAMP, mergedTimeStampFormat));
                }

                return Boolean.TRUE;
            }

            // Second case: the previous element's trailing words, as many as its delimiter's space
            // count, joined by spaces and followed by this word, read as a timestamp; the previous
            // element is then replaced by a TIMESTAMP element with both delimiters merged.
            timeStampFormat = isPrevElementAndCurrentWordTimeStamp(dynamicDelimiterSequence, wordSequence, word);
            if (timeStampFormat != null) {
                DynamicDelimiterElementType prevDDType = dynamicDelimiterSequence.get(dynamicDelimiterSequence.size() - 1);
                DynamicDelimiter mergedDelimiter = mergeDelimiters(Arrays.asList(prevDDType.getDynamicDelimiter(), dynamicDelimiter));

                dynamicDelimiterSequence.remove(dynamicDelimiterSequence.size() - 1);
                dynamicDelimiterSequence
                        .add(new DynamicDelimiterElementType(mergedDelimiter, LogElementType.TIMESTAMP, timeStampFormat));

                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed in processTimeStampCombos(): " + ExceptionUtil.getBriefDetails(e));
        }

        return Boolean.FALSE;
    }

    private static String isPrevAndNewElementFormsATimeStamp(List<DynamicDelimiterElementType> dynamicDelimiterSequence) {

        try {
            if (dynamicDelimiterSequence.size() < 2) {
                return null;
            }

            DynamicDelimiterElementType prevPrevDDType = dynamicDelimiterSequence.get(dynamicDelimiterSequence.size() - 2);
            DynamicDelimiterElementType prevDDType = dynamicDelimiterSequence.get(dynamicDelimiterSequence.size() - 1);

            if (!(prevDDType.getElementType() == LogElementType.TIMESTAMP && prevPrevDDType.getElementType() == LogElementType.TIMESTAMP)
                    ) {
                return null;
            }

            // The separator between the two formats is the spaces the earlier delimiter spans
            // beyond those already inside its own format; for a delimiter spanning 2 spaces and a
            // format holding 1 whitespace, one space is inserted.
            String lastDelimiter = findLastDelimiter(prevPrevDDType.getMetadata(), prevPrevDDType.getDynamicDelimiter());

            return prevPrevDDType.getMetadata() + lastDelimiter + prevDDType.getMetadata();
        } catch (Exception e) {
            s_logger.error("Failed in isPrevAndNewElementFormsATimeStamp(): " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    private static String findLastDelimiter(String metadata, DynamicDelimiter dynamicDelimiter) {

        int whiteSpacesInMetaData = countWhitespaces(metadata);
        int diffSpacesCount = dynamicDelimiter.getSpaceCount() - whiteSpacesInMetaData;

        StringBuilder builder = new StringBuilder();
        // A zero or negative difference yields an empty separator.
        for (int counter = 0; counter < diffSpacesCount; counter++) {
            builder.append(SPACE_WORD);
        }

        return builder.toString();
    }

    public static int countWhitespaces(String word) {

        int count = 0;
        for (char c : word.toCharArray()) {
            if (Character.isWhitespace(c)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Checks if previous words followed by the new word form a date and or time stamp
     * 
     * @param unknownWords
     * @param word
     * @return
     */
    private static String isTimeStamp(UnknownWords unknownWords, String word) {
        try {
            if (unknownWords.getCount() == 0) {
                return null;
            }

            // Pending words are joined with no separator because each already ends with its own
            // delimiter characters.
            StringBuilder text = new StringBuilder();
            for (String prevWord : unknownWords.getWords()) {
                text.append(prevWord);
            }

            text.append(word);

            return TimestampDetective.doDetect(text.toString().trim());
        } catch (Exception e) {
            s_logger.error("Failed in isDateAndTimeStamp: , " + word + ", exception: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * Checks if previous delimiter element (which is holding timestamp) along with current words form a timestamp
     * 
     * @param dynamicDelimiterSequence
     * @param wordSequence
     * @param word
     * @return
     */
    private static String isPrevElementAndCurrentWordTimeStamp(List<DynamicDelimiterElementType> dynamicDelimiterSequence,
            List<String> wordSequence, String word) {

        try {
            if (dynamicDelimiterSequence.size() < 1) {
                return null;
            }

            DynamicDelimiter prevDelimiter =
                    dynamicDelimiterSequence.get(dynamicDelimiterSequence.size() - 1).getDynamicDelimiter();
            // A previous delimiter spanning no spaces gives no words to join, so this case is
            // skipped.
            if (prevDelimiter.getSpaceCount() == 0) {
                return null;
            }

            // The start is clamped at 0, so a space count larger than the number of words seen
            // takes all of them.
            int start = Math.max(wordSequence.size() - prevDelimiter.getSpaceCount(), 0);
            List<String> subList = wordSequence.subList(start, wordSequence.size());
            String text = String.join(SPACE_WORD, subList);

            text += word;

            return TimestampDetective.doDetect(text.trim());
        } catch (Exception e) {
            s_logger.error("Failed in isDateAndTimeStamp: , " + word + ", exception: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * Flushes pending unknown words into the sequence once a known word is found. A single pending separator word
     * becomes an 'IGNORE' element; otherwise the pending delimiters are merged into one 'UNKNOWN' element.
     * 
     * @param word
     * @param dynamicDelimiter
     * @param dynamicDelimiterSequence
     * @param wordSequence
     * @param unknownWords
     */
    private static void handleUnknownWords(String word, DynamicDelimiter dynamicDelimiter,
            List<DynamicDelimiterElementType> dynamicDelimiterSequence, List<String> wordSequence,
            UnknownWords unknownWords) {

        try {
            String prevWord = unknownWords.lastWord();
            if (unknownWords.getCount() == 1 && SeparatorChar.isSeparatorChar(prevWord)) {
                DynamicDelimiter prevDelimiter = unknownWords.lastDelimiter();

                dynamicDelimiterSequence.add(new DynamicDelimiterElementType(prevDelimiter, LogElementType.IGNORE));
                unknownWords.clear();
            } else if (unknownWords.getCount() > 0) {
                List<DynamicDelimiter> prevDelimiters = unknownWords.getDelimiters();
                DynamicDelimiter delimiter = mergeDelimiters(prevDelimiters);
                dynamicDelimiterSequence.add(new DynamicDelimiterElementType(delimiter, LogElementType.UNKNOWN));
                unknownWords.clear();
            }
        } catch (Exception e) {
            s_logger.error("Failed to handleUnknownWords(): " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Adds a delimiter
     * 
     * @param bracketStrippedWord
     * @param dynamicDelimiter
     * @param elementType
     * @param dynamicDelimiterSequence
     */
    private static void addDelimiter(String bracketStrippedWord, DynamicDelimiter dynamicDelimiter, LogElementType elementType,
            List<DynamicDelimiterElementType> dynamicDelimiterSequence) {
        DynamicDelimiterElementType ddType = new DynamicDelimiterElementType(dynamicDelimiter, elementType);

        // Only TIMESTAMP elements carry metadata, the detected format, which is later joined when
        // adjacent timestamps merge.
        if (elementType == LogElementType.TIMESTAMP) {
            String timeStampFormat = TimestampDetective.doDetect(bracketStrippedWord);
            ddType.setMetadata(timeStampFormat);
        }

        dynamicDelimiterSequence.add(ddType);
    }

    /**
     * 
     * Check if supplied <code>DynamicDelimiterElementType<code> type <code>elementType<code> is available sequence <code>dynamicDelimiterSequence<code>
     * 
     * 
     * @param dynamicDelimiterSequence
     * @param elementTypes
     * @return
     */
    public static boolean doesContain(List<DynamicDelimiterElementType> dynamicDelimiterSequence,
            LogElementType... elementTypes) {
        try {
            // True when any of the given types appears anywhere in the sequence; a failure, such
            // as a null sequence, yields false.
            for (LogElementType logElementType : elementTypes) {
                for (DynamicDelimiterElementType dynamicDelimiterElementType : dynamicDelimiterSequence) {
                    if (dynamicDelimiterElementType.getElementType() == logElementType) {
                        return Boolean.TRUE;
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in doesContain: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Merges given collection of {@link DynamicDelimiter} into a single {@link DynamicDelimiter} of type
     * {@link ComboDynamicDelimiter}
     * 
     * @param delimiters
     * @return
     */
    public static DynamicDelimiter mergeDelimiters(List<DynamicDelimiter> delimiters) {
        if (delimiters != null && !delimiters.isEmpty()) {
            // One delimiter is returned unwrapped, two or more are wrapped in a
            // ComboDynamicDelimiter in list order, and a null or empty list gives null.
            if (delimiters.size() == 1) {
                return delimiters.get(0);
            }

            ComboDynamicDelimiter comboDynamicDelimiter = new ComboDynamicDelimiter();
            for (DynamicDelimiter delimiter : delimiters) {
                comboDynamicDelimiter.add(delimiter);
            }

            return comboDynamicDelimiter;
        }

        return null;
    }

    /**
     * Find on occurance of the same delimited patter - as this could be the winning sequence
     * 
     * @param parsingLogicMap
     * @return
     */
    private static List<DynamicDelimiterElementType> findMostOccurance(
            Map<List<DynamicDelimiterElementType>, List<Integer>> parsingLogicMap) {

        if (parsingLogicMap == null || parsingLogicMap.size() == 0) {
            return null;
        }

        List<DynamicDelimiterElementType> winner = null;
        List<DynamicDelimiterElementType> secondWinner = null;
        int winnerMatchingCount = -1;
        int secondWinnerMatchingCount = -1;

        int totalMatchingCount = 0;

        // A count equal to the winner's does not displace it, so among tied patterns the first in
        // HashMap iteration order, which is unspecified, wins.
        for (List<DynamicDelimiterElementType> delimiters : parsingLogicMap.keySet()) {
            int currentMatchingLineCount = parsingLogicMap.get(delimiters).size();

            totalMatchingCount += currentMatchingLineCount;

            if (currentMatchingLineCount > winnerMatchingCount) {
                secondWinner = winner;
                secondWinnerMatchingCount = winnerMatchingCount;

                winner = delimiters;
                winnerMatchingCount = currentMatchingLineCount;
            } else if (currentMatchingLineCount > secondWinnerMatchingCount) {
                secondWinner = delimiters;
                secondWinnerMatchingCount = currentMatchingLineCount;
            }
        }

        //no pattern could be detected - treat the whole row as message
        if (winner.size() == 1 && winner.get(0).getDynamicDelimiter() == SingleDynamicDelimiter.EOL) {
            // When the top pattern is only an EOL message column, a runner-up covering at least
            // 15% of the grouped lines is preferred; e.g. 60 and 20 of 100 lines gives 20% and
            // returns the runner-up.
            float secondWinnerMatchingPercentage = 100 * ((float) secondWinnerMatchingCount / totalMatchingCount);
            if (secondWinnerMatchingPercentage >= 15) {
                return secondWinner;
            }
        }

        if (secondWinner != null && winnerMatchingCount > 0) {
            // A runner-up within 10% of the winner's count and with fewer columns is preferred;
            // e.g. 50 against 46 gives a gap of 8% and picks the shorter pattern, while 50 against
            // 45 gives exactly 10% and keeps the winner.
            int gap = Math.max(0, winnerMatchingCount - secondWinnerMatchingCount);
            double gapPctOfWinner = (gap * 100.0) / winnerMatchingCount;
            if (gapPctOfWinner < 10.0 && secondWinner.size() < winner.size()) {
                return secondWinner;
            }
        }

        // Require that the winner is truly dominant: if the top pattern matches less than 40% of lines,
        // no clear delimited structure exists.
        double winnerShare = (winnerMatchingCount * 100.0) / totalMatchingCount;
        // For example, 35 of 100 lines is 35% and yields null even though it is the largest group.
        if (winnerShare < 40.0) {
            return null;
        }

        return winner;
    }

    private static void findMessageField(List<DynamicDelimiterElementType> winningPattern) {

        try {
            // An existing MESSAGE column is kept; otherwise the last UNKNOWN column, found by
            // scanning from the end, is renamed MESSAGE, and a pattern with neither is left as it
            // is.
            for (DynamicDelimiterElementType dynamicDelimiterElementType : winningPattern) {
                if (dynamicDelimiterElementType.getElementType() == LogElementType.MESSAGE) {
                    return;
                }
            }

            for (int i = winningPattern.size() - 1; i >= 0; i--) {
                DynamicDelimiterElementType dynamicDelimiterElementType = winningPattern.get(i);
                if (dynamicDelimiterElementType.getElementType() == LogElementType.UNKNOWN) {
                    dynamicDelimiterElementType.setElementType(LogElementType.MESSAGE);
                    break;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in findMessageField(): " + ExceptionUtil.getDetails(e));
        }
    }
}
