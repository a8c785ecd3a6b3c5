/*
 * Builds and draws a radical sign with its radicand and an optional smaller degree, as a two-child
 * math element. measureContent must run before drawContent. It measures both children and fixes
 * the stroke thickness, the element's width and extents, and the degree's vertical offset. It also
 * builds the sign as a path in element-local coordinates: left edge at x 0, baseline at y 0,
 * negative y above the baseline. drawContent then places the radicand at the right end and the
 * degree at the left, and paints that path translated to the draw position.
 */
package com.fenlerel.office.word.documentModel.math;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;

public class Radical extends MathElement {
    private static final long serialVersionUID = -3110574181498585036L;

    /**
     * Bounds of the square-root glyph (U+221A) at the radical's scaled font size; its width sets
     * the sign's horizontal layout and its height the tick slope.
     */
    protected transient Rect symbolBounds;

    protected transient HorizontalMathContainer radicand;

    protected transient HorizontalMathContainer degree;

    protected transient boolean hideDegree;

    /**
     * Vertical shift from the radical baseline to the degree baseline, added to y at draw time;
     * negative values raise the degree.
     */
    protected transient int degreeOffset;
    /**
     * Stroke thickness in pixels from TextRun.getSpacing, so never below 1; it chooses between the
     * filled and the hairline path shape.
     */
    protected transient int thickness;

    /**
     * radicalPath holds the sign in local coordinates and is kept across draws; outlinePath
     * receives a translated copy on each draw.
     */
    protected transient PdfPath radicalPath;
    protected transient PdfPath outlinePath;
    protected transient Matrix matrix;

    /**
     * Null children become empty containers, so later code can use radicand and degree without
     * null checks.
     */
    public Radical(HorizontalMathContainer radicand, HorizontalMathContainer degree) {
        if (radicand != null)
            this.radicand = radicand;
        else
            this.radicand = new HorizontalMathContainer();

        if (degree != null)
            this.degree = degree;
        else
            this.degree = new HorizontalMathContainer();

        // The degree is shrunk two size steps relative to the radical; later size changes shift
        // all three levels together, keeping that gap.
        this.degree.decreaseSize();
        this.degree.decreaseSize();

        // Order matters: setElements reads index 0 as the radicand and index 1 as the degree.
        this._elements = new ArrayList<MathElement>(2);
        this._elements.add(this.radicand);
        this._elements.add(this.degree);
    }

    private void applyBaseStyle(DocumentModel documentModel, DrawingCanvas canvas) {
        ContainerProperty prop;

        prop = (ContainerProperty)this.getProperty(MathProperties.SPAN_PROPERTIES);
        if (prop != null) {
            SpanProperties props = (SpanProperties)prop.getProperties();
            if (props != null && !props.isEmpty())
                NumberingRenderer.applySpanProperties(documentModel, canvas, props);

            // Only reached when a span property is present; the sign is then drawn from an
            // upright, non-bold face regardless of the span's own flags.
            canvas.getTextPaintStore().setItalic(false);
            canvas.getTextPaintStore().setBold(false);

        }

    }

    @Override
    protected void measureContent(DocumentModel documentModel, DrawingCanvas canvas) {

        this.bottomExtent = 0;
        this.topExtent = 0;
        this.ascent = 0;
        this.descent = 0;
        this._width = 0;

        // The matrix and outline path are created once and reused on later measures.
        if (matrix == null)
            matrix = new Matrix();

        if (outlinePath == null)
            outlinePath = canvas.createPath();

        //measure radicand and degree without any style
        if (!this.radicand.isEmpty())
            this.radicand.measure(documentModel, canvas);

        if (!this.degree.isEmpty())
            this.degree.measure(documentModel, canvas);

        //applyBaseStyle
        applyBaseStyle(documentModel, canvas);

        //measure radicand and degree applying the radical style
        if (this.radicand.isEmpty())
            this.radicand.measure(documentModel, canvas);

        // Empty children are measured only after the radical's style is on the canvas, so their
        // placeholder size follows that style; non-empty ones were measured before it.
        if (this.degree.isEmpty())
            this.degree.measure(documentModel, canvas);


        // A hidden degree adds nothing to the width or to the top extent.
        BooleanProperty bProp = (BooleanProperty)this.getProperty(MathProperties.HIDE_DEGREE);
        this.hideDegree = bProp != null && bProp.getValue();
        int degreeTopExt = this.hideDegree ? 0 : this.degree.getTopExtent();
        int degreeWidth = this.hideDegree ? 0 : this.degree.getWidth();

        float fontSize = canvas.getTextPaintStore().getTextSize();
        fontSize = TextRun.scaleFontSize(this._size, fontSize);
        canvas.getTextPaintStore().setTextSize(fontSize);
        this.symbolBounds = new Rect();
        canvas.getTextPaintStore().getTextBounds("\u221A", 0, 1, this.symbolBounds);

        this.thickness = TextRun.getSpacing(canvas);

        // Half the glyph, then room for the degree or the other half of the glyph, then the
        // radicand; e.g. glyph width 20, degree 14, radicand 40 gives 10 + 14 + 40 = 64.
        this._width = this.symbolBounds.width()/2
                + Math.max(this.symbolBounds.width() / 2, degreeWidth)
                + this.radicand.getWidth();

        int top = Math.abs(this.symbolBounds.top);
        int bot = Math.abs(this.symbolBounds.bottom);

        // The top bar sits three thicknesses above the radicand's top edge.
        int lineY = -this.radicand.getTopExtent() - (this.thickness * 3);

        this.bottomExtent = this.thickness * 2 + Math.max(bot, this.radicand.getBottomExtent());
        this.descent = this.bottomExtent + thickness;

        // Subtracts a fixed fraction of the sign's height, rounded up, and the degree's descent.
        // E.g. radicand top 20 and bottom 5, thickness 2, glyph bottom 4: bottomExtent 9, descent
        // 11, (20 + 5 + 8) * 0.64977646 rounds up to 22, degree descent 3, so the offset is 11 -
        // 22 - 3 = -14.
        this.degreeOffset =
                this.descent -
                    (int)((this.radicand.getTopExtent() + this.radicand.getBottomExtent() + 4 * this.thickness) * 0.64977646f + 0.999) -
                    this.degree.getDescent();

        this.topExtent = this.radicand.getTopExtent() + this.thickness + 2 * this.thickness ;

        // When the glyph is taller than the radicand plus the bar clearance, the glyph's top sets
        // the bar height and the degree offset is recomputed from the glyph's own height.
        if (this.topExtent < top){
            this.topExtent = top ;
            lineY = -top;
            this.degreeOffset =
                    this.descent -
                    (int)((top + bot) * 0.64977646f + 0.999 ) -
                    this.degree.getDescent();
        }

        // Grows the top extent to cover a degree raised above the bar; e.g. offset -14 and degree
        // top 8 need 22.
        this.topExtent = Math.max(this.topExtent, -this.degreeOffset + degreeTopExt);
        this.ascent = this.topExtent + this.thickness;

        this.radicalPath = canvas.createPath();
        // A thickness above 1 gives a closed outline that is later filled; otherwise the path is
        // an open line drawn as a hairline.
        if (this.thickness > 1){
            //the symbol's h/w ratio is different for the radical top bar and the "V" part.
            this.radicalPath.moveTo( this._width - this.radicand.getWidth() - this.thickness, lineY );
            this.radicalPath.lineTo( this._width , lineY );
            this.radicalPath.lineTo( this._width , lineY + this.thickness );
            // Bottom edge of the bar, ending half a thickness further right so the bar joins the
            // long stroke.
            this.radicalPath.lineTo( this._width - this.radicand.getWidth() - this.thickness/2, lineY + this.thickness );
            // The long stroke ends at the vertex, whose x equals the left slot width, with a foot
            // one thickness wide.
            this.radicalPath.lineTo(
                    Math.max(this.symbolBounds.width() / 2, degreeWidth) + this.thickness/2,
                    this.bottomExtent );
            this.radicalPath.lineTo(
                    Math.max(this.symbolBounds.width() / 2, degreeWidth) - this.thickness/2,
                    this.bottomExtent );

            //the "V" part spans 131/337 of the symbol width and 226/463 of its height
            float partW = this.symbolBounds.width()*131f/337f;
            float partH = this.symbolBounds.height()*226f/463f;

            // gamma is the slope angle of the short tick, taken from the glyph proportions above.
            float arctanGamma = (float)java.lang.Math.atan(partH/partW);
            float sinArctanGamma =  (float)java.lang.Math.sin(arctanGamma);
            float cosArctanGamma =  (float)java.lang.Math.cos(arctanGamma);

            float cosHalfPI_minusGamma = (float)java.lang.Math.sin(java.lang.Math.PI/2-arctanGamma);
            float sinHalfPI_minusGamma = (float)java.lang.Math.cos(java.lang.Math.PI/2-arctanGamma);

            // aCotan and corrSide feed tickCorr, the extra height the tick's thickness needs at
            // the join; corrSide halves the thickness in integer arithmetic, so thickness 3 gives
            // sqrt(9 + 1).
            float aCotan = (float)java.lang.Math.atan(2);

            //correction for the missed thickness
            //missed side
            float corrSide =(float)Math.sqrt(thickness*thickness + thickness/2*(thickness/2));
            //missed thickness height
            float tickCorr = (float)java.lang.Math.sin(java.lang.Math.PI - arctanGamma - aCotan) * corrSide;

            // Walks to the tick's outer tip, steps one thickness perpendicular to the tick, runs
            // back along it by t, and climbs the corrected thickness before returning to the inner
            // vertex.
            this.radicalPath.lineTo(
                    Math.max( this.symbolBounds.width() / 2, degreeWidth) - partW,
                    this.bottomExtent - partH );
            this.radicalPath.rLineTo(-sinArctanGamma * this.thickness,
                    cosArctanGamma * this.thickness );
            float t = (symbolBounds.width()/2f-partW-sinArctanGamma*this.thickness)/cosArctanGamma;
            this.radicalPath.rLineTo(-cosArctanGamma * t,
                    -sinArctanGamma * t );
            this.radicalPath.rLineTo((tickCorr+this.thickness)*sinHalfPI_minusGamma,
                    -(tickCorr+this.thickness)*cosHalfPI_minusGamma );

            this.radicalPath.lineTo(
                    Math.max(this.symbolBounds.width() / 2, degreeWidth),
                    this.bottomExtent - this.thickness );
            // Closing joins the inner vertex back to the start of the bar.
            this.radicalPath.close();
        }else{
            // Thin path: the bar from right to left, down to the vertex, then the tick with
            // slightly different glyph fractions, ending half a glyph width left of the vertex.
            this.radicalPath.moveTo( this._width, lineY );
            this.radicalPath.lineTo( this._width - this.radicand.getWidth(), lineY );
            this.radicalPath.lineTo(
                    Math.max(this.symbolBounds.width() / 2, degreeWidth),
                    this.bottomExtent );
            float partW = this.symbolBounds.width()*115f/337f;
            float partH = this.symbolBounds.height()*210f/463f;

            float dw = this.symbolBounds.width()/2f - partW;

            float arctanGamma = (float)java.lang.Math.atan(partH/partW);
            this.radicalPath.lineTo(
                    Math.max(this.symbolBounds.width() / 2, degreeWidth) - partW,
                    this.bottomExtent - partH );
            this.radicalPath.rLineTo(-dw, (float) (dw / Math.tan(arctanGamma)) );
        }

    }

    @Override
    protected void drawContent(DocumentModel documentModel, DrawingCanvas canvas, float x, float y) {
        // The radicand is right-aligned within the width, after the sign.
        this.radicand
                .draw(documentModel,canvas,
                        x + this._width - this.radicand.getWidth(),
                        y);

        if (!this.hideDegree)
            this.degree.draw(documentModel,canvas,
                    x,
                    y + this.degreeOffset);

        // Stroke width 0 draws a one-pixel hairline; the thick outline is also filled.
        canvas.paint.setAntiAlias(true);
        canvas.paint.setStrokeWidth(0f);
        if (thickness > 1)
            canvas.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            canvas.paint.setStyle(Paint.Style.STROKE);

        // The sign is always painted opaque black, independent of the span style.
        canvas.paint.setColor(0xff000000);

        //we need an offset for the outline position
        matrix.reset();
        matrix.setTranslate(x,y);

        // The stored path stays in local coordinates; a translated copy is drawn, so repeated
        // draws at new positions do not accumulate offsets.
        this.outlinePath =
            radicalPath.createEmpty();
            radicalPath.transformInto(matrix, this.outlinePath);

        canvas.drawPath(outlinePath,canvas.paint);


    }

    /**
     * Resizes the radical and both children, so the degree keeps its two-step gap.
     */
    @Override
    public void increaseSize() {
        super.increaseSize();
        this.radicand.increaseSize();
        this.degree.increaseSize();
    }

    @Override
    public void decreaseSize() {
        super.decreaseSize();
        this.radicand.decreaseSize();
        this.degree.decreaseSize();
    }

    /**
     * The list must hold exactly two containers, radicand then degree; the asserts only run when
     * Java assertions are enabled.
     */
    @Override
    public void setElements(ArrayList<MathElement> elements) {
        this._elements = elements;
        assert(this._elements.size() == 2);
        assert(this._elements.get(0) instanceof HorizontalMathContainer);
        assert(this._elements.get(1) instanceof HorizontalMathContainer);
        this.radicand = (HorizontalMathContainer)this._elements.get(0);
        this.degree = (HorizontalMathContainer)this._elements.get(1);
    }
}
