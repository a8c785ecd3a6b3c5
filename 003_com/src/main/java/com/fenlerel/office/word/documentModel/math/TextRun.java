/*
 * Measures and draws one run of math text, applying its span style, a math style number for bold
 * and italic, and a font scale from the element's size level. With no text it is measured as "x"
 * and drawn as a diagonal line across its box. Its static helpers give the spacing unit and the
 * scaled font size that Radical and Script also use.
 */
package com.fenlerel.office.word.documentModel.math;

import android.graphics.Paint;
import android.graphics.Rect;

import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;

public class TextRun extends MathElement {
    private static final long serialVersionUID = -833768955868818939L;

    protected String _text;
    protected transient Rect textBounds;

    /**
     * Left bearing of the italic glyph bounds, subtracted from x when drawing.
     */
    protected transient int _left;

    /**
     * Spacing unit from getSpacing, recomputed on each measure.
     */
    protected transient int spacing;

    /**
     * Half the text size, converted from tenths to pixels and rounded up, with a floor of 1 pixel.
     */
    public static int getSpacing(DrawingCanvas canvas){
        return Math.max( (int)(canvas.tenthsToPixels((int) (0.5f*canvas.getTextPaintStore().getTextSize())) + 0.999), 1);
    }

    /**
     * Levels 0 to 2 keep the size, -1 scales it to 76% and -2 to 65%; e.g. 20 becomes 15.2 or 13.
     * Any other level hits the assert and is returned unchanged.
     */
    public static float scaleFontSize(int size, float fontSize) {
        switch (size) {
            case 2:
            case 1:
            case 0:
                break;
            case -1:
                fontSize = 0.76f * fontSize;
                break;
            case -2:
                fontSize = 0.65f * fontSize;
                break;
            default:
                assert false;
                break;
        }
        return fontSize;
    }

    /**
     * Marks the span as math text before applying it. Style 0 is italic, 1 bold, 2 bold italic,
     * and any other value plain; with no style property the canvas flags are left as they are.
     */
    private void applyTextStyle(DocumentModel documentModel, DrawingCanvas canvas) {
        ContainerProperty prop;
        prop = (ContainerProperty)this.getProperty(MathProperties.SPAN_PROPERTIES);
        if (prop != null) {
            SpanProperties props = (SpanProperties) prop.getProperties();
            props.setProperty(SpanProperties.MATH_TEXT, BooleanProperty.TRUE);
            if (props != null && !props.isEmpty())
                NumberingRenderer.applySpanProperties(documentModel, canvas, props);
        }

        IntProperty prop2 = (IntProperty)this.getProperty(MathProperties.STYLE);
        if (prop2 != null) {
            switch (prop2.getValue()) {
                case 0:
                    canvas.getTextPaintStore().setBold(false);
                    canvas.getTextPaintStore().setItalic(true);
                    break;
                case 1:
                    canvas.getTextPaintStore().setBold(true);
                    canvas.getTextPaintStore().setItalic(false);
                    break;
                case 2:
                    canvas.getTextPaintStore().setBold(true);
                    canvas.getTextPaintStore().setItalic(true);
                    break;
                default:
                    canvas.getTextPaintStore().setBold(false);
                    canvas.getTextPaintStore().setItalic(false);
                    break;
            }
        }

        // Scaling comes last, so it applies to whatever size the span style set.
        float fontSize = canvas.getTextPaintStore().getTextSize();
        fontSize = TextRun.scaleFontSize(this._size, fontSize);
        canvas.getTextPaintStore().setTextSize(fontSize);

    }

    @Override
    protected void measureContent(DocumentModel documentModel, DrawingCanvas canvas) {

        if (this.textBounds == null)
            this.textBounds = new Rect();

        this.bottomExtent = 0;
        this.topExtent = 0;
        this.ascent = 0;
        this.descent = 0;
        this._width = 0;

        //apply the text style to the canvas
        applyTextStyle(documentModel, canvas);
        //System heights dependent from fontData
        String tmpText = this._text != null?this._text:"x";
        this.spacing = getSpacing(canvas);

        // Ascent and descent come from the font metrics, rounded up; the extents come from the
        // actual glyph bounds.
        this.ascent =  (int)( canvas.getTextPaintStore().getAscent()+0.999);
        this.descent = (int) (canvas.getTextPaintStore().getDescent() + 0.999);

        //Bounds dependent from glyphs
        canvas.getTextPaintStore().getTextBounds(tmpText, 0, tmpText.length(), this.textBounds);
        this._width = (int)(canvas.getTextPaintStore().measureAdvance(tmpText) + 0.999);

        this.topExtent = Math.abs(this.textBounds.top);
        this.bottomExtent = Math.abs(this.textBounds.bottom);

        // Italic text uses its measured width and keeps the left bearing, so drawing can shift by
        // it; upright text uses the advance.
        if (canvas.getTextPaintStore().isItalic()) {
            this._left = this.textBounds.left;

            this._width = (int) (canvas.getTextPaintStore().measureWidth(tmpText) + 0.999);
        }else
            this._width = (int) (canvas.getTextPaintStore().measureAdvance(tmpText) + 0.999);

    }

    @Override
    protected void drawContent(DocumentModel documentModel, DrawingCanvas canvas, float x, float y) {
        canvas.getTextPaintStore().getBaselineOffset();

        if (this._text != null){
            // The style is set again here because the shared canvas paint may have changed since
            // measuring.
            applyTextStyle(documentModel, canvas);
            canvas.getOutlineStore().drawText(this._text, x - _left, y);
        }else{
            canvas.paint.setStrokeWidth(0f);
            canvas.paint.setAntiAlias(true);
            canvas.paint.setStyle(Paint.Style.STROKE);
            canvas.paint.setColor(0xff000000);
            // Placeholder: a hairline diagonal from the top-left to the bottom-right of the
            // measured box.
            canvas.drawSegment(x,y-this.topExtent,x+this._width, y+this.bottomExtent, canvas.paint);
        }

    }


    public int getLeft() {
        return this._left;
    }

    /**
     * The first call sets the text; later calls append to it.
     */
    public void appendText(String text){
        if (this._text == null)
            this._text = text;
        else
            this._text = this._text.concat(text);
    }

    /**
     * A text run has no child elements, so the list is ignored.
     */
    @Override
    public void setElements(ArrayList<MathElement> elements) {

    }
}
