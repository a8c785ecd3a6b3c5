package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.word.convert.docx.rules.NamedElementRule;

/**
 * Reads the top, left, bottom and right children of the element named by ns. Each side gets its
 * own TableWidthHandler, all reporting to one WidthListener.
 */
public class CellBordersHandler extends SequentialElementHandler
{
    public CellBordersHandler(TableWidthHandler.WidthListener wl, String ns)
    {
        super(ns);
        
        ElementRule[] rules =
            {
            new NamedElementRule("top", new TableWidthHandler(wl)),
            new NamedElementRule("left", new TableWidthHandler(wl)),
            new NamedElementRule("bottom", new TableWidthHandler(wl)),
            new NamedElementRule("right", new TableWidthHandler(wl))
            };

        this.rules = rules;
    }
}
