/*
 * Copies span formatting onto a canvas's shared text measurer before text is drawn outside a
 * paragraph's runs. applySpanProperties changes only what the given properties set, so the
 * measurer keeps every other value from earlier calls, and a caller that needs a known base must
 * set one first. render sets a list label's font, size, colour, bold and italic from its level.
 */
package com.fenlerel.office.word.fields;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListLevelProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.office.word.view.canvas.StyledTextMeasurer;

/**
 * Sets a canvas's text style from span properties, for text drawn outside the runs of a
 * paragraph: list labels and the text of equations.
 */
public class NumberingRenderer
{
    /**
     * Only the properties set in props change the style: font, size (half points), bold, italic,
     * underline, colour and vertical position.
     */
    public static void applySpanProperties(DocumentModel model, DrawingCanvas canvas, ElementProperties props)
    {
        // The measurer belongs to the canvas and keeps its state between calls; each setter below
        // changes it in place.
        StyledTextMeasurer store = canvas.getTextPaintStore();
        Property p = props.getProperty(SpanProperties.fontId);
        // instanceof is false for null as well, so an unset property is skipped rather than reset.
        if (p instanceof IntProperty)
            store.setFontName(model.getFontNameAt(((IntProperty) p).getValue()));
        p = props.getProperty(SpanProperties.fontSize);
        // Sizes are in half points: 24 becomes 12f before the canvas scales it to drawing units.
        if (p instanceof IntProperty)
            store.setTextSize(canvas.scaleValue(((IntProperty) p).getValue() / 2f));
        p = props.getProperty(SpanProperties.bold);
        if (p instanceof BooleanProperty)
            store.setBold(((BooleanProperty) p).getValue());
        p = props.getProperty(SpanProperties.italic);
        if (p instanceof BooleanProperty)
            store.setItalic(((BooleanProperty) p).getValue());
        p = props.getProperty(SpanProperties.underlineType);
        if (p instanceof IntProperty)
            store.setUnderlineType(((IntProperty) p).getValue());
        p = props.getProperty(SpanProperties.fontColor);
        // An automatic colour sets nothing, so the colour already in the measurer stays.
        if (p instanceof ColorProperty && !((ColorProperty) p).isAutoColor())
            store.setTextColor(((ColorProperty) p).getColor());
        p = props.getProperty(SpanProperties.verticalAlign);
        if (p instanceof IntProperty)
            store.setScriptPosition(((IntProperty) p).getValue());
    }

    /**
     * The style of a list label: the level's font, size and colour.
     */
    public static void render(DocumentModel model, DrawingCanvas canvas, ListLevelProperties level)
    {
        StyledTextMeasurer store = canvas.getTextPaintStore();
        store.setFontName(level.getNumberText());
        store.setTextSize(canvas.scaleValue(level.getFontSize()));
        store.setTextColor(level.getForegroundColor());
        Property p = level.getSpanProperty(SpanProperties.bold);
        // Unlike applySpanProperties, bold and italic are always set here: they are false when the
        // level holds no Boolean value, so bold left over from earlier text does not carry over to
        // the label.
        store.setBold(p instanceof BooleanProperty && ((BooleanProperty) p).getValue());
        p = level.getSpanProperty(SpanProperties.italic);
        store.setItalic(p instanceof BooleanProperty && ((BooleanProperty) p).getValue());
    }
}
