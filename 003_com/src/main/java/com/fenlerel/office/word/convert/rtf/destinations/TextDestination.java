/*
 * Collects group text and passes it to the reader's endBookmark when the group ends;
 * DocumentDestination uses it for bkmkend.
 */
package com.fenlerel.office.word.convert.rtf.destinations;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;

public class TextDestination extends RtfDestination {
    protected RtfDocumentConverter reader;
    protected StringBuilder text;

    public TextDestination(RtfDocumentConverter reader) {
        this.reader = reader;
        this.text = new StringBuilder();
    }

    @Override
    public void onText(CharSequence value, DecoderState state) {
        this.text.append(value);
    }

    @Override
    public void endGroup() {
        this.reader.endBookmark(this.text.toString());
    }

    /**
     * Empties the buffer so a reused instance starts the next group without earlier text.
     */
    @Override
    public void reset() {
        this.text.setLength(0);
    }
}
