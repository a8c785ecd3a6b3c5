package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.drawing.theme.Theme;
import com.fenlerel.office.word.convert.docx.rules.NamedElementRule;

/**
 * Reads the tblBorders children top, left, bottom, right, insideH and insideV.
 */
public class TableBordersHandler extends SequentialElementHandler
{
    public TableBordersHandler(BorderHandler.BorderListener borderListener, Theme theme)
    {
        super("tblBorders");

        // Each side gets its own BorderHandler instance, but all six report to the same
        // borderListener and use the same theme. Rules apply in the order of this array.
        ElementRule[] rules =
            {
            new NamedElementRule("top", new
                BorderHandler(borderListener, theme)),
                    new NamedElementRule("left", new BorderHandler(
                        borderListener, theme)),
                            new NamedElementRule("bottom",
                                new BorderHandler(borderListener,
                                    theme)),
                                        new NamedElementRule("right", new BorderHandler(
                                            borderListener, theme)),
                                                new NamedElementRule("insideH", new
                                                    BorderHandler(
                                                        borderListener, theme)),
                                                            new NamedElementRule("insideV", new
                                                                BorderHandler(
                                                                    borderListener, theme))
            };

        this.rules = rules;
    }
}
