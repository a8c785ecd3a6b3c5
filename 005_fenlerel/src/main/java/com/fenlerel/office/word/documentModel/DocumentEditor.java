/*
 * Declares calls for building document content in order: start and end pairs bracket paragraphs,
 * tables, rows, cells, sections, spans, fields and hyperlinks, with text, characters, breaks and
 * drawings added between them, and endDocument closing the whole.
 */
package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.FieldProperties;

public interface DocumentEditor
{
    void appendText(CharSequence str);

	/**
	 * Unlike the other start calls, a field opens from FieldProperties rather than
	 * ElementProperties.
	 */
	void startField(FieldProperties fieldCode);
    
    void startTable(ElementProperties props);
    
    void startRow(ElementProperties props);
    
    void startCell(ElementProperties props);
    
    void startSection(ElementProperties props);
    
    void startSpan(ElementProperties props);
    
    void endParagraph();

    void insertDrawing(ElementProperties props);

    void startHyperlink(ElementProperties props);
    
    void endField();
    
    void endSpan();

	void insertBreak(int pos);

	void insertCharacter(int ch);

	void setEditable(boolean isEditable);

	void endTable();

	void endRow();

	void endCell();

	void endSection();

	void endDocument();
	void endHyperlink();

	void startParagraph(ElementProperties elemProps);
}
