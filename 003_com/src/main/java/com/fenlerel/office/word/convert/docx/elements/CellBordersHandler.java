/*
 * Reads a cell borders element in the namespace given to the constructor. Each of the four sides
 * top, left, bottom and right gets its own TableWidthHandler, and all four handlers report to the
 * same WidthListener.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;

public class CellBordersHandler extends SequentialElementHandler
{
    public CellBordersHandler(TableWidthHandler.WidthListener wl, String ns)
    {
        super(ns);
        
        ElementRule[] rules =
            {
            new ElementRule("top", new TableWidthHandler(wl)),
            new ElementRule("left", new TableWidthHandler(wl)),
            new ElementRule("bottom", new TableWidthHandler(wl)),
            new ElementRule("right", new TableWidthHandler(wl))
            };

        this.rules = rules;
    }
}
