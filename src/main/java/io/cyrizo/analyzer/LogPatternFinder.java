package io.cyrizo.analyzer;

import com.renvalor.util.StringUtil;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.util.CyriZoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class to identify frequently occurring patterns (duplicate/similar log lines)
 * in parsed log files.
 *
 * Works on cleaned and normalized log text to detect repetitive structures, such as
 * duplicate messages with variable words replaced by `*`.
 */
public class LogPatternFinder {
	
    
    private static final double STABILITY_THRESHOLD = 0.2; // 20% stability
    private static final Logger s_logger = LogManager.getLogger(LogPatternFinder.class);
    public static final int EXACT_DUPLICATE_MIN_COUNT = 3;

   
    /**
     * Finds frequent patterns in the given log lines and stores the results in the view analytics.
     *
     * @param cyriZo The CyriZo object containing the parsed log content.
     * @return A map of identified duplicate or frequent patterns mapped to their occurrence count.
     */
    public static Map<String, Integer> findPatterns(CyriZo cyriZo) {

    	long startTime = System.currentTimeMillis();
    	
    	try {
	        List<String> logLines = CyriZoUtil.readLogLines(cyriZo);
	
	        Map<String, Integer> result = findPatterns(logLines);
	        // Only LIST_VIEW and TABLE_VIEW store the result, each in its own view's analytics; any
	        // other view returns it without storing it anywhere.
	        switch (cyriZo.getCyriZoView()) {
	        case LIST_VIEW:
	        	cyriZo.getTextViewLogAnalytics().setDuplicatePattern(result);
	        	return result;
	        case TABLE_VIEW:
	        	break;
	        default:
	        	return result;
	        }
	        cyriZo.getTableViewLogAnalytics().setDuplicatePattern(result);
	        
	        return result;
    	} finally {
    		// Runs even when reading the log lines throws, so the elapsed time is logged on
    		// failure too.
    		s_logger.info("Time Taken in findPatterns (ms): "+(System.currentTimeMillis() - startTime));
    	}
    }

    /**
     * Finds frequently occurring (duplicate) patterns in a given list of log lines.
     *
     * The method normalizes log lines and identifies
     * patterns that repeat frequently across the log.
     *
     * @param logLines The list of log lines to analyze.
     * @return A map containing duplicate patterns and their occurrence count.
     */
    public static Map<String, Integer> findPatterns(List<String> logLines) {
        return computeTokenFrequencyPatterns(logLines);
    }

    /**
     * Computes frequent log line patterns by analyzing token frequency per position.
     * Normalizes lines, tokenizes, and generalizes patterns.
     * Filters out patterns without any letter or digit.
     *
     * @param logLines List of raw log lines
     * @return Map of pattern strings and their frequencies
     */
    private static Map<String, Integer> computeTokenFrequencyPatterns(List<String> logLines) {
    	
    	long startTime = System.currentTimeMillis();

    	Map<String, Integer> patternCounts = new HashMap<>();
        Map<String, Integer> exactMatchCounter = new HashMap<>();
        
        Map<Integer, List<List<String>>> linesByTokenLength = new HashMap<>();

        long totalNormalizationTime = 0;
        // Normalize and tokenize
        for (String line : logLines) {
        	if (!StringUtil.isValid(line))
        		continue;
        	
            // Exact repeats are counted on the raw line, before normalization, so lines that
            // differ in any character are counted apart.
            exactMatchCounter.put(line, exactMatchCounter.getOrDefault(line, 0) + 1);
            long normalizationStartTime = System.currentTimeMillis();
            String normalized = LogLineNormalizer.normalizeLogLine(line);
            totalNormalizationTime += (System.currentTimeMillis() - normalizationStartTime);
            String[] rawTokens = normalized.split("\\s+");
            
            //since we are tokenizing the log line, we need to compress the star tokens into single star
            List<String> tokens = new ArrayList<>();
            for (String token : rawTokens) {
                // Any token that starts with "*" and is longer than one character becomes a single
                // "*", e.g. "*ms" or "*:*" both become "*".
                tokens.add(token.startsWith("*") && token.length() > 1 ? "*" : token);
            }

            // Lines are grouped by token count so that positions line up in the per-position
            // frequency pass; lines of different lengths are never compared with each other.
            linesByTokenLength
                    .computeIfAbsent(tokens.size(), k -> new ArrayList<>())
                    .add(tokens);
        }
        
        s_logger.info("Time Taken for Normalization (ms): "+totalNormalizationTime);
        s_logger.info("Time Taken to Normalize & Tokenize Log (ms): "+(System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

 
        Map<String, Integer> generalizedPatterns = generalizeByStableTokenPositions(linesByTokenLength);
        patternCounts.putAll(generalizedPatterns);
        s_logger.info("Time Taken to generalize (ms): "+(System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        
        // A raw line seen fewer than 3 times is left to the generalized patterns; e.g. a line seen
        // twice is not an exact repeat.
        Map<String, Integer> exactRepeats = exactMatchCounter.entrySet().stream()
                .filter(e -> e.getValue() >= EXACT_DUPLICATE_MIN_COUNT)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        
        s_logger.info("Time Taken to do exact repeats (ms): "+(System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        // Drop a generalized pattern when an exact repeat already accounts for all of its lines
        for (String exact : exactRepeats.keySet()) {
        	 String normalized = LogLineNormalizer.normalizeLogLine(exact);
        	 if (patternCounts.containsKey(normalized)) {
        		 // A generalized pattern is dropped only when its count equals the exact count; if
        		 // other lines also generalized to it, both entries stay.
        		 if (patternCounts.get(normalized).equals(exactRepeats.get(exact))) {
        			 patternCounts.remove(normalized);
        		 }
        	 }
        }
        // Added after the generalized patterns, so an exact line that equals a generalized key
        // overwrites that key's count.
        patternCounts.putAll(exactRepeats);
        s_logger.info("Time Taken to exact repeates (ms): "+(System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        // Filter invalid patterns
        patternCounts.entrySet().removeIf(e -> e.getValue() == 1);
        // Drops patterns made only of wildcards and punctuation, e.g. "* - *".
        patternCounts.entrySet().removeIf(e -> !e.getKey().matches(".*[a-zA-Z0-9].*"));

        // Collapse consecutive wildcard sequences and merge the resulting duplicates
        patternCounts = patternCounts.entrySet().stream()
        .collect(Collectors.toMap(
        	    e -> e.getKey()
        	          .replaceAll("(\\*\\.\\*){2,}", "*.*")
        	          .replaceAll("(\\*){2,}", "*")
        	          .replaceAll("(\\.\\*){2,}", ".*"),
        	    Map.Entry::getValue,
        	    Integer::sum
        	));
        // Keys made equal by the wildcard collapse above were merged by summing, e.g. "a ** b" (2)
        // and "a * b" (3) become "a * b" (5).
        Map<String, Integer> result = removeRedundantParents(patternCounts);
        s_logger.info("Time Taken to fo final cleanup (ms): "+(System.currentTimeMillis() - startTime));
        return result;
    }

    /**
     * For each token-count group, a position counts as stable when its most frequent token fills
     * at least 80% of the lines. Stable positions keep each line's own token, and all other
     * positions become "*". Example: 10 lines, "ERROR" at position 0 in 9 of them gives 0.9, so
     * the position is kept; a distinct id at position 2 gives 1/10 = 0.1 and becomes "*". A line
     * whose own token differs at a stable position keeps that token.
     */
    private static Map<String, Integer> generalizeByStableTokenPositions(Map<Integer, List<List<String>>> linesByLength) {
        Map<String, Integer> result = new HashMap<>();
        double STABILITY_THRESHOLD = 0.8; // 80%

        for (Map.Entry<Integer, List<List<String>>> entry : linesByLength.entrySet()) {
            List<List<String>> lines = entry.getValue();
            // Every token list in this group has exactly tokenCount entries, so tokens.get(i)
            // below stays in range.
            int tokenCount = entry.getKey();

            List<Map<String, Integer>> positionFrequency = new ArrayList<>(tokenCount);
            for (int i = 0; i < tokenCount; i++) positionFrequency.add(new HashMap<>());

            // Collect frequencies
            for (List<String> tokens : lines) {
                for (int i = 0; i < tokenCount; i++) {
                    String token = tokens.get(i);
                    Map<String, Integer> freqMap = positionFrequency.get(i);
                    freqMap.put(token, freqMap.getOrDefault(token, 0) + 1);
                }
            }

            List<String> stableTokens = new ArrayList<>(tokenCount);
            for (int i = 0; i < tokenCount; i++) {
                Map<String, Integer> freqMap = positionFrequency.get(i);
                int maxCount = freqMap.values().stream().mapToInt(Integer::intValue).max().orElse(0);
                // Ties are broken by HashMap iteration order, which is unspecified. Only whether
                // the chosen token is "*" affects the output.
                String mostFrequent = freqMap.entrySet().stream()
                        .filter(e -> e.getValue() == maxCount)
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse("*");

                // A group holding a single line gives a ratio of 1 at every position, so the line
                // is kept whole.
                double ratio = (double) maxCount / lines.size();
                stableTokens.add(ratio >= STABILITY_THRESHOLD ? mostFrequent : "*");
            }

            for (List<String> tokens : lines) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < tokenCount; i++) {
                    sb.append(stableTokens.get(i).equals("*") ? "*" : tokens.get(i)).append(" ");
                }
                // Example: "user * * logged * . * " becomes "user * logged *".
                String generalized = sb.toString()
                        .replaceAll("(\\*\\s+)+\\*", "*")       // collapse * *
                        .replaceAll("\\*(?:[.:/-]\\*)+", "*")   // collapse * . * and * / *
                        .trim();

                // Groups of different token counts can collapse to the same string; their counts
                // add up under one key.
                result.put(generalized, result.getOrDefault(generalized, 0) + 1);
            }
        }

        return result;
    }
    
    private static String generalizeLineForSuppression(String line) {
        return LogLineNormalizer.normalizeLogLine(line);
    }
    
    /**
     * Returns the given patterns unchanged.
     */
    protected static Map<String, Integer> removeRedundantParents(Map<String, Integer> patterns) {
    	return patterns;
    }

	
}
