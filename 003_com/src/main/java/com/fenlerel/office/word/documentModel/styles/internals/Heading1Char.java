/*
 * Builds the character style linked to the first heading level. It also holds the factory for that
 * style's bold, sized and coloured text, which the heading paragraph style calls too, so both
 * styles format text the same way.
 */
package com.fenlerel.office.word.documentModel.styles.internals;

import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;

/**
 * The built-in "Heading 1 Char" character style linked to "heading 1".
 */
public class Heading1Char extends SpanStyle
{
    private static final long serialVersionUID = 1L;

    public Heading1Char(int baseId)
    {
        setName("Heading 1 Char");
        setBaseId(baseId);
        setPriority(9);
        // The style gets its own instance from the factory, not one shared with the heading
        // paragraph style.
        setSpanProperties(createSpanProperties());
    }

    /**
     * Bold 14 pt text (28 half points) in heading blue.
     */
    static SpanProperties createSpanProperties()
    {
        // A new object on each call, so no two styles that use this factory ever hold the same
        // instance.
        SpanProperties spanProperties = new SpanProperties();
        spanProperties.setProperty(SpanProperties.bold, BooleanProperty.trueValue);
        // Sizes are in half points: 28 / 2 = 14 pt.
        spanProperties.setProperty(SpanProperties.fontSize, IntProperty.create(28));
        spanProperties.setProperty(SpanProperties.fontColor, new ColorProperty(0xFF365F91));
        return spanProperties;
    }
}
