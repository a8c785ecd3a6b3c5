/*
 * Accumulates word, word-char, separator and paragraph counts from text fed to it one char at a
 * time. addChar is a small state machine: atWordBoundary says whether the next non-separator
 * starts a new word, and previousChar lets a char react to the one before it. Text arrives through
 * addChar, addText or addSegment, and finishParagraph closes each paragraph. resetWordLength
 * clears the per-paragraph length that finishParagraph tests, and reset starts everything over.
 * The paragraph count and character total can also be set directly, replacing counted values.
 */
package com.fenlerel.office.word;

import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.util.CharUtils;

public class WordCounter
{
    public long getWordCharCount()
    {
        return wordCharCount;
    }
    
    /**
     * Sum of separators and word chars. Ignorable chars and the 0xE000, 0xE001 and 0xE00B markers
     * are in neither, except a trailing 0xE000 that finishParagraph counts.
     */
    public long getCharCount()
    {
        return separatorCount + wordCharCount;
    }
    
    public WordCounter()
    {
        reset();
    }
    
    public synchronized void reset ()
    {
        atWordBoundary = true;
        previousChar   = 0;
        
        finished = false;
        wordCharCount = 0;
        separatorCount = 0;
        wordCount  = 0;
        paragraphCount = 0;
        characterTotal = 0;
        currentWordLength = 0;
    }
    
    public long getWordCount()
    {
        return wordCount;
    }
    
    public long getParagraphCount()
    {
        return paragraphCount;
    }
    
    public long getCharacterTotal()
    {
        return characterTotal;
    }
    
    public void addText (CharSequence text)
    {
        for (int i = 0; i < text.length(); i++)
        {
            addChar (text.charAt(i));
        }
    }
    
    /**
     * Only these nine code units are separators; any other char that reaches this test counts as a
     * word char.
     */
    protected boolean isSeparator (char ch)
    {
        return ((ch == 0x20) ||  // space
                (ch >= 0x09 && ch <= 0x0D)  || // '\t', '\n', '\v', '\f', '\r'
                (ch == 0x85) || // <NEL>
                (ch == 0xA0) || // unbreakable space
                (ch == 0x3000));	// ideographic space
    }
    
    public void addChar (char ch)
    {
        // A char that follows 0xE000 always starts a new word.
        switch (previousChar)
        {
            case 0xE000: 
            	atWordBoundary = true; 
            	break;
        }

        switch (ch)
        {
            case 0x2013: // en-dash
            case 0x2014: // em-dash
                // These end the current word
                wordCharCount += 1;
                atWordBoundary = true;
                break;
                
            // 0xE001 and 0xE002 both force a word break; only 0xE002 also counts as a separator.
            case 0xE001:
            	atWordBoundary = true; 
            	break;

            case 0xE002:
            	atWordBoundary = true; 
            	separatorCount += 1; 
            	break;
                
            // 0xE000 is not counted here. The next char starts a new word, and finishParagraph
            // counts it when it ends a paragraph.
            case 0xE000:
                break;            
                
            case 0xE00B:
                break;

                // A hyphen following another hyphen acts like a dash
            case 45:   // hyphen-minus, 0x2D
            	// Example, assuming no char here is ignorable or a single-char word: "a--b" counts
            	// a as word 1, the first '-' as a word char, and the second '-' as a word char
            	// that ends the word. b then starts word 2, giving 2 words and 4 word chars.
            	if (previousChar == 45)
            	{
                    wordCharCount += 1;
            	    atWordBoundary = true;
            	    break;
            	}
                // otherwise it is counted like any other character
            
            default:
            	if (CharClassifier.isIgnorableChar(ch))
                {
                    break;
                }
                
                if (CharUtils.isSingleCharWord(ch))
                {
                    // this character is a complete word on its own
                    atWordBoundary = true;
                    wordCharCount += 1;
                    wordCount += 1;
                    currentWordLength += 1;
                }
                else if (CharUtils.isIdeographicChar(ch))
                {
                    // this character is a complete word on its own too
                    atWordBoundary = true;
                    currentWordLength += 1;
                    wordCharCount += 1;
                    wordCount += 1;
                }
                else
                {
                    boolean isSeparator = isSeparator (ch);
                    
                    if (isSeparator)
                    {
                        separatorCount += 1;
                    }
                    else
                    {
                        currentWordLength += 1;
                        wordCharCount += 1;
                    }
                    
                    // A word is counted at its first non-separator after a boundary. Example, for
                    // chars that all take this branch: "ab cd" gives 2 words, 4 word chars and 1
                    // separator.
                    if (atWordBoundary && !isSeparator)
                    {
                        wordCount += 1;
                    }
                    
                    atWordBoundary = isSeparator;
                }
        }
        
        previousChar = ch;
    }

    /**
     * currentWordLength is cleared only here and in reset. finishParagraph leaves it alone, so
     * without this call a paragraph with no word chars still counts when an earlier one had some.
     */
    public void resetWordLength()
    {
        this.currentWordLength = 0;
    }

    /**
     * Counts a pending 0xE000 as a word char, and as a word after a boundary. It then counts a
     * paragraph when currentWordLength is above zero and resets the boundary state for the next
     * paragraph.
     */
    public void finishParagraph()
    {
        if (previousChar == 0xE000)
        {
            currentWordLength += 1;
            wordCharCount += 1;
            if (atWordBoundary)
            {
                wordCount += 1;
            }
        }
        
        if (currentWordLength > 0)
        {
            paragraphCount += 1;
        }
        
        atWordBoundary = true;
        previousChar = 0;
    }
    
    public synchronized void finish ()
    {
        finished = true;
    }
    
    /**
     * characterTotal is only set here; addChar never changes it.
     */
    public void setCharacterTotal(long value)
    {
        characterTotal = value;
    }

    /**
     * After the text, counts one separator unless breakType is 2, and always makes the next text
     * start a new word.
     */
    public void addSegment (CharSequence text, int breakType)
    {
        addText (text);
        
        if (breakType != 2)
        {
            separatorCount += 1;
        }
        
        atWordBoundary = true;
    }
    
    public void setParagraphCount(long paragraphCount)
    {
        this.paragraphCount = paragraphCount;
    }
    
    protected char previousChar;
    protected boolean atWordBoundary;
    private boolean finished;
    private long wordCharCount;
    private long separatorCount;
    private long wordCount;
    private long paragraphCount;
    private long characterTotal;
    private long currentWordLength;
}
