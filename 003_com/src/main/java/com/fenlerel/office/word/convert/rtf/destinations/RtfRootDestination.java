/*
 * Top-level destination that accepts only the rtf group, creating a fresh DocumentDestination for
 * it; any other group name or any control word at this level raises BadRTFFormatException.
 */
package com.fenlerel.office.word.convert.rtf.destinations;

import com.fenlerel.office.word.convert.rtf.BadRTFFormatException;
import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;

public class RtfRootDestination extends RtfDestination {
    RtfDocumentConverter reader;

    public RtfRootDestination(RtfDocumentConverter reader) {
        this.reader = reader;
    }

    @Override
    public RtfDestination openChild(String controlName, Long param, RtfDestination parent)
            throws BadRTFFormatException {
        if ("rtf".compareTo(controlName) != 0) {
            throw new BadRTFFormatException();
        }

        // A new DocumentDestination is built on each call, registering its full handler set.
        return new DocumentDestination(this.reader);
    }

    @Override
    public void handleControl(String controlName, Long param, DecoderState state)
            throws BadRTFFormatException {
        throw new BadRTFFormatException();
    }
}
