package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.FieldProperties;

/**
 * Streaming writer of an imported text. Text is appended; properties are set first and the end
 * call that follows (endRun, endParagraph, endSection, endCell, endRow, endTable) keys them at
 * the position reached.
 */
public interface DocumentWriter
{
    /**
     * In batch (plain text) mode very long paragraphs are split.
     */
    void setBatchMode(boolean plainText);

    void appendText(CharSequence text);

    void setSpanProperties(ElementProperties props);

    void endRun();

    void setParagraphProperties(ElementProperties props);

    void endParagraph();

    void setSectionProperties(ElementProperties props);

    void endSection();

    void startTable(ElementProperties props);

    void setTableProperties(ElementProperties props);

    void setTableRowProperties(ElementProperties props);

    void endRow();

    void setCellProperties(ElementProperties props);

    void endCell();

    void endTable();

    void beginField(FieldProperties props);

    void endField();

    void beginCommentRange(int id);

    void endCommentRange(int id);

    void startBookmark(ElementProperties props);

    void endBookmark(ElementProperties props);

    /**
     * Ends the text written so far.
     */
    void closeTextInfo();
}
