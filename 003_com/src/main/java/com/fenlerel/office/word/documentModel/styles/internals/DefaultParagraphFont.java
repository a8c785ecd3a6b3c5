/*
 * Builds the document's default character style, marked default and semi-hidden but shown once
 * used, with an empty set of span properties so that it adds no character formatting of its own.
 */
package com.fenlerel.office.word.documentModel.styles.internals;

import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;

/**
 * The built-in "Default Paragraph Font" character style, the default character style.
 */
public class DefaultParagraphFont extends SpanStyle
{
    private static final long serialVersionUID = 1L;

    public DefaultParagraphFont()
    {
        setName("Default Paragraph Font");
        setDefault(true);
        setPriority(1);
        setSemiHiddenFlag(true);
        setUnhideWhenUsed(true);
        setSpanProperties(new SpanProperties());
    }
}
