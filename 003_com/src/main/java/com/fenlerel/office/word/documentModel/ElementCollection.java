package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;

/**
 * The element ranges (fields, hyperlinks...) that enclose a text position, outermost first.
 */
public interface ElementCollection
{
    int getElementCount();

    ElementProperties getElementProperties(int index);

    /**
     * True for an element that holds no other (a leaf of the nesting).
     */
    boolean isLeaf(int index);
}
