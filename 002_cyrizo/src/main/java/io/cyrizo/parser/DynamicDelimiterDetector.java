package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.detective.MasterDetective;
import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.entity.DynamicDelimiter;
import io.cyrizo.entity.DynamicDelimiterElementType;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.SeparatorChar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicDelimiterDetector{

	public static final int MAX_LINES_TO_LEARN = 100;
	public static final String SEP = ";";
	public static final char SPACE = ' ';
	public static final String SPACE_WORD = new String(SPACE + "");
	public static final char TAB = '\t';
	public static final char SQUARE_BRACKET_START = '[';
	public static final char SQUARE_BRACKET_END = ']';

	
	private static final Logger s_logger = LogManager.getLogger(DynamicDelimiterDetector.class);
	
	protected static boolean isSuccess(List<DynamicDelimiterElementType> result) {
		if (result == null || 
				result.size() < CyriZoOrchestrator.MIN_COLUMNS || 
				result.size() > CyriZoOrchestrator.MAX_COLUMNS) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	protected static List<DynamicDelimiterElementType> detect(List<String> rawLog){
		long startTime = System.currentTimeMillis();
		try {
			// Only the first 100 lines are studied, and at most 100 from the end; a log of 100
			// lines or fewer gives the same window both times.
			int rowSize = Math.min(rawLog.size(), MAX_LINES_TO_LEARN);
			
			List<String> topLines = rawLog.subList(0, Math.min(rowSize, rawLog.size()));
			List<DynamicDelimiterElementType> result = detectTrimmedLog(topLines);
			// A result counts only if its column count lies between MIN_COLUMNS and MAX_COLUMNS
			// inclusive; otherwise the tail of the log gets a second try.
			if (isSuccess(result)) {
				return result;
			}
			
			List<String> bottomLines = rawLog.subList(rawLog.size() - rowSize, rawLog.size());
			result = detectTrimmedLog(bottomLines);
			if (isSuccess(result)) {
				return result;
			}
			
			// Null means neither window produced a usable pattern; an exception also ends in null,
			// and the timing is logged either way.
			return null;

		} catch(Exception e) {
			s_logger.error("Failed in detect(): " + ExceptionUtil.getDetails(e));
			return null;
		} finally {
			s_logger.info("DynamicDelimiterDetector analysis took (ms): " + (System.currentTimeMillis() - startTime));
		}
	}

	public static List<DynamicDelimiterElementType> detectTrimmedLog(List<String> rawLog){
		List<DynamicDelimiterElementType> delimiterSequence;
		AtomicInteger unknownWordCount;
		String word, prevWord, prevPrevWord, logLine;
		// Lines whose sequences are equal lists share one key, so the row lists count how many
		// lines follow each pattern; the row numbers are relative to the window passed in.
		Map<List<DynamicDelimiterElementType>, List<Integer>> allDelimitersSequence = new HashMap<List<DynamicDelimiterElementType>, List<Integer>>();

		for(int row = 0; row < rawLog.size(); row++) {
			logLine = rawLog.get(row);
			if(ListViewParser.isStackTrace(logLine)) {
				continue;
			}

			prevWord = prevPrevWord = word = null;
			delimiterSequence = new ArrayList<DynamicDelimiterElementType>();
			unknownWordCount = new AtomicInteger(0);

			int prevWordEndIndex = 0, index = 0;
			int consecutiveSpaceCount = 0;
			char character;
			DynamicDelimiter dynamicDelimiter = null;
			// Inside square brackets, spaces and tabs do not end a word, so a bracketed timestamp
			// stays one word until its closing bracket.
			boolean eow = Boolean.FALSE, isSquareBracketStarted = Boolean.FALSE;

			while(index < logLine.length()) {
				character = logLine.charAt(index);

				if(character == SQUARE_BRACKET_START) {
					isSquareBracketStarted = Boolean.TRUE;
				}
				//identify if a column exists with a space
				//make sure we are not in the square bracket because we do not want to split timestamp
				else if(character == SPACE && !isSquareBracketStarted) {
					eow = Boolean.TRUE;
					consecutiveSpaceCount = consequetiveSpaceCount(logLine, index);
					// A run of 3 or more spaces is a column gap; a run of 1 or 2 counts as a
					// single space.
					dynamicDelimiter = (consecutiveSpaceCount > 2 ? DynamicDelimiter.CONSECUTIVE_SPACES : DynamicDelimiter.SPACE_1);
				}
				//identify if a column exists with a tab
				//make sure we are not in the square bracket because we do not want to split timestamp
				else if(character == TAB && !isSquareBracketStarted) {
					eow = Boolean.TRUE;
					dynamicDelimiter = DynamicDelimiter.TAB;
				}
				//identify the end of square bracket i.e. end of timestamp
				else if(isSquareBracketStarted && character == SQUARE_BRACKET_END) {
					eow = Boolean.TRUE;
					dynamicDelimiter = DynamicDelimiter.SQUARE_BRACKET_END;
					isSquareBracketStarted = Boolean.FALSE;
				}

				// The whole run of spaces is skipped, so each word keeps its trailing delimiter.
				// For "a   b", index jumps from 1 to 4 and the word is "a   ".
				index += (consecutiveSpaceCount > 0 ? consecutiveSpaceCount : 1);

				//End Of Word found - build delimiters
				if(eow) {
					word = logLine.substring(prevWordEndIndex, index);
					prevWordEndIndex = index;
					eow = Boolean.FALSE;
					buildDelimiters(word, prevWord, prevPrevWord, unknownWordCount, dynamicDelimiter, delimiterSequence);
					prevPrevWord = prevWord;
					prevWord = word;
					word = null;
					consecutiveSpaceCount = 0;
				}
			}

			// Text after the last delimiter never becomes a word; an EOL message column is
			// appended only when unknown words are still pending.
			if(unknownWordCount.get() > 0) {
				delimiterSequence.add(new DynamicDelimiterElementType(DynamicDelimiter.EOL, LogElementType.MESSAGE));
			}

			// Blank lines and lines without any delimiter add nothing. If no line is recorded, the
			// winner is null and findMessageField logs the failure.
			if(delimiterSequence.size() > 0) {
				List<Integer> rows = allDelimitersSequence.get(delimiterSequence);
				rows = (rows == null ? new ArrayList<Integer>() : rows);
				rows.add(row);
				allDelimitersSequence.put(delimiterSequence, rows);
			}
		}

		List<DynamicDelimiterElementType> winningPattern = findMostOccurance(allDelimitersSequence);
		findMessageField(winningPattern);
		return winningPattern;
	}	
	
	 //check how many consequetive spaces exists from the line
	private static int consequetiveSpaceCount(String logLine, int index) {
		// The count includes the space at index, so it is never below 1.
		int consecutiveSpaces = 1;
		try {
			while(++index < logLine.length()) {
				char character = logLine.charAt(index);
				if(character != SPACE) {
					break;
				}
				consecutiveSpaces++;
			}
		} catch(Exception e) {
			s_logger.error("Failed in isConsequetiveSpaces: " + ExceptionUtil.getDetails(e));
		}

		return consecutiveSpaces;
	}	

	//Builds the delimiters
	private static void buildDelimiters(String word, String prevWord, String prevPrevWord, AtomicInteger unknownWordCount, 
			DynamicDelimiter dynamicDelimiter, List<DynamicDelimiterElementType> dynamicDelimiterSequence) {
		
		String bracketStrippedWord = (DynamicDelimiter.SQUARE_BRACKET_END == dynamicDelimiter ? MasterDetective.stripBrackets(word) : word);
		LogElementType elementType = MasterDetective.find(bracketStrippedWord);

		//known element types and square bracketed words become delimiters
		if((elementType != LogElementType.UNKNOWN && elementType != LogElementType.NO_DATA) || dynamicDelimiter == DynamicDelimiter.SQUARE_BRACKET_END ) {

			final boolean isLogLevelPresent = doesContain(dynamicDelimiterSequence, LogElementType.LOG_LEVEL);
			final boolean isClassNamePresent = doesContain(dynamicDelimiterSequence, LogElementType.CLASS_NAME);
			// True only when both LOG_LEVEL and CLASS_NAME are already in the sequence.
			final boolean isClassNameOrLogLevelPresent = isLogLevelPresent && isClassNamePresent;

			//numbers after class name and log level are skipped, short numbers count as unknown words
			if(elementType == LogElementType.NUMERIC ) {
				if(isClassNameOrLogLevelPresent) {
					return;
				} 
				else if(word.trim().length() <= 2) {
					unknownWordCount.incrementAndGet();
					return;
				}
			}


			//a repeated CLASS_NAME or LOG_LEVEL is treated as an unknown word
			if((elementType == LogElementType.CLASS_NAME && isClassNamePresent) || 
					(elementType == LogElementType.LOG_LEVEL && isLogLevelPresent)) {
				unknownWordCount.incrementAndGet();
				return;
			}		


			//consequetive spaces should not be used as delimiter within entire category
			if(dynamicDelimiter == DynamicDelimiter.CONSECUTIVE_SPACES && isClassNameOrLogLevelPresent) {
				unknownWordCount.incrementAndGet();
				return;
			}


			//handle the delimiters found so far
			handleUnknownWord(unknownWordCount, word, prevWord, prevPrevWord, dynamicDelimiter, 
					dynamicDelimiterSequence);

			//add current word delimiter to pipeline
			addDelimiter(word, bracketStrippedWord, dynamicDelimiter, elementType, dynamicDelimiterSequence);
		} 

		//store timestamp of 2 words
		else if(isPreviousElementTimeStamp(dynamicDelimiterSequence) && 
				StringUtil.isValid(isDateAndTimeStamp(prevWord, word))) {
			
			// Words keep their trailing delimiters, so joining them rebuilds the original spacing
			// before detection.
			final String timeStampFormat = isDateAndTimeStamp(prevWord, word);

			//remove the last timestamp delimiter, it is replaced by the two word timestamp
			dynamicDelimiterSequence.remove(dynamicDelimiterSequence.size() -1);

			//add date/timestamp delimiter to pipeline
			dynamicDelimiterSequence.add
			(new DynamicDelimiterElementType(DynamicDelimiter.SPACE_2, LogElementType.TIMESTAMP, timeStampFormat));
		}

		//store timestamp of last 3 words
		else if(StringUtil.isValid(isDateAndTimeStamp(prevPrevWord, prevWord, word))) {

			final String timeStampFormat = isDateAndTimeStamp(prevPrevWord, prevWord, word);

			// The two earlier words of the timestamp are taken back from the unknown count, so
			// only words before them become an UNKNOWN column.
			unknownWordCount.decrementAndGet();
			unknownWordCount.decrementAndGet();

			//handle the previous word delimiters
			if(unknownWordCount.get() > 0) {
				final DynamicDelimiter spaceDelimiter = DynamicDelimiter.findSpace(unknownWordCount.get());
				dynamicDelimiterSequence.add(new DynamicDelimiterElementType(spaceDelimiter, LogElementType.UNKNOWN));
				unknownWordCount.set(0);
			}

			//add date-time delimiter to pipeline
			dynamicDelimiterSequence.add
			(new DynamicDelimiterElementType(DynamicDelimiter.SPACE_3, LogElementType.TIMESTAMP, timeStampFormat));
		}	
		//consequetive spaces should not be used as delimiter within entire category
		else if(dynamicDelimiter == DynamicDelimiter.CONSECUTIVE_SPACES && 
				!doesContain(dynamicDelimiterSequence, LogElementType.LOG_LEVEL, LogElementType.CLASS_NAME)) {
			
			//handle the delimiters found so far
			handleUnknownWord(unknownWordCount, word, prevWord, prevPrevWord, dynamicDelimiter, 
					dynamicDelimiterSequence);

			//add current word delimiter to pipeline
			addDelimiter(word, bracketStrippedWord, dynamicDelimiter, elementType, dynamicDelimiterSequence);
		}	
		else {
			// Plain words are not recorded one by one; they pile up until the next delimiter turns
			// them into a single column.
			unknownWordCount.incrementAndGet();
		}
	}

	private static void handleUnknownWord(AtomicInteger unknownWordCount, String word, String prevWord, 
			String prevPrevWord, DynamicDelimiter dynamicDelimiter, List<DynamicDelimiterElementType> dynamicDelimiterSequence) {
		
		//handle the previous word delimiters here
		if(unknownWordCount.get() > 0) {
			final DynamicDelimiter spaceDelimiter = DynamicDelimiter.findSpace(unknownWordCount.intValue());
			
			// A lone unknown word that is a separator character becomes an IGNORE column.
			if (unknownWordCount.get() == 1 && SeparatorChar.isSeparatorChar(prevWord)) {
				dynamicDelimiterSequence.add(new DynamicDelimiterElementType(spaceDelimiter, LogElementType.IGNORE));
			} else {
				dynamicDelimiterSequence.add(new DynamicDelimiterElementType(spaceDelimiter, LogElementType.UNKNOWN));
			}
		}
		// Reset even when nothing was pending, so the next column starts counting from zero.
		unknownWordCount.set(0);
	}

	private static void addDelimiter(String word, String bracketStrippedWord, DynamicDelimiter dynamicDelimiter, 
			LogElementType elementType, List<DynamicDelimiterElementType> dynamicDelimiterSequence) {
		final DynamicDelimiterElementType ddType = new DynamicDelimiterElementType(dynamicDelimiter, elementType);
		
		if(elementType == LogElementType.TIMESTAMP) {
			// The format is detected on the word without brackets, so bracketed timestamps get the
			// same format as bare ones.
			String timeStampFormat = TimestampDetective.doDetect(bracketStrippedWord.trim());
			ddType.setMetadata(timeStampFormat);
		}
		
		dynamicDelimiterSequence.add(ddType);
	}

	public static boolean doesContain(List<DynamicDelimiterElementType> dynamicDelimiterSequence, LogElementType... elementTypes) {
		// True as soon as any of the given types appears.
		try {
			for(LogElementType logElementType : elementTypes) {
				for(DynamicDelimiterElementType dynamicDelimiterElementType : dynamicDelimiterSequence) {
					if(dynamicDelimiterElementType.getElementType() == logElementType) {
						return Boolean.TRUE;
					}
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed in doesContain: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	private static boolean isPreviousElementTimeStamp(List<DynamicDelimiterElementType> dynamicDelimiterSequence) {
		try {
			if(dynamicDelimiterSequence.isEmpty()) {
				return Boolean.FALSE;
			}

			DynamicDelimiterElementType dynamicDelimiter = dynamicDelimiterSequence.get(dynamicDelimiterSequence.size()-1);
			if(dynamicDelimiter.getElementType() != LogElementType.TIMESTAMP) {
				return Boolean.FALSE;
			}
		} catch(Exception e) {
			s_logger.error("Failed in isPreviousElementTimeStamp: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;

		}
		return Boolean.TRUE;
	}


	private static String isDateAndTimeStamp(String prevWord, String word) {
		try {
			final String text = new StringBuilder(prevWord).append(word).toString();
			return TimestampDetective.doDetect(text.trim());
		} catch(Exception e) {
			s_logger.error("Failed in isDateAndTimeStamp: " + prevWord + ", " + word + ", exception: " + ExceptionUtil.getDetails(e));
		}

		return null;
	}

	private static String isDateAndTimeStamp(String prevPrevWord, String prevWord, String word) {
		try {
			if(prevPrevWord == null || prevWord == null || word == null ) {
				return null;
			}
			
			final String text = new StringBuilder(prevPrevWord).append(prevWord).append(word).toString();
			return TimestampDetective.doDetect(text.trim());

		} catch(Exception e) {
			s_logger.error("Failed in isDateAndTimeStamp: " + prevWord + ", " + word + ", exception: " + ExceptionUtil.getDetails(e));
		}

		return null;
	}
	
	private static List<DynamicDelimiterElementType> findMostOccurance(Map<List<DynamicDelimiterElementType>, List<Integer>> parsingLogicMap){
		if (parsingLogicMap == null || parsingLogicMap.size() == 0){
			return null;
		}
		
		List<DynamicDelimiterElementType> winner = null;
		List<DynamicDelimiterElementType> secondWinner = null;
		int winnerMatchingCount = -1, secondwinnerMatchingCount = -1, totalMatchingCount = 0;
		int matchingLines;
		
		for(List<DynamicDelimiterElementType> delimiters : parsingLogicMap.keySet()) {
			
			matchingLines = parsingLogicMap.get(delimiters).size();
			totalMatchingCount += matchingLines;
			
			// Strict comparison: with tied counts, the pattern met first in HashMap iteration
			// order wins.
			if (winnerMatchingCount < matchingLines){
				
				//this is current winner
				if (winner != null){
					// The second winner is the winner this one displaced.
					secondWinner = winner;
					secondwinnerMatchingCount = parsingLogicMap.get(secondWinner).size();
				}
				
				winnerMatchingCount = matchingLines;
				winner = delimiters;
			}
		}
		
		//if the potential winner parsing logic is just an end of line message
		if (winner.size() == 1 && winner.get(0).getDynamicDelimiter() == DynamicDelimiter.EOL) {
			// A pattern that is only an end-of-line message gives way when the displaced winner
			// covers at least 15% of all grouped lines. For 100 lines with 60 EOL-only and 20 in
			// the displaced winner, 20% is returned. With no displaced winner the count stays -1,
			// the percentage is negative, and the EOL pattern stays.
			final float secondWinnerMatchingPercentage = 100.0F * ((float)secondwinnerMatchingCount / totalMatchingCount);
			if (secondWinnerMatchingPercentage >= 15.0F){
				return secondWinner;
			}
		}
		
		return winner;
	}
	
	//find the message field and replace the last unknown element as message
	private static void findMessageField(List<DynamicDelimiterElementType> winningPattern) {	
		try {
			// An existing MESSAGE column is kept as is.
			for(DynamicDelimiterElementType dynamicDelimiterElementType : winningPattern) {
				if(dynamicDelimiterElementType.getElementType() == LogElementType.MESSAGE) {
					return;
				}
			}

			for(int i = winningPattern.size() - 1; i >= 0; i--) {
				final DynamicDelimiterElementType dynamicDelimiterElementType = winningPattern.get(i);
				if(dynamicDelimiterElementType.getElementType() == LogElementType.UNKNOWN) {
					// The element is changed in place; the same object is also a key in the
					// grouping map.
					dynamicDelimiterElementType.setElementType(LogElementType.MESSAGE);
					return;
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed in findMessageField(): " + ExceptionUtil.getDetails(e));
		}
	}
}
