/*
 * Holds a skipping flag and a nesting level, which start at false and 1 and go back to those
 * values on reset.
 */
package com.fenlerel.office.word.convert.rtf;

public class ParserState
{
    public boolean skipping;
    public int nestingLevel;

    public ParserState()
    {
        reset();
    }

    public void reset()
    {
        skipping = false;
        nestingLevel = 1;
    }
}
