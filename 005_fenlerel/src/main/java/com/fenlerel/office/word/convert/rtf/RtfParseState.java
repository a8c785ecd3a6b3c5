/*
 * Parser flags; a new or reset state skips nothing and sits at level 1.
 */
package com.fenlerel.office.word.convert.rtf;

public class RtfParseState
{
    public RtfParseState()
    {
        reset();
    }

    public void reset()
    {
        skipContent = false;
        _level = 1;
    }

    public boolean skipContent;
    public int _level;
}
