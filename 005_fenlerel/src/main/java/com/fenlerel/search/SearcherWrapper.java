/*
 * Forwards each Searcher call unchanged to the delegate given at construction. Only setText
 * differs: it routes the text through a TextHolder owned by the wrapper before handing it on.
 */
package com.fenlerel.search;

import com.fenlerel.util.TextHolder;

public class SearcherWrapper  implements Searcher
{
    private Searcher delegate;
    private TextHolder buffer = new TextHolder();

    public SearcherWrapper(Searcher _strategy)
    {
        delegate = _strategy;
    }

    public int find()
    {
        return delegate.find();
    }

    public int findBackward()
    {
        return delegate.findBackward();
    }

    public void setPattern(CharSequence p_query)
    {
        delegate.setPattern(p_query);
    }

    public void setPosition(int cursor)
    {
        delegate.setPosition(cursor);
    }

    public void setText(CharSequence _source)
    {
        // The same holder is reused for every setText call, so the delegate always receives this
        // one object rather than _source.
        buffer.set(_source);
        delegate.setText(buffer);
    }

    public CharSequence getPattern()
    {
        return delegate.getPattern();
    }

    public void cancel()
    {
        delegate.cancel();
    }

    public void clearCancel()
    {
        delegate.clearCancel();
    }

    @Override
    public void setWrapAround(boolean _wrapAround)
    {
        delegate.setWrapAround(_wrapAround);
    }
}
