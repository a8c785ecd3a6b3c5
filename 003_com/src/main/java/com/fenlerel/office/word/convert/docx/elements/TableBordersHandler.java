/*
 * Reads a tblBorders element by pairing six border names with a BorderHandler each: the outer
 * sides top, left, bottom and right plus insideH and insideV. All six handlers share the same
 * BorderListener and theme, so every border of one table reaches the same listener object.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.theme.BoxHost;

public class TableBordersHandler extends SequentialElementHandler
{
    public TableBordersHandler(BorderHandler.BorderListener borderListener, BoxHost theme)
    {
        super("tblBorders");

        // Each name gets its own BorderHandler instance; only the listener and the theme are
        // shared between them.
        ElementRule[] rules =
            {
            new ElementRule("top", new
                BorderHandler(borderListener, theme)),
                    new ElementRule("left", new BorderHandler(
                        borderListener, theme)),
                            new ElementRule("bottom",
                                new BorderHandler(borderListener,
                                    theme)),
                                        new ElementRule("right", new BorderHandler(
                                            borderListener, theme)),
                                                new ElementRule("insideH", new
                                                    BorderHandler(
                                                        borderListener, theme)),
                                                            new ElementRule("insideV", new
                                                                BorderHandler(
                                                                    borderListener, theme))
            };

        // The six rules become the handler's rule set, inherited from SequentialElementHandler.
        this.rules = rules;
    }
}
