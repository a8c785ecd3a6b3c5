/*
 * Splits a run of characters into words and records each word under the document position of its
 * first character, stopping once maxWords entries exist. scanChars sets the starting position and
 * feeds each character to addChar, which tracks the word in progress in wordBuffer and stores it
 * when a separator, special character or CJK character ends it. Words that contain a digit are
 * never stored, and each CJK character is stored as a one-character word.
 */
package com.fenlerel.office.word;

import android.util.SparseArray;

import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.util.TextSearch;

public class PositionalWordCollector extends WordCounter {
	/**
	 * Maps a start position to its word; a later word at the same position replaces the earlier
	 * one.
	 */
	private final SparseArray<String> wordsByPosition = new SparseArray<String>();
	private int maxWords = -1;
	
	public PositionalWordCollector(int maxWords) {
		this.maxWords = maxWords;
	}

	private final StringBuilder wordBuffer = new StringBuilder();

	/**
	 * Position of the first character of the word held in wordBuffer.
	 */
	private int wordStart = -1;
	/**
	 * Document position of the character being handled; scanChars advances it after each addChar
	 * call.
	 */
	private int position = -1;
	private boolean hasDigit = false;
	/**
	 * Position just after the last character consumed, which callers can use to continue the next
	 * scan.
	 */
	private int endPosition = -1;
	private boolean prevDigit = false;
	private boolean prevLetter = false;
	
	public int getEndPosition() {
		return endPosition;
	}

	public SparseArray<String> getWordsByPosition() {
		return wordsByPosition;
	}

	/**
	 * Clears earlier results on each call; the limit is checked after every character, so at most
	 * one character is consumed after the limit is reached.
	 */
	public void scanChars(char[] chars, int length, int startPosition) {
		position = startPosition;
		wordsByPosition.clear();
		for (int i = 0; i < length; i++) {
			addChar(chars[i]);
			position++;
			if (wordsByPosition.size() >= maxWords)
				break;
		}
		endPosition = position;
	}

	

	public void setMaxWords(int maxWords) {
		this.maxWords = maxWords;
	}



	@Override
	public void addChar(char c) {
		// A character after 0xE000 first closes the word in progress, so 0xE000 itself only keeps
		// the word open across one character.
		if (previousChar == 0xE000) {
			storeWordInProgress();
			previousSeparator = true;
		}

		if (c == 0xE00B) {
		} else if (c == 0x2013 || c == 0x2014 || (c == '-' && previousChar == '-')) {
			storeWordInProgress();
			previousSeparator = true;
		} else if (c == 0xE000) {
			// leaves the word state unchanged
		} else if (c == 0xE001) {
			storeWordInProgress();
			previousSeparator = true;
		} else if (c == 0xE002) {
			storeWordInProgress();
			previousSeparator = true;
		} else if (CharClassifier.isIgnorable(c)) {
		} else if (TextSearch.isCjkCharacter(c) || TextSearch.isCjkSymbol(c)) {
			storeWordInProgress();
			previousSeparator = true;
			wordsByPosition.put(position, String.valueOf(c));
		} else {
			final boolean digit = Character.isDigit(c);
			final boolean letter = Character.isLetter(c);
			boolean apostrophe = c == '\'';

			// An apostrophe right after a separator starts no word, while one inside a word is
			// kept, so "it's" stays whole.
			boolean isBreak = isSeparator(c) || (previousSeparator && apostrophe) || !(letter || digit || apostrophe);

			// The first non-break character after a separator starts a new word and clears the
			// digit flag.
			if (previousSeparator && !isBreak) {
				wordBuffer.setLength(0);
				hasDigit = false;
				wordBuffer.append(c);
				wordStart = position;
			} else if (!previousSeparator && isBreak && !hasDigit) {
				// A trailing apostrophe is dropped when the word ends, e.g. "dogs' " stores
				// "dogs".
				if (prevDigit || prevLetter) {

				} else
					wordBuffer.deleteCharAt(wordBuffer.length() - 1);
				wordsByPosition.put(wordStart, wordBuffer.toString());
			} else if (!previousSeparator && !isBreak) {
				wordBuffer.append(c);
			}
			if (!hasDigit && digit)
				hasDigit = true;
			prevDigit = digit;
			prevLetter = letter;
			previousSeparator = isBreak;
		}

		// Stored for every character, including ignored ones, so the double-hyphen and 0xE000
		// checks see the character immediately before.
		previousChar = c;
	}

	/**
	 * Stores the open word, minus a trailing apostrophe, when one is in progress and contains no
	 * digit; callers then mark a separator so the word is not stored twice.
	 */
	private void storeWordInProgress() {
		if (!previousSeparator && !hasDigit) {
			if (!(prevDigit || prevLetter))
				wordBuffer.deleteCharAt(wordBuffer.length() - 1);
			wordsByPosition.put(wordStart, wordBuffer.toString());
		}
	}
}
