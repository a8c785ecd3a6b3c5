/*
 * Builds a list of TextInfo records over an IndexedTextDocument while it loads; each record starts
 * at the text length current when it was opened and later receives its ElementProperties.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.ElementPropertiesSource;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public class TextInfoDocument extends TextDocumentLoader implements ElementPropertiesSource {
    IndexedTextDocument document;

    TextInfoDocument(IndexedTextDocument indexedTextDocument) {
        super(indexedTextDocument);
        this.document = indexedTextDocument;
        // Opens the first record; passing null assigns properties to no earlier record.
        getPropertyValue(null);
    }

    /**
     * Gives the open record the properties, then opens a new one at the current text length and
     * returns the filled record's index; for example, 3 records give 2, and none gives -1.
     */
    @Override // com.fenlerel.office.word.documentModel.ElementPropertiesSource
    public int getPropertyValue(ElementProperties elementProperties) {
        int size = this.document._textInfos.size() - 1;
        if (size >= 0 && elementProperties != null) {
            this.document._textInfos.get(size)._textProperties = elementProperties;
        }
        IndexedTextDocument.TextInfo textInfo = new IndexedTextDocument.TextInfo();
        textInfo._beginPosition = this.document._text.getLength();
        this.document._textInfos.add(textInfo);
        return size;
    }

    /**
     * After the undo, a trailing record that starts at the current text length covers no text and
     * is dropped.
     */
    @Override
    public void undo() {
        super.undo();
        int size = this.document._textInfos.size() - 1;
        if (this.document._textInfos.get(size)._beginPosition == this.document._text.getLength()) {
            this.document._textInfos.remove(size);
        }
    }
}
