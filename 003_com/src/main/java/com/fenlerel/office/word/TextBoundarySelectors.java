package com.fenlerel.office.word;

import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.util.TextSearch;

/**
 * 	Text boundary finders.
 */
public final class TextBoundarySelectors {

	/**
	 * Implementations return a two-element array {start, end}, or null when nothing is found.
	 */
	public static interface BoundaryFinder
	{

		/**
		 *  Searches backward for word boundaries
		 *  starting at a given offset in the text document.
		 *  The returned range does not include <code>startOffset</code>.
		 *  

		 * @return  a pair of integers representing the starting and ending
		 * 			offsets of the range found, or <code>null</code>
		 *          if none could be found.
		 * @param startOffset  the position where the search should begin.
		 */
		public int[] findPrevious(int startOffset);

		
		/**
		 *  Searches forward for word boundaries
		 *  starting at a given offset in the text document.
		 *  The range includes <code>startOffset</code> if it's at the
		 *  start of a word, i.e. preceded by a non-word-character.
		 *  
		 * @return 	a pair of integers representing the starting and ending
		 *          offsets of the range found, or <code>null</code>
         *          if none could be found.
		 * @param startOffset  the position where the search should begin.
		 */
		public int[] findNext(int startOffset);

	}
	
	
	/** Abstract base class for all boundary finders. */
	public abstract static class AbstractBoundaryFinder implements BoundaryFinder {

		/** Holds an array containing the delimiters of the current range.
		 * 	Method <code>createRange(int,int)</code> copies
		 *  a range into this buffer. */
		private final int[] rangeBuffer = new int[2];
		
		
		/** The text document this finder is working on. */
		protected ElementRangeSink _textDocument;

		
		public void setTextDocument(ElementRangeSink textDocument) {
			_textDocument = textDocument;
		}
		

		/**
		 * Tab, LF, CR, space and whatever CharClassifier reports as a word separator are non-word
		 * characters. Everything else is a word character, including digits and any punctuation
		 * not classed as a separator.
		 */
		public static boolean isWordCharacter(char c) {
			switch (c) {
				case 9:		// tab
				case 10:	//LF 
				case 13:	//CR
				case 32:	// space
					return false;
					
			}
			if( CharClassifier.isWordSeparator(c) ){
				return false;
			}
			return true;
		}

		
		/**
		 * 	Returns an array containing two integers representing the specified range.
		 * 	
		 * @param startOffset  The beginning offset of the range.
		 * @param endOffset    The ending offset of the range; must be greater
		 * 					   than <code>startOffset</code>.
		 * @return the specified range copied into an array containing two integers,
		 * 		   or <code>null</code> if at least one of the delimiters was
		 * 		   invalid or the specified range was empty.
		 * 
		 * @see #rangeBuffer
		 */
		protected int[] createRange(int startOffset, int endOffset)
		{
			// An empty range (equal offsets) counts as not found, the same as a negative offset.
			if (startOffset < 0 || endOffset < 0  ||  startOffset == endOffset)
				return null;
			
			rangeBuffer[0] = startOffset;
			rangeBuffer[1] = endOffset;
			
			// The same buffer is returned on every call. A range a caller keeps is overwritten by
			// the next search on this finder, so copy it if it must last.
			return rangeBuffer;
		}
	}


//////////////////////////////////////////////////////////////////

	static class WordBoundaryFinder extends AbstractBoundaryFinder
	{

		private static WordBoundaryFinder instance;

		
		/** Returns a reference to the instance of this class. */
		public static WordBoundaryFinder getInstance()
		{
			// One instance is shared by every caller, so setTextDocument on it switches the
			// document for all of them.
			return instance == null ? instance = new WordBoundaryFinder()
									: instance;
		}
		
		
		@Override
		public void setTextDocument(ElementRangeSink textDocument) {
			super.setTextDocument(textDocument);
		}
		
		
		/**
		 *  Searches forward for word boundaries
		 *  starting at a given offset in the text document.
		 *  The range includes <code>startOffset</code> if it's at the
		 *  start of a word, i.e. preceded by a non-word-character.
		 *  
		 * @return 	an 2-integer array representing the starting and ending
		 *          offsets of the range found, or <code>null</code>
         *          if no more words could be found.
		 * @param startOffset  the index at which to start the search.
		 */
		@Override
		public int[] findNext(int startOffset)
		{
			final int length = _textDocument.getLength();
			
			if (length <= 0 || startOffset >= length)
				return null;

			int pos = startOffset < 0 ? 0 : startOffset;
			
			CharSequence chars = _textDocument.getText(0, length);
			
			boolean wordFound = false;
			// When a word character is found, the loop condition holds without advancing pos. The
			// next pass then returns [pos, pos + 1], the first word character at or after
			// startOffset. For " ab" and start 0 the result is [1, 2].
			do
			{
				if (wordFound)
					return createRange(pos, pos + 1);
				
				wordFound = isWordCharacter(chars.charAt(pos));
			}
			while (wordFound || ++pos < length);
			
			return null;
		}
		
		
		/**
		 *  Searches backward for word boundaries
		 *  starting at a given offset in the text document.
		 *  The returned range does not include <code>startOffset</code>.
		 *  The range always consist of a single character.

		 * @return  an 2-integer array representing the starting and ending
		 * 			offsets of the range found, or <code>null</code>
		 *          if no more words could be found.
		 * @param startOffset  the index at which to start the search.
		 */
		@Override
		public int[] findPrevious(int startOffset)
		{
			final int length = _textDocument.getLength();
			
			// Nothing lies before offset 0, so start values of 0 or less give null.
			if (length <= 0 || startOffset <= 0)
				return null;
			
			// The return range does not include startOffset.
			int pos = startOffset - 1;
			if (pos >= length)
				pos = length - 1;
			
			CharSequence chars = _textDocument.getText(0, length);
			
			boolean wordFound = false;
			// Scans back from startOffset - 1 for the nearest word character and returns it as a
			// one-character range. The loop stops after examining index 0. For
			// "ab c" and start 3 the result is [1, 2].
			do
			{
				if (wordFound)
					return createRange(pos, pos + 1);

				wordFound = isWordCharacter(chars.charAt(pos));
			}
			while (wordFound || --pos >= 0);

			return null;
		}

	}
	
	
//////////////////////////////////////////////////////////////////

	static class ParagraphBoundaryFinder extends AbstractBoundaryFinder
	{

		private static ParagraphBoundaryFinder instance;


		/** Returns a reference to the instance of this class. */
		public static ParagraphBoundaryFinder getInstance()
		{
			return instance == null ? instance = new ParagraphBoundaryFinder()
									: instance;
		}

		
		/**
		 *  Searches forward for the next paragraph containing word characters,
		 *  starting with the paragraph at a given offset in the text document.
		 *  
		 * @return 	an 2-integer array representing the starting and ending
		 *          offsets of the range found, or <code>null</code>
         *          if no more paragraphs could be found.
		 * @param startOffset  the index at which to start the search.
		 */
		@Override
		public int[] findNext(int startOffset)
		{
			final int length = _textDocument.getLength();
			
			if (length <= 0 || startOffset >= length)
				return null;

			int pos = startOffset < 0 ? 0 : startOffset;
			
			int paraOffset, paraLength;
			{
				boolean wordFound = false;
				
				// Walks paragraph by paragraph from the one containing pos and skips paragraphs
				// without a word character. The range covers the whole paragraph, from its start,
				// even when startOffset lies inside it.
				do
				{
				    paraOffset = _textDocument.getParagraphStart(pos, ElementPropertiesType.paragraphProperties);
				    paraLength = _textDocument.getElementLength(paraOffset, ElementPropertiesType.paragraphProperties);
					
					CharSequence paraText = _textDocument.getText(paraOffset, paraLength);
					for (int i = 0; i < paraLength; i++)
					    if (isWordCharacter(paraText.charAt(i)))
					    {
					          wordFound = true;
					          break;
					    }
					
					// Moves one past the paragraph's end: a paragraph at 10 of length 5 moves pos
					// to 16. The search gives null once that reaches the text length.
					if (!wordFound && (pos = paraOffset + paraLength + 1) >= length)
					    return null;
				}
				while (!wordFound);
			}
			
			return createRange(paraOffset, paraOffset + paraLength);
		}
		

		/**
		 *  Searches backward for the previous paragraph containing word
		 *  characters, starting before a given offset in the text document.
		 *  The returned range does not include <code>startOffset</code>.

		 * @return  an 2-integer array representing the starting and ending
		 * 			offsets of the range found, or <code>null</code>
		 *          if no more paragraphs could be found.
		 * @param startOffset  the index at which to start the search.
		 */
		@Override
		public int[] findPrevious(int startOffset)
		{
			final int length = _textDocument.getLength();
			
			if (length <= 0 || startOffset <= 1)
				return null;
			
			// The return range does not include startOffset.
			int pos = startOffset>=length ? length : startOffset;
			// The search begins at startOffset - 1, or at the last index when startOffset is at or
			// past the end.
			pos--;
			
			if (pos < 0)
				return null;
			
			int paraOffset, paraLength;
			{
				boolean wordFound = false;
				
				do
				{
				    paraOffset = _textDocument.getParagraphStart(pos, ElementPropertiesType.paragraphProperties);
				    paraLength = _textDocument.getElementLength(paraOffset, ElementPropertiesType.paragraphProperties);
					
					CharSequence paraText = _textDocument.getText(paraOffset, paraLength);
					for (int i = 0; i < paraLength; i++)
					    if (isWordCharacter(paraText.charAt(i)))
					    {
					          wordFound = true;
					          break;
					    }
					
					// Steps to the character before this paragraph. The search ends with null when
					// that lands below index 0, so a paragraph starting at 0 stops it.
					if (!wordFound && (pos = paraOffset - 1) < 0)
					    return null;
				}
				while (!wordFound);
			}
			
			return createRange(paraOffset, paraOffset + paraLength);
		}
	}

	
//////////////////////////////////////////////////////////////////

	static class RangeBoundaryFinder extends WordBoundaryFinder
	{

		private static RangeBoundaryFinder instance;

		
		/** Returns a reference to the instance of this class. */
		public static RangeBoundaryFinder getInstance()
		{
			return instance == null ? instance = new RangeBoundaryFinder()
									: instance;
		}
		
		
		/**
		 * This method is static, so it hides the base version rather than overriding it. Only code
		 * written in this class uses the letters-or-digits test; calls through
		 * AbstractBoundaryFinder still use the separator-based one.
		 */
		public static boolean isWordCharacter(char c)
		{
			return Character.isLetterOrDigit(c);
		}
		
		
		/**
		 *  Searches forward for text range boundaries
		 *  starting at a given offset in the text document.
		 *  The range includes <code>startOffset</code> if it's at the
		 *  start of a word, i.e. preceded by a non-word-character.
		 *  
		 * @return 	an 2-integer array representing the starting and ending
		 *          offsets of the range found, or <code>null</code>
         *          if no more words could be found.
		 * @param startOffset  the index at which to start the search.
		 */
		@Override
		public int[] findNext(int startOffset)
		{
			final int length = _textDocument.getLength();
			
			if (length <= 0 || startOffset >= length)
				return null;

			int pos = startOffset < 0 ? 0 : startOffset;
			
			CharSequence chars = _textDocument.getText(0, length);
			
			int wordStart, wordEnd;
			{
				boolean wordFound = false;
				
				// Takes the word TextSearch reports around pos and accepts it only if it holds a
				// letter or digit; otherwise it moves past it. The bounds are used as TextSearch
				// returns them and are not clamped to startOffset.
				do
				{
					wordStart = TextSearch.findWordStart(chars, pos, false);
					wordEnd = TextSearch.findWordEnd(chars, pos, false);
					
					// At a word end the lookup makes no progress, so step one character forward.
					// This gives null at the end of the text.
					if (pos == wordEnd)
					{
						if (++pos >= length)
							return null;
						continue;
					}
					
					for (int i = wordStart; i <= wordEnd; i++)
						if (isWordCharacter(chars.charAt(i)))
						{
							wordFound = true;
							break;
						}
					if (!wordFound && (pos = wordEnd + 1) >= length)
						return null;
				}
				while (!wordFound);
			}
			
			return createRange(wordStart, wordEnd);
		}
		
		
		/**
		 *  Searches backward for text range boundaries
		 *  starting at a given offset in the text document.
		 *  The returned range does not include <code>startOffset</code>.

		 * @return  an 2-integer array representing the starting and ending
		 * 			offsets of the range found, or <code>null</code>
		 *          if no more words could be found.
		 * @param startOffset  the index at which to start the search.
		 */
		@Override
		public int[] findPrevious(int startOffset)
		{
			final int length = _textDocument.getLength();
			
			// Unlike the other finders, only offsets of 0 or below give null here.
			if (length <= 0 || startOffset <= 0)
				return null;
			
			int pos = startOffset>=length ? length : startOffset;
			
			CharSequence chars = _textDocument.getText(0, length);
			
			int wordStart, wordEnd;
			{
				boolean wordFound = false;
				
				do
				{
					wordStart = TextSearch.findWordStart(chars, pos, false);
					wordEnd = TextSearch.findWordEnd(chars, pos, false);
					
					// At a word start the lookup makes no progress, so step one character back.
					// The search gives null on reaching 0.
					if (pos == wordStart)
					{
						if (--pos <= 0)
							return null;
						continue;
					}
					
					for (int i = wordStart; i <= wordEnd; i++)
						if (isWordCharacter(chars.charAt(i)))
						{
							wordFound = true;
							break;
						}
					
					// Moves to the character just before this word. The search gives null when
					// that is at index 0 or below.
					if (!wordFound && (pos = wordStart - 1) <= 0)
						return null;
				}
				while (!wordFound);
			}
			
			return createRange(wordStart, wordEnd);
		}

	}

}
