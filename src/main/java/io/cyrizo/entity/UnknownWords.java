/*
 * Two parallel lists of pending words and their delimiters. They are always grown and cleared
 * together, so index i of each refers to the same word.
 */
package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The words of a line that no detector recognised yet, each with the delimiter that ended it.
 * They wait until a known word shows where their column ends.
 */
public class UnknownWords {
	private List<String> words = new ArrayList<>();
	private List<DynamicDelimiter> delimiters = new ArrayList<>();

	/**
	 * The delimiter and the word go in at the same index.
	 */
	public void increment(DynamicDelimiter delimiter, String word) {
		delimiters.add(delimiter);
		words.add(word);
	}

	public void clear() {
		words.clear();
		delimiters.clear();
	}

	public int getCount() {
		return words.size();
	}

	public List<String> getWords() {
		return words;
	}

	public List<DynamicDelimiter> getDelimiters() {
		return delimiters;
	}

	public String lastWord() {
		// Returns null when nothing is pending, so callers must check before using the result.
		return words.isEmpty() ? null : words.get(words.size() - 1);
	}

	public DynamicDelimiter lastDelimiter() {
		// Also null when empty. Because the lists move together, it is null exactly when lastWord
		// is.
		return delimiters.isEmpty() ? null : delimiters.get(delimiters.size() - 1);
	}
}
