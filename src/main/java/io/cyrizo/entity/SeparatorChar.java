/*
 * Tests whether a word is a lone separator drawn from a fixed set of characters.
 */
package io.cyrizo.entity;

/**
 * Characters that stand alone between two columns, such as the dash in "INFO - Started".
 */
public class SeparatorChar {
	public static final String SEPARATORS = "-|:=>~*#/\\";

	/**
	 * True for a word that, once trimmed, is a single separator character, or is blank.
	 */
	public static boolean isSeparatorChar(String word) {
		if (word == null) {
			return Boolean.FALSE;
		}
		String text = word.trim();
		// A blank word counts as a separator too: "   " trims to empty and gives true. "--" is two
		// characters and gives false.
		return text.isEmpty() || (text.length() == 1 && SEPARATORS.indexOf(text.charAt(0)) != -1);
	}
}
