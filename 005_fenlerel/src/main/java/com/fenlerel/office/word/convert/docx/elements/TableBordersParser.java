package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ChildElementEntry;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.drawing.theme.XmlContextSource;
import com.fenlerel.office.word.convert.docx.common.NamedChildElement;

/**
 * Reads tblBorders. Each of the six edges gets its own BorderHandler, and all of them report to
 * the same listener and context source.
 */
public class TableBordersParser extends MappedElementHandler {

    public TableBordersParser(BorderHandler.BorderListener _sink, XmlContextSource _target) {
        super("tblBorders");

        children = new ChildElementEntry[] {
                new NamedChildElement("top", new BorderHandler(_sink, _target)),
                new NamedChildElement("left", new BorderHandler(_sink, _target)),
                new NamedChildElement("bottom", new BorderHandler(_sink, _target)),
                new NamedChildElement("right", new BorderHandler(_sink, _target)),
                new NamedChildElement("insideH", new BorderHandler(_sink, _target)),
                new NamedChildElement("insideV", new BorderHandler(_sink, _target)) 
        };
    }

}
