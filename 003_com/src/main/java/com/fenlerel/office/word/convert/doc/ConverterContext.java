package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.convert.doc.model.FileInformationBlock;
import com.fenlerel.office.word.documentModel.DocumentElements;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ListProperties;

/**
 * Provides contextual information during conversion.
 */
public interface ConverterContext
{
    /**
     * Returns the File Information Block associated with this document.
     */
    public FileInformationBlock getFileInformationBlock();

    /**
     * Returns the document instance associated with this conversion context.
     */
    public DocumentElements getDocument();

    public void applyListOverride(ListProperties overrideElement, int context);

    public void applyElementProperties(ElementProperties copy, int context);

    public void applyListProperties(ListProperties copy, int context);

    /**
     * Each map method takes a code from the input and returns the index used for it. How the
     * mapping is done is left to the implementation.
     */
    int mapFontIndex(int fontCode);

    int mapStyleIndex(int styleCode);

    int mapListIndex(int listCode);

    /**
     * Returns the document's id of the list that the file names by listId.
     */
    int getListId(int listId);
}
