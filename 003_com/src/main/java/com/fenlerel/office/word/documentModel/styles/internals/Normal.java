package com.fenlerel.office.word.documentModel.styles.internals;

import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;

/**
 * The built-in "Normal" paragraph style, the default paragraph style of a document.
 */
public class Normal extends ParagraphStyle
{
    private static final long serialVersionUID = 1L;

    public Normal()
    {
        setName("Normal");
        setDefault(true);
        setPriority(0);
        setQuickStyle(true);
        setParagraphProperties(new ParagraphProperties());
    }
}
