/*
 * Extends DocumentModelCore with edits addressed by text position: inserting, appending, replacing
 * and deleting text; inserting breaks, fields, formulas, page breaks and whole documents; and
 * setting, applying or clearing character, paragraph, span, table, row, cell and section
 * properties between a start and an end position. RangesTree ranges can also be added, removed or
 * updated directly, and splitting at a position comes with a check of whether it is allowed.
 */
package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.word.documentModel.implementation.RangesTree;
import com.fenlerel.office.word.documentModel.implementation.WordDocument;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.util.HashMap;

public interface DocumentRangeEditor extends DocumentModelCore
{
    void setProperties(int startPos, int endPos, HashMap<Integer, Property> properties);

    void addRange(RangesTree.Range<ElementProperties> range);

    void removeRange(RangesTree.Range<ElementProperties> range);
    
    void updateRange(RangesTree.Range<ElementProperties> range);
    
    void splitAt(int startPos);

    /**
     * Returns a boolean for a single position, so a caller can test a split before making it with
     * splitAt.
     */
    boolean isSplitAllowed(int pos);
    
    void deleteText(int startPos, int endPos);

	void clearCharProperties(int startPos, int endPos);

	void clearParagraphProperties(int startPos, int endPos);

	void clearTableProperties( int startPos, int endPos);

	void clearSectionProperties(int startPos, int endPos);

	/**
	 * Takes the kind of properties as an ElementPropertiesType key, where each set and clear call
	 * names its kind in the method.
	 */
	void applyProperties(ElementPropertiesType key, int startPos, int endPos, ElementProperties values);

	void insertText(int pos, CharSequence str);
    
	void appendText(CharSequence str);
    
	/**
	 * Breaks and fields take a position, a length and an int type code.
	 */
	void insertBreak(int pos, int length, int breakType);
	
	void insertField(int pos, int length, int fieldType);

	void replaceText(int pos, CharSequence str);

	void setCharProperties(int startPos, int endPos, ElementProperties values);

	void setParagraphProperties(int startPos, int endPos, ElementProperties values);

	void setSpanProperties(int startPos, int endPos, ElementProperties values);

	void setTableProperties(int startPos, int endPos, ElementProperties values);

	void setRowProperties(int startPos, int endPos, ElementProperties values);
	
	void insertFormula(int startPos, int endPos, String formulaStr);
	
	/**
	 * Inserts the content of another WordDocument at bodyPos and returns an int.
	 */
	int insertDocument(WordDocument filler, int bodyPos);

	/**
	 * Takes an end position, a full flag and a default WidthProperty.
	 */
	void updateTableWidth(int endPos, boolean full, WidthProperty defWidth);

	void setCellProperties(int pos, ElementProperties props);

	void setSectionProperties(int pos, ElementProperties props);
	
	void insertPageBreak(int pos, boolean forceBreakWithOverflow);

}
