package com.fenlerel.office.word.convert.rtf.handlers.paragraph;

import com.fenlerel.office.word.documentModel.properties.Property;

/**
 * Receives the paragraph properties that the control handlers decode.
 */
public interface ParagraphSink
{
    public void setParagraphProperty(int id, Property value);
}
