package com.fenlerel.office.word.documentModel.styles.internals;

import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;

/**
 * The built-in "Normal" paragraph style, the default paragraph style of a document. Its text is
 * 11 pt, the size of the built-in document defaults, so a run that no other set sizes has one.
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
        SpanProperties spanProperties = new SpanProperties();
        spanProperties.setProperty(SpanProperties.FONT_SIZE, IntProperty.create(22));
        setSpanProperties(spanProperties);
    }
}
