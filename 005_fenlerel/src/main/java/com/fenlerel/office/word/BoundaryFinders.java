/*
 * Finds the next or previous character, word or paragraph that holds content in an
 * ElementRangeSink document. Each finder is a lazily created singleton, and setDocument must be
 * called before following or preceding; that document is then shared by every user of the
 * instance. Results come back as {start, end} in a buffer that each call reuses, or as null when
 * nothing qualifies. Character and paragraph finders count a char as content unless it is blank or
 * special. The word finder needs a letter or digit and splits words at CharClassifier separators
 * through findWordStart and findWordEnd.
 */
package com.fenlerel.office.word;

import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;

public final class BoundaryFinders
{
    /**
     * Each method returns {start, end} for the unit it found, or null when none is found.
     */
    public interface BoundaryFinder
    {
        int [] following  (int offset);
        int [] preceding (int offset);
    }

	/*==========================================================================================
	CLASS AbstractBoundaryFinder
	==========================================================================================*/
	
    public abstract static class AbstractBoundaryFinder implements BoundaryFinder
    {
        public void setDocument (ElementRangeSink textDocument)
        {
            _textDocument = textDocument;
        }
        
        /**
         * Returns the instance's shared two-element buffer, not a new array, so each call
         * overwrites the previous result and callers must copy it before searching again. Negative
         * bounds or an empty range give null.
         */
        protected int [] makeRange (
            int start,
            int end)
        {
            int [] range = null;
            
            if ((start >= 0) &&
                (end >= 0) &&
                (start != end))
            {
                rangeBuffer [0] = start;
                rangeBuffer [1] = end;
                
                range = rangeBuffer;
            }
                
            return range;
        }
                
        /**
         * Space, tab, newline and carriage return never count as content; any other char counts
         * unless CharClassifier marks it as special.
         */
        public static boolean isContentChar (char ch)
        {
	    boolean isContent;
	    
            switch (ch)
            {
                case ' ': 
                case '\t':
                case '\n':
                case '\r':
                	{
                	    isContent = false;
                	    break;
                	}

                default:
                	{
                		isContent = !CharClassifier.isSpecialChar(ch);
                	}                 	
            }

	    return isContent;
        }

	protected ElementRangeSink _textDocument;
        /**
         * Reused by every makeRange call on this instance.
         */
        private final int [] rangeBuffer = new int [2];
    }

	/*==========================================================================================
	CLASS CharacterBoundaryFinder
	==========================================================================================*/
	
    public static class CharacterBoundaryFinder extends AbstractBoundaryFinder
    {
	/**
	 * Created on the first call and reused afterwards, so all callers share one document and one
	 * result buffer.
	 */
	public static CharacterBoundaryFinder getInstance()
	{
	    if (sInstance == null)
	    {
		sInstance = new CharacterBoundaryFinder ();
	    }
	    
	    return sInstance;
	}
	
	@Override
	public void setDocument (ElementRangeSink textDocument)
	{
	    super.setDocument(textDocument);
	}

        /**
         * Scans forward from startOffset, moving negative offsets to 0, and returns the one-char
         * range of the first content char. Example: in "  x", with x a content char, a scan from 0
         * tests offsets 0 and 1 and then gives {2, 3}. Offsets at or past the end, empty text and
         * text with no content give null.
         */
        public int [] following (int startOffset)
        {
            boolean contentCharFound = false;
            int [] found = null;
            
            final int textLength = _textDocument.getLength();
            
	    if (textLength <= 0)
	    {
		return null;
	    }
                    
            if (startOffset < textLength)
            {
		if (startOffset < 0)
		{
		    startOffset = 0;
		}
		
                // The whole text is fetched once and then indexed directly inside the loop.
                final CharSequence text = _textDocument.getText(0, textLength);

		while (!contentCharFound)
		{
                    if (isContentChar(text.charAt(startOffset)))
                    {
                        contentCharFound = true;
                    }

		    if (contentCharFound)
		    {
			found = makeRange (startOffset, startOffset + 1);
			
			break;
		    }
		    else
		    {
			startOffset++;
	    
			if (startOffset >= textLength)
			{
			    break;
			}
		    }
		}
            }
            
            return found;
        } 
        
        /**
         * Scans backward starting one before startOffset. Offsets of 0 or less return null, and
         * the scan stops after testing offset 0. Example:
         * text "a b", offset 3 tests offset 2 and gives {2, 3}.
         */
        public int [] preceding (int startOffset)
        {
            boolean contentCharFound = false;
            int [] found = null;
            
	    final int textLength = _textDocument.getLength();
	    
	    if (textLength <= 0)
	    {
		return null;
	    }
            
	    if (startOffset > 0)
	    {
		startOffset--;

		// An offset past the end starts at the last char. Example: with a text length of 2, offset
		// 10 becomes 9 and is then capped to 1.
		if (startOffset >= textLength)
		{
		    startOffset = textLength - 1;
		}
                
		final CharSequence text = _textDocument.getText(0, textLength);

		while (!contentCharFound)
		{
                    if (isContentChar(text.charAt(startOffset)))
                    {
                        contentCharFound = true;
                    }

		    if (contentCharFound)
		    {
			int start = startOffset;
			int end   = startOffset + 1;

			found = makeRange (start, end);
			
			break;
		    }
		    else
		    {
			startOffset--;
	    
			if (startOffset < 0)
			{
			    break;
			}
		    }
		}
	    }
                                                
            return found;
        }
        
	private static CharacterBoundaryFinder sInstance;        
    }
    
	/*==========================================================================================
	CLASS WordBoundaryFinder
	==========================================================================================*/
	
    public static class WordBoundaryFinder extends CharacterBoundaryFinder
    {
	/**
	 * Named getInstance2 because the inherited static getInstance returns the
	 * CharacterBoundaryFinder instance; this class keeps its own lazily created singleton in
	 * sInstance2.
	 */
	public static WordBoundaryFinder getInstance2 ()
	{
	    if (sInstance2 == null)
	    {
		sInstance2 = new WordBoundaryFinder ();
	    }
	    
	    return sInstance2;
	}
	
        /**
         * Finds the first word at or after startOffset that holds a letter or digit and returns
         * [wordStart, wordEnd). When startOffset lies inside a word, wordStart can fall before it,
         * and that whole word is returned.
         */
        public int [] following (int startOffset)
        {
            int [] found = null;
            
	    int wordStart;
	    int wordEnd;
	    
            final int textLength = _textDocument.getLength();
            
	    if (textLength <= 0)
	    {
		return null;
	    }

            if (startOffset >= textLength)
            {
		return null;
            }
                    
	    if (startOffset < 0)
	    {
		startOffset = 0;
	    }
	    
	    boolean contentCharFound = false;
	    final CharSequence text = _textDocument.getText(0, textLength);
	    
	    while (!contentCharFound)
	    {
		wordStart = findWordStart (text, startOffset, false);
		wordEnd   = findWordEnd  (text, startOffset, false);

		// startOffset equals wordEnd only on a separator or at the text end, so the search steps
		// one char forward.
		if (startOffset == wordEnd)
		{
		    startOffset++;
		    
		    if (startOffset >= textLength)
		    {
			return null;
		    }
		    
		    continue;
		}

		// isContentChar here resolves to this class's static version, so only a letter or digit
		// makes the word qualify.
		for (int i = wordStart; i < wordEnd; i++)
		{
		    if (isContentChar (text.charAt(i)))
	            {
	                contentCharFound = true;
			break;
	            }
		}
	                
		if (!contentCharFound)
		{
		    // Skips both the word and the separator at wordEnd.
		    startOffset = wordEnd + 1;
			    
		    if (startOffset >= textLength)
		    {
			break;
		    }
		    
		    continue;
		}
		
		found = makeRange (wordStart, wordEnd);
		
		break;
	    }
            
            return found;
        } 
        
        /**
         * Mirror of following. A position at a word start steps back one character, offsets of 0 or
         * less return null, and reaching 0 ends the search.
         */
        public int [] preceding (int startOffset)
        {
            int [] found = null;
            
	    int wordStart;
	    int wordEnd;
	    
	    final int textLength = _textDocument.getLength();

	    if (textLength <= 0)
	    {
		return null;
	    }

            if (startOffset <= 0)
            {
		return null;
            }
                    
	    // Capped at textLength, not textLength - 1. findWordStart returns textLength unchanged
	    // there, which equals startOffset, so the first pass steps back one char.
	    if (startOffset >= textLength)
	    {
		startOffset = textLength;
	    }
	    
	    boolean contentCharFound = false;
            final CharSequence text = _textDocument.getText(0, textLength);
	    
	    while (!contentCharFound)
	    {
		wordStart = findWordStart (text, startOffset, false);
		wordEnd   = findWordEnd  (text, startOffset, false);

		// On a separator or on a word's first char, findWordStart returns startOffset itself, so
		// the search moves one char back.
		if (startOffset == wordStart)
		{
		    startOffset--;
		    
		    if (startOffset <= 0)
		    {
			return null;
		    }
		    
		    continue;
		}

		for (int i = wordStart; i < wordEnd; i++)
		{
		    if (isContentChar (text.charAt(i)))
	            {
	                contentCharFound = true;
			break;
	            }
		}
	                
		if (!contentCharFound)
		{
		    // Jumps to the separator before the word; on the next pass startOffset equals
		    // wordStart there, so it steps back again.
		    startOffset = wordStart - 1;
			    
		    if (startOffset <= 0)
		    {
			break;
		    }
		    
		    continue;
		}
		
		found = makeRange (wordStart, wordEnd);
		
		break;
	    }
            
	    return found;
        }
        
	/**
	 * Hides AbstractBoundaryFinder.isContentChar for calls made inside this class: only letters
	 * and digits count.
	 */
	public static boolean isContentChar (char ch)
	{                
            if (Character.isLetterOrDigit (ch))
            {
                return true;
            }
            
            return false;
	}
	
	private static WordBoundaryFinder sInstance2;        
    }
    
	/*==========================================================================================
	CLASS ParagraphBoundaryFinder
	==========================================================================================*/
	
    public static class ParagraphBoundaryFinder extends AbstractBoundaryFinder
    {
	/**
	 * Lazily created singleton, separate from the other finders' instances.
	 */
	public static ParagraphBoundaryFinder getInstance ()
	{
	    if (sInstance == null)
	    {
		sInstance = new ParagraphBoundaryFinder ();
	    }
	    
	    return sInstance;
	}
	
        /**
         * Walks paragraph by paragraph from the one that holds startOffset until a paragraph holds
         * a content char. The result runs from that paragraph's start to its start plus its
         * element length.
         */
        public int [] following (int startOffset)
        {
            int [] found = null;

            boolean contentCharFound = false;
            
            int paragraphBegin = 0;
            int paragraphEnd   = 0;
            
            final int textLength = _textDocument.getLength();
            
	    if (textLength <= 0)
	    {
		return null;
	    }
                    
            if (startOffset >= textLength)
            {
		return null;
            }

	    if (startOffset < 0)
	    {
		startOffset = 0;
	    }
            
            while (!contentCharFound)
            {
                paragraphBegin = _textDocument.getParagraphStart(startOffset, ElementPropertiesType.paragraphProperties);
		// Holds the paragraph's element length, not an end offset. Example: a paragraph that
		// starts at 10 with length 5 yields {10, 15}.
		paragraphEnd   = _textDocument.getElementLength(paragraphBegin, ElementPropertiesType.paragraphProperties);
                
		final CharSequence text = _textDocument.getText(paragraphBegin, paragraphEnd);
                
                // Content is tested with AbstractBoundaryFinder.isContentChar, so any char that is
                // neither blank nor special qualifies.
                for (int i = 0; i < paragraphEnd; i++)
                {
                    if (isContentChar (text.charAt(i)))
                    {
                        contentCharFound = true;
                        break;
                    }
                }
                
                if (!contentCharFound)
                {
                    // Without content the search resumes at begin + length + 1, which is 16 for
                    // the example paragraph.
                    startOffset = paragraphBegin + paragraphEnd + 1;
                    
                    if (startOffset >= textLength)
                    {
                        break;
                    }
                }
            }
            
            if (contentCharFound)
            {
                found = makeRange (paragraphBegin, paragraphBegin + paragraphEnd);
            }
            
            return found;
        }
        
        /**
         * Starts one before startOffset, capped at textLength. Offsets of 1 or less return null;
         * stepping back before offset 0 stops the search.
         */
        public int [] preceding (int startOffset)
        {
            int [] found = null;
            
            boolean contentCharFound = false;
            
            int paragraphBegin = 0;
            int paragraphEnd   = 0;

	    final int textLength = _textDocument.getLength();

	    if (textLength <= 0)
	    {
		return null;
	    }
                
	    if (startOffset <= 1)
	    {
		return null;
	    }
		
	    if (startOffset >= textLength)
	    {
		startOffset = textLength;
	    }
	    
	    // Works from the char before startOffset, so the paragraph that contains that char is
	    // checked first.
	    startOffset--;
            
	    if (startOffset < 0)
	    {
		return null;
	    }
	    
            while (!contentCharFound)
            {
                paragraphBegin = _textDocument.getParagraphStart(startOffset, ElementPropertiesType.paragraphProperties);
		paragraphEnd   = _textDocument.getElementLength(paragraphBegin, ElementPropertiesType.paragraphProperties);
                
		final CharSequence text = _textDocument.getText(paragraphBegin, paragraphEnd);
		
                for (int i = 0; i < paragraphEnd; i++)
                {
                    if (isContentChar (text.charAt(i)))
                    {
                        contentCharFound = true;
                        break;
                    }
                }
                
                if (!contentCharFound)
                {
                    // Moves to the offset just before this paragraph's start, so the next pass
                    // looks at the previous paragraph.
                    startOffset = paragraphBegin - 1;
                    
                    if (startOffset < 0)
                    {
                        break;
                    }
                }
            }
            
            if (contentCharFound)
            {
                found = makeRange (paragraphBegin, paragraphBegin + paragraphEnd);
            }

	    return found;
        } 
	
	private static ParagraphBoundaryFinder sInstance;        
    }

    /**
     * Start of the word holding offset: the offset itself when its character separates words,
     * otherwise the first character after the nearest separator before it.
     */
    static int findWordStart (CharSequence text, int offset, boolean unused)
    {
        if (offset >= text.length() || CharClassifier.isWordSeparator(text.charAt(offset)))
            return offset;
        int start = offset;
        while (start > 0 && !CharClassifier.isWordSeparator(text.charAt(start - 1)))
            start--;
        return start;
    }

    /**
     * End of the word holding offset: the index of the first separator at or after offset (the
     * offset itself when it is one), or the text length.
     */
    static int findWordEnd (CharSequence text, int offset, boolean unused)
    {
        int end = offset;
        while (end < text.length() && !CharClassifier.isWordSeparator(text.charAt(end)))
            end++;
        return end;
    }
}
