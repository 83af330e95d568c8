/*
 * Decides whether a piece of text matches a search word under one of several matching modes.
 * isObjMatch turns any object into text and hands it to isMatch. isMatch first rejects invalid
 * input. In NONE mode, a quoted word is turned into a whole-word search. It then dispatches on the
 * mode to regex matching, plain containment, equality, or the LogErrorFinder error patterns.
 */
package io.cyrizo.search;

import com.renvalor.util.StringUtil;

import io.cyrizo.parser.LogErrorFinder;

import java.util.regex.Pattern;

public enum MatchCriteria {

    NONE,                         // Default match - applied as WHOLE_WORD only if the word is inside single OR double quotes,
    // otherwise as a case insensitive contains
    CASE_SENSITIVE,               // aBc Does not match abc
    FULL_MATCH_CASE_INSENSITIVE,  // AbC matches abc
    REGEX,
    LOG_ERROR_SEARCH,             // Search using LogErrorFinder error patterns
    WHOLE_WORD,                   // abc matches abc, but ab, bc do not match abc
    WHOLE_WORD_CASE_SENSITIVE;    // abc matches abc, aBc do not match abc

    /**
     * Used by escapeRegex so that a user's word is matched literally in the whole-word modes, for
     * example "a.b" becomes "a\.b" and no longer matches "axb".
     */
    private static Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");
    public static final String ALL        = "(?s).*";  //Match everything, line breaks too
    public static final String CASE_INSENSITIVE        = "(?i)";  //Case insensitive
    /**
     * String.matches must consume the whole text, so the leading and trailing ALL turn the word
     * match into a "contains anywhere" test, and (?s) lets it cross line breaks.
     */
    public static final String WORD_BOUNDARY_START        = ALL + CASE_INSENSITIVE + "\\b" ;
    public static final String WORD_BOUNDARY_END      =  "\\b" + ALL ;

    /**
     * A null object never matches. Any other object is compared through its toString() text.
     */
    public static boolean isObjMatch (Object obj, String searchWord, MatchCriteria searchOption){
        if (obj == null){
            return Boolean.FALSE;
        }
        return isMatch(obj.toString(), searchWord, searchOption);
    }

    private static String escapeRegex (String actualWord){
        // $0 is the whole matched character, so each special character gets one backslash put in
        // front of it.
        return SPECIAL_REGEX_CHARS.matcher(actualWord).replaceAll("\\\\$0");
    }

    public static boolean isMatch (String text, String searchWord, MatchCriteria searchOption){
        // Returns false when StringUtil.isValid rejects the text or the word, or when no mode is
        // given.
        if (!StringUtil.isValid(text) || !StringUtil.isValid(searchWord) || searchOption == null){
            return Boolean.FALSE;
        }
        if (searchOption == MatchCriteria.NONE){
            // Example: 'error' has its outer quotes removed and is searched as the whole word
            // error. The double-quote branch below does the same for "error".
            if (searchWord.startsWith("'") && searchWord.endsWith("'") ){
                searchWord = searchWord.replaceAll("^'|'$", "");
                searchOption = WHOLE_WORD;
            }
            else if (searchWord.startsWith("\"") && searchWord.endsWith("\"") ){
                searchWord = searchWord.replaceAll("^\"|\"$", "");
                searchOption = WHOLE_WORD;
            }
        }
        switch (searchOption){
            case REGEX:
                // The word goes in unescaped, so it acts as a regular expression, always
                // case-insensitive. A malformed pattern makes String.matches throw
                // PatternSyntaxException.
                return text.matches(ALL + CASE_INSENSITIVE + searchWord +  ALL);
            case WHOLE_WORD:
                // Example: searching ab in "abc" fails because there is no word boundary between b
                // and c, while searching abc succeeds whatever its case.
                return text.matches(WORD_BOUNDARY_START + escapeRegex(searchWord) + WORD_BOUNDARY_END);
            case WHOLE_WORD_CASE_SENSITIVE:
                // Same as WHOLE_WORD but without (?i), so case must match exactly.
                return text.matches(ALL + "\\b"+ escapeRegex(searchWord) + "\\b" + ALL);
            case CASE_SENSITIVE:
                return text.contains(searchWord);
            case FULL_MATCH_CASE_INSENSITIVE:
                return text.equalsIgnoreCase(searchWord);
            case LOG_ERROR_SEARCH:
                // The word is passed as the only error pattern. Any non-null pattern returned
                // means the text matched.
                String matchedWord = LogErrorFinder.findErrorPattern(text,new String[]{searchWord},null);
                return matchedWord!=null ;
            case NONE:
            default:
                // Lowercases both sides, so it is a case-insensitive substring test.
                return text.toLowerCase().contains(searchWord.toLowerCase());
        }
    }
}
