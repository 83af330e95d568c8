/*
 * String slicing helpers for parsing. Each method finds the token, passes the index through found,
 * then cuts with substring.
 */
package com.renvalor.fastthread.parser;

/**
 * Cuts a text at a token. Each method throws IllegalArgumentException when the token is not in
 * the text.
 */
public class ParserUtil {

    /**
     * The text after the first occurrence of the token.
     */
    public static String plough(String text, String token, int tokenLength) {
        // tokenLength is skipped instead of token.length(), so the caller keeps the two in step:
        // plough("key=value", "=", 1) gives "value".
        return text.substring(found(text.indexOf(token), text, token) + tokenLength);
    }

    /**
     * The text before the last occurrence of the token.
     */
    public static String ploughBeforeLastIndex(String text, String token, int tokenLength) {
        // The cut ends just before the token, so ploughBeforeLastIndex("a.b.c", ".", 1) gives
        // "a.b".
        return text.substring(0, found(text.lastIndexOf(token), text, token));
    }

    /**
     * The text after the last occurrence of the token.
     */
    public static String ploughFromLast(String text, String token, int tokenLength) {
        // ploughFromLast("a.b.c", ".", 1) gives "c", while plough on the same text gives "b.c".
        return text.substring(found(text.lastIndexOf(token), text, token) + tokenLength);
    }

    /**
     * Turns the -1 of indexOf into an exception naming the token and the text. Without this check,
     * a missing token with tokenLength 1 would give substring(0), the whole text, without any
     * error.
     */
    private static int found(int index, String text, String token) {
        if (index < 0) {
            throw new IllegalArgumentException("'" + token + "' is not in '" + text + "'");
        }
        return index;
    }
}
