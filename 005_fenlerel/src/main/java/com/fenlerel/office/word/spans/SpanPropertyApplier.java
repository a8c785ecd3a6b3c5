package com.fenlerel.office.word.spans;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;

/**
 * Turns one Android text span (StyleSpan, TypefaceSpan, ...) into run properties of the document.
 */
public interface SpanPropertyApplier
{
    /**
     * Puts the properties that span stands for into props; dm resolves document-level
     * references such as fonts.
     */
    void apply(Object span, HashMapElementProperties props, DocumentModel dm);
}
