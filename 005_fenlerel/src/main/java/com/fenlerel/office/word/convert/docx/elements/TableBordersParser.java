/*
 * Maps the six border sides of a tblBorders element (top, left, bottom, right, insideH, insideV)
 * to BorderHandler instances. All of them report to one BorderListener and resolve against the
 * same XmlContextSource.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.drawing.theme.XmlContextSource;

public class TableBordersParser extends MappedElementHandler {

    public TableBordersParser(BorderHandler.BorderListener _sink, XmlContextSource _target) {
        super("tblBorders");

        // Each side gets a fresh BorderHandler, but all of them share _sink and _target, so a
        // border reaches the listener without a mark of its side.
        children = new ElementRule[] {
                new ElementRule("top", new BorderHandler(_sink, _target)),
                new ElementRule("left", new BorderHandler(_sink, _target)),
                new ElementRule("bottom", new BorderHandler(_sink, _target)),
                new ElementRule("right", new BorderHandler(_sink, _target)),
                new ElementRule("insideH", new BorderHandler(_sink, _target)),
                new ElementRule("insideV", new BorderHandler(_sink, _target)) 
        };
    }

}
