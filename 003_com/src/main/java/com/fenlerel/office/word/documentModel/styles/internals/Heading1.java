/*
 * Builds the built-in first-level heading paragraph style on a given base style. Its paragraph
 * values are set by raw property id, and its character formatting comes from the factory of the
 * linked character style, so paragraph and character style carry the same text formatting.
 */
package com.fenlerel.office.word.documentModel.styles.internals;

import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;

/**
 * The built-in "heading 1" paragraph style: 14 pt bold blue text, 24 pt above the paragraph, kept
 * with the next one.
 */
public class Heading1 extends ParagraphStyle
{
    private static final long serialVersionUID = 1L;

    public Heading1(int baseId)
    {
        setName("heading 1");
        setBaseId(baseId);
        // The paragraph typed after a heading takes the base style rather than the heading again.
        setNextStyleId(baseId);
        setPriority(9);
        setQuickStyle(true);
        ParagraphProperties paragraphProperties = new ParagraphProperties();
        paragraphProperties.setProperty(203, IntProperty.create(480));
        paragraphProperties.setProperty(204, IntProperty.create(0));
        paragraphProperties.setProperty(207, BooleanProperty.trueValue);
        setParagraphProperties(paragraphProperties);
        // The factory builds a new object on each call, so this style and Heading 1 Char start
        // with equal values, yet editing one leaves the other unchanged.
        setSpanProperties(Heading1Char.createSpanProperties());
    }
}
