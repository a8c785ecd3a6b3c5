/*
 * Same text collection as TextDestination, but the ended group's text starts a bookmark;
 * registered for bkmkstart.
 */
package com.fenlerel.office.word.convert.rtf.destinations;

import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;

public class TextStringDestination extends TextDestination
{
    public TextStringDestination(RtfDocumentConverter reader)
    {
        super(reader);
    }

    @Override
    public void endGroup()
    {
        this.reader.startBookmark(this.text.toString());
    }
}
