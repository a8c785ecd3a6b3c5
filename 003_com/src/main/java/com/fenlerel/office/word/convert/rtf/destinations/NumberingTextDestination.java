package com.fenlerel.office.word.convert.rtf.destinations;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;

/**
 * pntext: the list number of a paragraph as plain text, for readers without list tables. When the
 * document has lists the numbers come from them and this text is dropped; otherwise it is
 * appended as the paragraph's first text.
 */
public class NumberingTextDestination extends RtfDestination {
    private RtfDocumentConverter reader;

    public NumberingTextDestination(RtfDocumentConverter reader) {
        this.reader = reader;
    }

    @Override
    public void onText(CharSequence text, DecoderState state) {
        if (!state.hasHexEscape && !this.reader.hasLists())
            this.reader.appendText(text);
    }
}
