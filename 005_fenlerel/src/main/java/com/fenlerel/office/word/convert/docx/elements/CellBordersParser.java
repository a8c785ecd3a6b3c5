package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ChildElementEntry;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.word.convert.docx.common.NamedChildElement;

/**
 * The caller supplies the element name, so this serves any element whose top, left, bottom and
 * right children each carry a width. Every side gets its own WidthHandler, all sharing one
 * listener.
 */
public class CellBordersParser extends MappedElementHandler {

    public CellBordersParser(WidthHandler.WidthListener _sink, String name) {
        super(name);

        children = new ChildElementEntry[] {
                new NamedChildElement("top",
                        new WidthHandler(_sink)),
                new NamedChildElement("left",
                        new WidthHandler(_sink)),
                new NamedChildElement("bottom",
                        new WidthHandler(_sink)),
                new NamedChildElement("right",
                        new WidthHandler(_sink)) 
        };
    }
}
