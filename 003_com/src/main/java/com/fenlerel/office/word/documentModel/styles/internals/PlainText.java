/*
 * Builds the plain text paragraph style on a given base style. Its paragraph spacing values are
 * set by raw property id, and its character formatting comes from the linked character style's
 * factory, which looks the font up by name in the given document.
 */
package com.fenlerel.office.word.documentModel.styles.internals;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;

/**
 * The built-in "Plain Text" paragraph style: 10.5 pt Courier New, single spaced, no space after
 * the paragraph.
 */
public class PlainText extends ParagraphStyle
{
    private static final long serialVersionUID = 1L;

    public PlainText(int baseId, DocumentModel documentModel)
    {
        setName("Plain Text");
        setBaseId(baseId);
        setPriority(99);
        setUnhideWhenUsed(true);
        ParagraphProperties paragraphProperties = new ParagraphProperties();
        paragraphProperties.setProperty(204, IntProperty.create(0));
        paragraphProperties.setProperty(205, IntProperty.create(0));
        paragraphProperties.setProperty(206, IntProperty.create(240));
        setParagraphProperties(paragraphProperties);
        // The document's font list must already be filled when this runs, because a font missing
        // from it leaves the text in the base style's font.
        setSpanProperties(PlainTextChar.createSpanProperties(documentModel));
    }
}
