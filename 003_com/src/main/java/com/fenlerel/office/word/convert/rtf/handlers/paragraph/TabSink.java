package com.fenlerel.office.word.convert.rtf.handlers.paragraph;

/**
 * Receives the tab stop controls; the position commits a stop with the alignment and leader set
 * before it.
 */
public interface TabSink
{
    public void setTabAlignment(int alignment);

    public void addTabPosition(int position);

    public void setTabLeader(int leader);
}
