/*
 * Maps the top, left, bottom and right children of an element whose name the caller supplies to
 * WidthHandler instances, all reporting to the same WidthListener.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;

public class CellBordersParser extends MappedElementHandler {

    public CellBordersParser(WidthHandler.WidthListener _sink, String name) {
        super(name);

        // Each side gets its own WidthHandler, but all four share _sink, so the listener cannot
        // tell from the call which side a width came from.
        children = new ElementRule[] {
                new ElementRule("top",
                        new WidthHandler(_sink)),
                new ElementRule("left",
                        new WidthHandler(_sink)),
                new ElementRule("bottom",
                        new WidthHandler(_sink)),
                new ElementRule("right",
                        new WidthHandler(_sink)) 
        };
    }
}
