package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;

/**
 * A text that holds a list of sub-documents (headers, footers, notes, comments, text boxes), each
 * reached by its index.
 */
public interface DocumentHost extends ElementRangeSink
{
    int getDocumentCount();

    int addSubDocument();

    TextInfoSink getHelper();

    ElementRangeSink getSubDocument(int documentIndex);

    int getSubDocumentIndex(ElementRangeSink subDocument);

    ElementProperties getSubDocumentProperties(int documentIndex);

    void setSubDocumentProperties(ElementProperties props, int documentIndex);

    /**
     * Drops the sub-documents from fromIdx on.
     */
    void removeSubDocuments(int fromIdx);
}
