/*
 * Builds the character style for hyperlinks on a given base style. It sets only a colour and an
 * underline type on top of what the base gives, with priority 99, and it is shown in the style
 * list once used.
 */
package com.fenlerel.office.word.documentModel.styles.internals;

import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;

/**
 * The built-in "Hyperlink" character style: blue, single underline.
 */
public class Hyperlink extends SpanStyle
{
    private static final long serialVersionUID = 1L;

    public Hyperlink(int baseId)
    {
        setName("Hyperlink");
        setBaseId(baseId);
        setPriority(99);
        setUnhideWhenUsed(true);
        // Only colour and underline are set here; font, size and every other value come from the
        // base style.
        SpanProperties spanProperties = new SpanProperties();
        spanProperties.setProperty(SpanProperties.fontColor, new ColorProperty(0xFF0000FF));
        spanProperties.setProperty(SpanProperties.underlineType, IntProperty.create(1));
        setSpanProperties(spanProperties);
    }
}
