package com.fenlerel.office.word;

import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.util.TextSearch;

/**
 *	A <code>WordCounter</code> counts words and paragraphs in a text.
 */
public class WordCounter
{

	private boolean finished;

	protected boolean previousSeparator;
	protected char previousChar;

	private long wordCount;
	private long paragraphCount;
	private long symbolCount;
	private long wordStarts;
	private long otherCount;
	private long paragraphChars;
	
	
	public WordCounter()
	{
		reset();
	}

	
	/**
	 * 	Adds a piece of text to the counter, character by character.
	 */
	public void addText(CharSequence text)
	{
		for (int i = 0; i < text.length(); i++)
			addChar(text.charAt(i));
	}

	
	public long getWordCount()
	{
		return wordCount;
	}
	

	/**
	 * wordCount grows by one per counted non-separator character, and symbolCount by one per
	 * separator or block. For "ab c", wordCount is 3, symbolCount 1, total 4 and wordStarts 2.
	 */
	public long getTotalCount()
	{
		return symbolCount + wordCount;
	}


	public long getWordStarts()
	{
		return wordStarts;
	}
	
	
	public long getParagraphCount()
	{
		return paragraphCount;
	}
	
	
	public long getOtherCount()
	{
		return otherCount;
	}
	
	
	public void resetParagraphChars()
	{
		paragraphChars = 0;
	}

	
	/**
	 *  To be called at the end of a paragraph:
	 * 	counts a trailing paragraph mark as a character and
	 *  counts the paragraph if it contained any characters.
	 */
	public void endParagraph()
	{
		// A trailing 57344 is ignored by addChar and is counted here instead.
		if (previousChar == 57344)
		{
			paragraphChars++;
			wordCount++;
			if (previousSeparator)
				wordStarts++;
		}
		// paragraphChars is not cleared here. Without resetParagraphChars between paragraphs,
		// every paragraph after a non-empty one is counted.
		if (paragraphChars > 0)
			paragraphCount++;
		
		previousSeparator = true;
		previousChar = 0;
	}

	
	public void setOtherCount(long count)
	{
		otherCount = count;
	}
	
	
	public void setParagraphCount(long count)
	{
		paragraphCount = count;
	}
	

	/**
	 * 	Adds a single text block of the given type.
	 */
	public void addBlock(CharSequence text, int blockType)
	{
		addText(text);
		
		// Every block type except 2 adds one to symbolCount. The block's text is counted first,
		// and the block always ends a word.
		if (blockType != 2)
			symbolCount++;

		previousSeparator = true;
	}
	

	public synchronized void finish()
	{
		finished = true;
	}

	
	/**
	 * Separators are space, tab through CR (9 to 13), NEL, no-break space and ideographic space.
	 */
	protected boolean isSeparator(char c)
	{
		return c == ' '
			   || (c >= '\t' && c <= '\r')
			   || (c == '\u0085')
			   || (c == '\u00A0')
			   || (c == '\u3000');
	}
	
	
	public synchronized void reset()
	{
		previousSeparator = true;
		previousChar = 0;
		finished = false;
		wordCount = 0;
		symbolCount = 0;
		wordStarts = 0;
		paragraphCount = 0;
		otherCount = 0;
		paragraphChars = 0;
	}


	/**
	 * 	Adds a text character to the counter.
	 */
	public void addChar(char c)
	{
		// The character after a 57344 always starts a new word.
		if (previousChar == 57344)
			previousSeparator = true;

		switch (c)
		{
			case '-':
				// a double dash is a word boundary; a single one is
				// handled like any other character
				if (previousChar == '-')
				{
					wordCount++;
					previousSeparator = true;
					break;
				}
			default:
			{
				if (CharClassifier.isSpecialChar(c))
				{
				    // special characters are not counted
				}
				else if (!TextSearch.isCjkCharacter(c)
						&& !TextSearch.isCjkSymbol(c))
				{
					boolean isSeparator = isSeparator(c);
					if (isSeparator)
					{
						symbolCount++;
					}
					else
					{
						  paragraphChars++;
						  wordCount++;
					}
					if (previousSeparator && !isSeparator)
					    wordStarts++;
					previousSeparator = isSeparator;
				}
				else
				{
					// CJK character, counted as a word on its own
					wordCount++;
					previousSeparator = true;
					wordStarts++;
					paragraphChars++;
				}
				break;
			}
			case '\u2013':	// EN DASH
			case '\u2014':	// EM DASH
				wordCount++;
				previousSeparator = true;
				break;
			case '\uE00B':
				// not counted
				break;
			case 57344:
				// ignore paragraph marks
				break;
			case 57345:
				// treat as word separator
				previousSeparator = true;
				break;
			case 57346:
				// treat as word separator AND as other content
				previousSeparator = true;
				symbolCount++;
				break;
		}

		// This is updated for every character, including ignored ones, so the dash and 57344
		// checks see the true predecessor.
		previousChar = c;
	}

}
