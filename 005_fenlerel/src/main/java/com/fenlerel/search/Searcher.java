/*
 * Operations shared by searchers: set the text, pattern and cursor, search in either direction,
 * toggle wrap-around, and cancel.
 */
package com.fenlerel.search;

public interface Searcher
{
    int find();

    int findBackward();

    CharSequence getPattern();

    void setText(CharSequence text);

    void setPattern(CharSequence pattern);

    void setPosition(int position);
    
    void cancel();

    void clearCancel();

    void setWrapAround(boolean _wrapAround);
}
