/*
 * Builds the character style linked to plain text and holds the factory for its fixed font and
 * size, which the plain text paragraph style also calls. The font is looked up by name in the
 * document's font list, so the result depends on that list at the time of the call.
 */
package com.fenlerel.office.word.documentModel.styles.internals;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;

/**
 * The built-in "Plain Text Char" character style linked to "Plain Text".
 */
public class PlainTextChar extends SpanStyle
{
    private static final long serialVersionUID = 1L;

    public PlainTextChar(int baseId, DocumentModel documentModel)
    {
        setName("Plain Text Char");
        setBaseId(baseId);
        setPriority(99);
        setSpanProperties(createSpanProperties(documentModel));
    }

    /**
     * Courier New (when the document's font list holds it) at 10.5 pt, 21 half points.
     */
    static SpanProperties createSpanProperties(DocumentModel documentModel)
    {
        SpanProperties spanProperties = new SpanProperties();
        // indexOfFontName gives -1 when the list lacks the name; in that case no font is set here,
        // and the font comes from the base style.
        int courier = documentModel.indexOfFontName("Courier New");
        if (courier != -1)
        {
            // The same font index goes into all three font slots, so text in any of them draws
            // with that font.
            spanProperties.setProperty(SpanProperties.fontId, IntProperty.create(courier));
            spanProperties.setProperty(SpanProperties.fontHAnsi, IntProperty.create(courier));
            spanProperties.setProperty(SpanProperties.fontComplex, IntProperty.create(courier));
        }
        // 21 half points = 10.5 pt, set for both the normal and the complex-script size.
        spanProperties.setProperty(SpanProperties.fontSize, IntProperty.create(21));
        spanProperties.setProperty(SpanProperties.fontSizeComplex, IntProperty.create(21));
        return spanProperties;
    }
}
