/*
 * Adds backward search, a movable cursor and optional wrap-around to the forward Boyer-Moore
 * search that this class extends. Forward searches use the inherited state. Backward searches run
 * on a second matcher fed buffered copies of the text and pattern, and its positions p are mapped
 * into this search's coordinates as textEnd - patternLength - p. lastMatch and lastPosition record
 * where each direction stopped and matchCursor records where the user is, so switching direction
 * restarts from the cursor.
 */
package com.fenlerel.search;

import com.fenlerel.util.CharSequenceBuffer;

public class IncrementalSearch extends BoyerMooreSearch implements Searcher
{
    private int lastMatch; // last match position
    private int lastPosition; // last backward match position
    private int matchCursor; // last match position or text position

    // used for backward search
    private BoyerMooreSearch matcher = new BoyerMooreSearch();

    private CharSequenceBuffer textBuffer = new CharSequenceBuffer();
    private CharSequenceBuffer patternBuffer = new CharSequenceBuffer();

    private boolean wrapAround = false;

    // returns prev position
    public int findBackward()
    {
        // resync the backward matcher if the cursor was moved
        if (matchCursor != lastPosition)
            updateMatcher(matchCursor);

        int ret = matcher.find();

        if (wrapAround && ret < 0)
        {
            final int oldTextEnd = matcher.textEnd;
            matcher.textEnd = matcher.pos + patternLength;
            matcher.setPosition(0);
            if (matcher.textEnd > oldTextEnd)
                matcher.textEnd = oldTextEnd;
            ret = matcher.find();
            matcher.textEnd = oldTextEnd;
        }

        if (ret >= 0)
        {
            ret = textEnd - patternLength - ret;
            lastPosition = ret;
        }
        else
            lastPosition = textEnd - patternLength - matcher.pos;

        matchCursor = lastPosition;

        return ret;
    }

    public int find()
    {
        // if matchCursor is not same as lastMatch position
        // it was set manually and we have to ignore
        // current match position
        if (matchCursor != lastMatch)
            super.setPosition(matchCursor + 1);

        int ret = super.find();

        if (wrapAround && ret < 0)
        {
            final int oldTextEnd = textEnd;
            super.setPosition(0);
            // The wrapped pass only reaches matches that start at or before matchCursor, and
            // textEnd is capped so it never runs past the real end.
            textEnd = matchCursor + patternLength;

            if (textEnd > oldTextEnd)
                textEnd = oldTextEnd;

            ret = super.find();

            textEnd = oldTextEnd;
        }

        lastMatch = ret >= 0 ? ret : pos;
        matchCursor = lastMatch;

        return ret;
    }

    public void setPatternRange(CharSequence _pattern, int start, int end)
    {
        super.setPatternRange(_pattern, start, end);
        patternBuffer.set(_pattern, start, end - start);
        matcher.setPattern(patternBuffer);
    }

    public void setPattern(CharSequence _pattern)
    {
        setPatternRange(_pattern, 0, _pattern.length());
    }

    public void setPosition(int _pos)
    {
        super.setPosition(_pos);
        updateMatcher(_pos);

        // With all three trackers equal, the next find starts at _pos itself and includes it,
        // while the next findBackward starts just before _pos.
        lastMatch = lastPosition = matchCursor = _pos;
    }

    // updates matcher position for _pos
    private void updateMatcher(int _pos)
    {
        // The +1 keeps a match at _pos itself out of the backward search. Example: textEnd 10,
        // patternLength 3 and _pos 4 give p = 4, and a matcher hit at 4 maps back to 10 - 3 - 4 =
        // 3.
        int p = textEnd + 1 - _pos - patternLength;
        if (p < 0) p = 0;
        matcher.setPosition(p);
    }

    public void setTextRange(CharSequence _text, int start, int end)
    {
        super.setTextRange(_text, start, end);
        textBuffer.set(_text, start, end - start);
        matcher.setText(textBuffer);
    }

    public void setText(CharSequence _text)
    {
        setTextRange(_text, 0, _text.length());
    }


    public void cancel()
    {
        super.cancel();
        matcher.cancel();
    }

    public void clearCancel()
    {
        super.clearCancel();
        matcher.clearCancel();
    }

    public void setWrapAround(boolean _wrapAround)
    {
        wrapAround = _wrapAround;
    }

}
