/*
 * Collects every piece of text in its group and, when the group ends, stores the joined text as a
 * string document property under the id given at construction.
 */
package com.fenlerel.office.word.convert.rtf.destinations;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

public class StringValueDestination extends RtfDestination {
    private RtfDocumentConverter reader;
    private int propertyId;
    private StringBuilder buffer;

    public StringValueDestination(RtfDocumentConverter reader, int propertyId) {
        this.buffer = new StringBuilder();
        this.reader = reader;
        this.propertyId = propertyId;
    }

    @Override
    public void onText(CharSequence value, DecoderState state) {
        this.buffer.append(value);
    }

    /**
     * Control words inside the group are ignored, so only plain text reaches the buffer.
     */
    @Override
    public void handleControl(String controlName, Long param, DecoderState state) {
    }

    @Override
    public void endGroup() {
        this.reader.setDocumentProperty(this.propertyId, new StringProperty(this.buffer.toString()));
    }
}
