/*
 * Builds the default numbering style, the one that means no list: semi-hidden until used, priority
 * 99, and with empty paragraph properties so it adds no indents or numbering of its own.
 */
package com.fenlerel.office.word.documentModel.styles.internals;

import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.styles.NumberingStyle;

/**
 * The built-in "No List" numbering style, the default numbering style.
 */
public class NoList extends NumberingStyle
{
    private static final long serialVersionUID = 1L;

    public NoList()
    {
        setName("No List");
        setDefault(true);
        setPriority(99);
        setSemiHiddenFlag(true);
        setUnhideWhenUsed(true);
        setParagraphProperties(new ParagraphProperties());
    }
}
