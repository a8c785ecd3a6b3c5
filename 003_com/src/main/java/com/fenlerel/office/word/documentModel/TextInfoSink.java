package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;

/**
 * Writer of a text that holds several sub-documents (notes, comments, headers and footers, text
 * boxes).
 */
public interface TextInfoSink extends DocumentWriter
{
    /**
     * Closes the sub-document written so far with the given properties (null keeps its own) and
     * opens the next one. Returns the index of the closed sub-document.
     */
    int startTextInfo(ElementProperties p);
}
