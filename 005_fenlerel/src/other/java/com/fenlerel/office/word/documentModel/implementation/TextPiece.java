/*
 * Describes a run of text as a window of _length characters starting at _start in a shared
 * ITextContent, without holding the characters itself. The two copy constructors narrow an
 * existing piece by adding their offset to its start, so the result still points into the same
 * content. The read methods add _start to piece-relative indices before delegating to the content.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.ITextContent;
import com.fenlerel.office.word.documentModel.ITextElement;

public class TextPiece
    implements ITextElement, java.io.Serializable
{
    ///////////////////////////////////////////////////////////////////////
    //  Members
    ///////////////////////////////////////////////////////////////////////

    private static final long serialVersionUID = -5843134402193177389L;

    /**
     * Content shared by every piece cut from this one; the copy constructors pass the same
     * reference on.
     */
    ITextContent  _textContent;
    int           _start;
    int           _length;

    
    ///////////////////////////////////////////////////////////////////////
    //  Ctor
    ///////////////////////////////////////////////////////////////////////

    public TextPiece(TextPiece  piece, int  start, int  length)
    {
        assert 0 <= start && start < piece._length;
        assert 0 < length && start + length <= piece._length;

        _textContent = piece._textContent;
        // Offsets add up: cutting 20 chars at 10 from a piece with _start 100 and _length 50 gives
        // _start 110 and _length 20.
        _start = piece._start + start;
        _length = length;
    }

    public TextPiece(TextPiece  piece, int  start)
    {
        assert 0 <= start && start < piece._length;

        _textContent = piece._textContent;
        _start = piece._start + start;
        // Keeps the suffix: from the same piece, start 10 gives _start 110 and _length 40.
        _length = piece._length - start;
    }

    public TextPiece(
        ITextContent textContent, int  start, int  length)
    {
        _textContent = textContent;
        _start = start;
        _length = length;
    }


    ///////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////

    public int  getTextLength()
    {
        return _length;
    }

    /**
     * Widens the window over the next characters of the content; no node or tree end offsets are
     * touched here, so callers adjust them.
     */
    public void  extendLength(int  extend)
    {
        _length += extend;
    }

    // based on ITextContent.charAt

    public char  charAt(int index)
    {
        assert index < _length;

        return _textContent.charAt (_start + index);
    }

    public String  getString(int  start, int  end)
    {
        assert start < _length && end <= _length;

        // The content receives a start and a character count here, while getChars below hands it
        // an absolute start and end.
        return _textContent.getString (_start + start, end - start);
    }

    public void  getChars(int  start, int  end, char[]  a, int  i)
    {
        assert 0 <= i && i < a.length;
        assert 0 <= start && start <= end && end <= _length;
        assert end - start <= a.length - i;

        _textContent.getChars (_start + start, _start + end, a, i);
    }
}
