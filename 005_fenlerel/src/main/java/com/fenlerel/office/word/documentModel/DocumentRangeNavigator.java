/*
 * Position-based view of one text range: its start and end, its index within a DocumentModelCore,
 * properties at or within it, moving to a position, and an editor for a position.
 */
package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.view.Base.LayoutResult;

public interface DocumentRangeNavigator
{
    void setTextRange(LayoutResult textRange);
    
    int getStartPos();

    int getEndPos();

    int getIndex(DocumentModelCore docModel);

    void setProperties(ElementProperties props, int posWithinRange);

    void moveToPos(int pos);

    ElementProperties getPropertiesAtPos(int pos);

    DocumentRangeEditor getEditor(int pos);
}
