/*
 * Builds and draws a math delimiter: one or more enclosed containers set side by side, with an
 * optional opening and closing glyph drawn as filled vector paths and a vertical rule between
 * neighbouring containers. measureContent must run before drawContent. It measures the children,
 * derives glyphUnit from the scaled text size and sets the vertical extents, then calls
 * buildDelimiter twice to produce openPath and closePath. Each build helper lays its shape out
 * horizontally, with a length equal to topExtent plus bottomExtent, in the shared scratch path
 * delimiterPath, and buildDelimiter rotates the shape upright. drawContent then translates the
 * cached glyphs into place, reusing delimiterPath, bounds and transformMatrix as scratch.
 */
package com.fenlerel.office.word.documentModel.math;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;

/**
 * Children live in the inherited _elements list; measuring and drawing cast each one to
 * HorizontalMathContainer, so any other element type there fails with a ClassCastException.
 */
public class Delimiter extends MathElement {
    private static final long serialVersionUID = 7222950548769182826L;
    /**
     * Upright closing glyph with its top-left at the origin, built during measurement and only
     * translated when drawn; on a fresh instance it stays null when the closing code matches no
     * case, and then no width is reserved and nothing is drawn for it.
     */
    protected transient PdfPath closePath = null;
    /**
     * Scratch path: the build helpers append the horizontal shape here, and drawContent reuses it
     * for each translated glyph before painting; it only exists after measureContent creates it.
     */
    protected transient PdfPath delimiterPath = null;
    /**
     * Scratch rectangle reused for every bounds query and for the bar rectangles appended to the
     * shapes; its content is only meaningful right after the call that filled it.
     */
    protected transient RectF bounds = new RectF();
    /**
     * Basic stroke unit from TextRun.getSpacing at this element's scaled font size; it sets bar
     * thickness, hook depth and every gap, and is zero until measureContent runs.
     */
    protected transient int glyphUnit;
    protected transient PdfPath openPath = null;
    /**
     * Reused for every rotation and translation; transient fields skip their initialisers on
     * deserialization, which is why measureContent recreates this and bounds when they are null.
     */
    protected transient Matrix transformMatrix = new Matrix();

    /**
     * Starts with an empty child list; addElement or setElements must supply at least one
     * container before measuring or drawing.
     */
    public Delimiter() {
        this._elements = new ArrayList<>();
    }

    // Builds a horizontal parenthesis spanning the given length; it is rotated into place afterwards.
    private void buildParenthesis(DrawingCanvas dc, int height) {
        // The glyph is five glyph units thick and its curved span TX is three times that, capped
        // at the available height; with glyphUnit 4, unitHeight is 20 and TX is min(60, height).
        float unitHeight = (float) (this.glyphUnit * 5);
        float TX = Math.min(3.0f * unitHeight, (float) height);
        PdfPath ljPath = dc.createPath();
        // Left arc, with x given as fractions of TX over 444 and y as fractions of unitHeight over
        // 148: it runs from near the lower edge at x 0 up to the top at TX/2, drops to 41/148 and
        // returns along an inner curve, giving a crescent about TX/2 wide.
        ljPath.moveTo(0.0f, (140.0f / 148.0f) * unitHeight);
        ljPath.cubicTo((20.0f / 444.0f) * TX, (69.0f / 148.0f) * unitHeight, (85.0f / 444.0f) * TX, 0.0f, (222.0f / 444.0f) * TX, 0.0f);
        ljPath.lineTo((222.0f / 444.0f) * TX, (41.0f / 148.0f) * unitHeight);
        ljPath.cubicTo((67.0f / 444.0f) * TX, (41.0f / 148.0f) * unitHeight, (31.0f / 444.0f) * TX, (111.0f / 148.0f) * unitHeight, (17.0f / 444.0f) * TX, unitHeight);
        ljPath.close();
        PdfPath rjPath = dc.createPath();
        // Mirror of the left arc about x = TX/2, so its thick top end lies at x 0, where it meets
        // the straight bar once shifted.
        rjPath.moveTo((TX / 2.0f) - 0.0f, (140.0f / 148.0f) * unitHeight);
        rjPath.cubicTo((TX / 2.0f) - ((20.0f / 444.0f) * TX), (69.0f / 148.0f) * unitHeight, (TX / 2.0f) - ((85.0f / 444.0f) * TX), 0.0f, (TX / 2.0f) - ((222.0f / 444.0f) * TX), 0.0f);
        rjPath.lineTo((TX / 2.0f) - ((222.0f / 444.0f) * TX), (41.0f / 148.0f) * unitHeight);
        rjPath.cubicTo((TX / 2.0f) - ((67.0f / 444.0f) * TX), (41.0f / 148.0f) * unitHeight, (TX / 2.0f) - ((31.0f / 444.0f) * TX), (111.0f / 148.0f) * unitHeight, (TX / 2.0f) - ((17.0f / 444.0f) * TX), unitHeight);
        rjPath.close();
        ljPath.computeBounds(this.bounds, false);
        float leftWidth = this.bounds.width();
        rjPath.computeBounds(this.bounds, false);
        // Length left over for the straight middle bar; with height 100 and TX 60 the arcs are
        // about 30 wide each, so extra is about 40.
        float extra = ((float) height) - leftWidth - this.bounds.width();
        if (extra >= 0.0f) {
            this.delimiterPath.appendPath(ljPath);
            // Shifting the right arc by leftWidth + extra leaves exactly extra units between the
            // arcs, and the rectangle below fills that gap at the arcs' top thickness of 41/148 of
            // unitHeight.
            this.delimiterPath.appendPathOffset(rjPath, leftWidth + extra, 0.0f);
            this.bounds.set(leftWidth, 0.0f, leftWidth + extra, (41.0f / 148.0f) * unitHeight);
            this.delimiterPath.addRect(this.bounds, Path.Direction.CW);
            return;
        }
        // When there is no spare length, the two arcs are butted together without a bar.
        this.delimiterPath.appendPath(ljPath);
        this.delimiterPath.appendPathOffset(rjPath, leftWidth, 0.0f);
    }

    /**
     * Builds a bar one glyph unit thick (2 × border0) along the whole length, with a single hook 5
     * × border0 deep at x 0; after a -90° rotation the hook ends at the bottom, after +90° at the
     * top.
     */
    private void buildLeftCorner(DrawingCanvas dc, int height) {
        // border0 is half a glyph unit, so with glyphUnit 4 the bar is 4 thick and the hook
        // reaches 10 from the edge.
        float border0 = ((float) this.glyphUnit) / 2.0f;
        this.delimiterPath.moveTo(0.0f, 0.0f);
        this.delimiterPath.rLineTo(0.0f, 5.0f * border0);
        this.delimiterPath.rLineTo(border0, 0.0f);
        this.delimiterPath.rLineTo(0.0f, -3.0f * border0);
        this.delimiterPath.rLineTo(((float) height) - border0, 0.0f);
        this.delimiterPath.rLineTo(0.0f, -2.0f * border0);
        this.delimiterPath.close();
    }

    /**
     * Same bar as buildLeftCorner but with its single hook at the far end, x = height, so a -90°
     * rotation puts the hook at the top and +90° puts it at the bottom.
     */
    private void buildCeilingBracket(DrawingCanvas dc, int height) {
        float border0 = ((float) this.glyphUnit) / 2.0f;
        this.delimiterPath.moveTo(0.0f, 0.0f);
        this.delimiterPath.rLineTo(0.0f, 2.0f * border0);
        this.delimiterPath.rLineTo(((float) height) - border0, 0.0f);
        this.delimiterPath.rLineTo(0.0f, 3.0f * border0);
        this.delimiterPath.rLineTo(border0, 0.0f);
        this.delimiterPath.rLineTo(0.0f, -5.0f * border0);
        this.delimiterPath.close();
    }

    /**
     * Draws a chevron whose length L runs along the delimiter and whose depth H is three glyph
     * units, kept at a 265:72 proportion.
     */
    private void buildAngleBracket(DrawingCanvas dc, int height) {
        float H = (float) (this.glyphUnit * 3);
        float L = 265.0f * H / 72.0f;
        // A chevron longer than the available height is shrunk at the same proportion; glyphUnit 4
        // gives H 12 and L about 44.2, and with height 30, L becomes 30 and H about 8.2.
        if (L > ((float) height)) {
            L = (float) height;
            H = L * 72.0f / 265.0f;
        }
        // Unlike the other helpers, this one replaces delimiterPath with a fresh path instead of
        // appending to it; because the chevron need not span the full height, buildDelimiter
        // centres it afterwards.
        this.delimiterPath = dc.createPath();
        this.delimiterPath.moveTo((116.0f / 256.0f) * L, 0.0f);
        this.delimiterPath.lineTo(0.0f, (59.0f / 72.0f) * H);
        this.delimiterPath.lineTo((8.0f / 256.0f) * L, H);
        // The notch at L/2, 30/72 of H deep, forms the inner corner between the two legs that run
        // from the apex at y 0 down to y = H.
        this.delimiterPath.lineTo(L / 2.0f, (30.0f / 72.0f) * H);
        this.delimiterPath.lineTo((248.0f / 256.0f) * L, H);
        this.delimiterPath.lineTo(L, H * (59.0f / 72.0f));
        this.delimiterPath.lineTo(L * (140.0f / 256.0f), 0.0f);
        this.delimiterPath.close();
    }

    /**
     * A single filled bar one glyph unit thick along the whole length.
     */
    private void buildVerticalBar(DrawingCanvas dc, int height) {
        float border0 = ((float) this.glyphUnit) / 2.0f;
        this.delimiterPath.moveTo(0.0f, 0.0f);
        this.delimiterPath.rLineTo(0.0f, 2.0f * border0);
        this.delimiterPath.rLineTo((float) height, 0.0f);
        this.delimiterPath.rLineTo(0.0f, -2.0f * border0);
        this.delimiterPath.close();
        // This trailing moveTo starts a subpath with no segments, so it adds nothing to the filled
        // area.
        this.delimiterPath.moveTo(0.0f, 5.0f * border0);
    }

    /**
     * Two bars, each one glyph unit thick, separated by a gap of 1.5 glyph units (from 2 × border0
     * to 5 × border0).
     */
    private void buildDoubleVerticalBar(DrawingCanvas dc, int height) {
        float border0 = ((float) this.glyphUnit) / 2.0f;
        this.delimiterPath.moveTo(0.0f, 0.0f);
        this.delimiterPath.rLineTo(0.0f, 2.0f * border0);
        this.delimiterPath.rLineTo((float) height, 0.0f);
        this.delimiterPath.rLineTo(0.0f, -2.0f * border0);
        this.delimiterPath.close();
        this.delimiterPath.moveTo(0.0f, 5.0f * border0);
        this.delimiterPath.rLineTo(0.0f, 2.0f * border0);
        this.delimiterPath.rLineTo((float) height, 0.0f);
        this.delimiterPath.rLineTo(0.0f, -2.0f * border0);
        this.delimiterPath.close();
        this.delimiterPath.moveTo(0.0f, 10.0f * border0);
    }

    // Builds a horizontal brace from left, middle and right pieces, joined by bars when there is room.
    private void buildBrace(DrawingCanvas dc, int height) {
        float unitHeight = (float) (this.glyphUnit * 5);
        // The brace is five glyph units thick and its natural length is 710/152 of that, capped at
        // the height; glyphUnit 4 gives unitHeight 20 and TX about 93.4.
        float TX = Math.min((710.0f / 152.0f) * unitHeight, (float) height);
        PdfPath ljPath = dc.createPath();
        // Left end: a curve from the bar band at 281/710 of TX out to the lower edge at x 0,
        // returning along the inner edge; its span is leftD.
        ljPath.moveTo((281.0f / 710.0f) * TX, (46.0f / 152.0f) * unitHeight);
        ljPath.cubicTo((137.0f / 710.0f) * TX, (50.0f / 152.0f) * unitHeight, (57.0f / 710.0f) * TX, (61.0f / 152.0f) * unitHeight, 0.0f, (145.0f / 152.0f) * unitHeight);
        ljPath.lineTo((15.0f / 710.0f) * TX, unitHeight);
        ljPath.cubicTo((63.0f / 710.0f) * TX, (93.0f / 152.0f) * unitHeight, (153.0f / 710.0f) * TX, (82.0f / 152.0f) * unitHeight, (281.0f / 710.0f) * TX, (82.0f / 152.0f) * unitHeight);
        ljPath.close();
        // leftD is the left piece's span; each later piece is shifted back by its own start so
        // that it begins at x 0 and can be placed at any offset.
        float leftD = (281.0f / 710.0f) * TX;
        PdfPath mPath = dc.createPath();
        // Middle piece between 281/710 and 428/710 of TX, rising to the tip at y 0 and returning
        // to the bar band between 46/152 and 82/152 of unitHeight.
        mPath.moveTo(((281.0f / 710.0f) * TX) - leftD, (46.0f / 152.0f) * unitHeight);
        mPath.cubicTo(((316.0f / 710.0f) * TX) - leftD, (46.0f / 152.0f) * unitHeight, ((345.0f / 710.0f) * TX) - leftD, (49.0f / 152.0f) * unitHeight, ((347.0f / 710.0f) * TX) - leftD, 0.0f);
        mPath.lineTo(((366.0f / 710.0f) * TX) - leftD, 0.0f);
        mPath.cubicTo(((370.0f / 710.0f) * TX) - leftD, (43.0f / 152.0f) * unitHeight, ((381.0f / 710.0f) * TX) - leftD, (46.0f / 152.0f) * unitHeight, ((428.0f / 710.0f) * TX) - leftD, (46.0f / 152.0f) * unitHeight);
        mPath.lineTo(((428.0f / 710.0f) * TX) - leftD, (82.0f / 152.0f) * unitHeight);
        mPath.cubicTo(((381.0f / 710.0f) * TX) - leftD, (82.0f / 152.0f) * unitHeight, ((377.0f / 710.0f) * TX) - leftD, (71.0f / 152.0f) * unitHeight, ((359.0f / 710.0f) * TX) - leftD, (46.0f / 152.0f) * unitHeight);
        mPath.lineTo(((355.0f / 710.0f) * TX) - leftD, (46.0f / 152.0f) * unitHeight);
        mPath.cubicTo(((331.0f / 710.0f) * TX) - leftD, (80.0f / 152.0f) * unitHeight, ((321.0f / 710.0f) * TX) - leftD, (82.0f / 152.0f) * unitHeight, ((281.0f / 710.0f) * TX) - leftD, (82.0f / 152.0f) * unitHeight);
        mPath.close();
        float rightD = (428.0f / 710.0f) * TX;
        PdfPath rjPath = dc.createPath();
        // Right end, a mirror of the left, spans 428/710 of TX to TX and is shifted by rightD so
        // that it starts at x 0.
        rjPath.moveTo(((428.0f / 710.0f) * TX) - rightD, (46.0f / 152.0f) * unitHeight);
        rjPath.cubicTo(((521.0f / 710.0f) * TX) - rightD, (48.0f / 152.0f) * unitHeight, ((654.0f / 710.0f) * TX) - rightD, (48.0f / 152.0f) * unitHeight, TX - rightD, (145.0f / 152.0f) * unitHeight);
        rjPath.lineTo(((695.0f / 710.0f) * TX) - rightD, unitHeight);
        rjPath.cubicTo(((643.0f / 710.0f) * TX) - rightD, (81.0f / 152.0f) * unitHeight, ((504.0f / 710.0f) * TX) - rightD, (82.0f / 152.0f) * unitHeight, ((428.0f / 710.0f) * TX) - rightD, (82.0f / 152.0f) * unitHeight);
        rjPath.close();
        ljPath.computeBounds(this.bounds, false);
        float leftWidth = this.bounds.width();
        mPath.computeBounds(this.bounds, false);
        float midWidth = this.bounds.width();
        rjPath.computeBounds(this.bounds, false);
        // The spare length is split into two equal bars, one on each side of the tip; with height
        // 200 and TX about 93.4, the pieces are about 37.0, 19.3 and 37.1 wide, so extra is about
        // 53.3.
        float extra = (((float) height) - leftWidth - midWidth - this.bounds.width()) / 2.0f;
        if (extra >= 0.0f) {
            this.delimiterPath.appendPath(ljPath);
            // The middle piece follows the left piece and the first bar; since rightD equals leftD
            // plus the middle span, the offset 2 × extra + rightD places the right piece after the
            // second bar.
            this.delimiterPath.appendPathOffset(mPath, leftD + extra, 0.0f);
            this.delimiterPath.appendPathOffset(rjPath, 2.0f * extra + rightD, 0.0f);
            // The first bar fills the gap from the left piece's end to the middle piece's start,
            // in the same band where the pieces meet.
            this.bounds.set(leftD, (46.0f / 152.0f) * unitHeight, leftD + extra, (82.0f / 152.0f) * unitHeight);
            this.delimiterPath.addRect(this.bounds, Path.Direction.CW);
            // The second bar fills the gap between the middle piece's end and the right piece's
            // start.
            this.bounds.set((leftWidth + extra) + midWidth, (46.0f / 152.0f) * unitHeight, ((leftWidth + extra) + midWidth) + extra, (82.0f / 152.0f) * unitHeight);
            this.delimiterPath.addRect(this.bounds, Path.Direction.CW);
            return;
        }
        // Without spare length, the pieces go at their natural offsets and touch one another.
        this.delimiterPath.appendPath(ljPath);
        this.delimiterPath.appendPathOffset(mPath, leftD, 0.0f);
        this.delimiterPath.appendPathOffset(rjPath, rightD, 0.0f);
    }

    /**
     * A hollow thick bar with a hook at each end: the outline is 2 glyph units thick along its
     * length and 3.5 glyph units deep at the hooks.
     */
    private void buildDoubleBracket(DrawingCanvas dc, int height) {
        float border0 = ((float) this.glyphUnit) / 2.0f;
        this.delimiterPath.moveTo(0.0f, 0.0f);
        this.delimiterPath.rLineTo(0.0f, 7.0f * border0);
        this.delimiterPath.rLineTo(border0, 0.0f);
        this.delimiterPath.rLineTo(0.0f, -3.0f * border0);
        this.delimiterPath.rLineTo(((float) height) - (2.0f * border0), 0.0f);
        this.delimiterPath.rLineTo(0.0f, 3.0f * border0);
        this.delimiterPath.rLineTo(border0, 0.0f);
        this.delimiterPath.rLineTo(0.0f, -7.0f * border0);
        this.delimiterPath.close();
        // This inner rectangle, border0 in from the outline's top and ends, runs in the opposite
        // direction to the outline, so under either the nonzero or even-odd fill rule it is cut
        // out, leaving two thin parallel strokes.
        this.delimiterPath.moveTo(border0, border0);
        this.delimiterPath.rLineTo(((float) height) - (2.0f * border0), 0.0f);
        this.delimiterPath.rLineTo(0.0f, 2.0f * border0);
        this.delimiterPath.rLineTo(-(((float) height) - (2.0f * border0)), 0.0f);
        this.delimiterPath.close();
    }

    /**
     * A bar one glyph unit thick along the whole length with a hook 2.5 glyph units deep at each
     * end; glyphUnit 4 and height 40 give a shape 40 long and 10 deep.
     */
    private void buildSquareBracket(DrawingCanvas dc, int height) {
        float border0 = ((float) this.glyphUnit) / 2.0f;
        // After a -90° rotation the bar sits on the left with the hooks pointing right; after +90°
        // the bar is on the right and the hooks point left.
        this.delimiterPath.moveTo(0.0f, 0.0f);
        this.delimiterPath.rLineTo(0.0f, 5.0f * border0);
        this.delimiterPath.rLineTo(border0, 0.0f);
        this.delimiterPath.rLineTo(0.0f, -3.0f * border0);
        this.delimiterPath.rLineTo(((float) height) - (2.0f * border0), 0.0f);
        this.delimiterPath.rLineTo(0.0f, 3.0f * border0);
        this.delimiterPath.rLineTo(border0, 0.0f);
        this.delimiterPath.rLineTo(0.0f, -5.0f * border0);
        this.delimiterPath.close();
    }

    /**
     * Applies the span formatting stored under DELIMITER_SPAN_PROPERTIES to the canvas through
     * NumberingRenderer; with no such property or an empty set, the canvas keeps its current
     * formatting.
     */
    private void applyDelimiterStyle(DocumentModel dm, DrawingCanvas dc) {
        ContainerProperty cp = (ContainerProperty) getProperty(MathProperties.DELIMITER_SPAN_PROPERTIES);
        if (cp != null) {
            SpanProperties sp = (SpanProperties) cp.getProperties();
            if (sp != null && !sp.isEmpty()) {
                NumberingRenderer.applySpanProperties(dm, dc, sp);
            }
        }
    }

    // Builds the opening (left) or closing delimiter from its character code and rotates it upright.
    private void buildDelimiter(DrawingCanvas dc, boolean left) {
        // Clears the shape from the previous call, since both sides are built in the same scratch
        // path.
        this.delimiterPath.reset();
        // The opening side defaults to code 40 and the closing side to 41 when no BEGIN_CHAR or
        // END_CHAR property is set.
        int delimiterValue = 40;
        IntProperty ip;
        if (left) {
            ip = (IntProperty) getProperty(MathProperties.BEGIN_CHAR);
            if (ip != null) {
                delimiterValue = ip.getValue();
            }
        } else {
            delimiterValue = 41;
            ip = (IntProperty) getProperty(MathProperties.END_CHAR);
            if (ip != null) {
                delimiterValue = ip.getValue();
            }
        }
        // Each case builds the shape at the full length topExtent + bottomExtent and then chooses
        // a rotation. Translating by -width and rotating -90° maps (x, y) to (y, width - x), which
        // puts the shape's y = 0 edge on the left and its x = 0 end at the bottom. Translating by
        // -height and rotating +90° maps (x, y) to (height - y, x), which puts that edge on the
        // right and x = 0 at the top.
        switch (delimiterValue) {
            case 40:
                buildParenthesis(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                this.transformMatrix.setTranslate(-this.bounds.width(), 0.0f);
                this.transformMatrix.postRotate(-90.0f);
                if (left) {
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            case 41:
                buildParenthesis(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                this.transformMatrix.setTranslate(0.0f, -this.bounds.height());
                this.transformMatrix.postRotate(90.0f);
                if (left) {
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            case 91:
                buildSquareBracket(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                this.transformMatrix.setTranslate(-this.bounds.width(), 0.0f);
                this.transformMatrix.postRotate(-90.0f);
                if (left) {
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            case 93:
                buildSquareBracket(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                this.transformMatrix.setTranslate(0.0f, -this.bounds.height());
                this.transformMatrix.postRotate(90.0f);
                if (left) {
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            case 123:
                buildBrace(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                this.transformMatrix.setTranslate(-this.bounds.width(), 0.0f);
                this.transformMatrix.postRotate(-90.0f);
                if (left) {
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            // For the bars the side chooses the rotation; in the other cases the code alone
            // decides it, so a given code looks the same on either side.
            case 124:
                buildVerticalBar(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                if (left) {
                    this.transformMatrix.setTranslate(-this.bounds.width(), 0.0f);
                    this.transformMatrix.postRotate(-90.0f);
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.transformMatrix.setTranslate(0.0f, -this.bounds.height());
                this.transformMatrix.postRotate(90.0f);
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            case 125:
                buildBrace(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                this.transformMatrix.setTranslate(0.0f, -this.bounds.height());
                this.transformMatrix.postRotate(90.0f);
                if (left) {
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            case 8214:
                buildDoubleVerticalBar(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                if (left) {
                    this.transformMatrix.setTranslate(-this.bounds.width(), 0.0f);
                    this.transformMatrix.postRotate(-90.0f);
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.transformMatrix.setTranslate(0.0f, -this.bounds.height());
                this.transformMatrix.postRotate(90.0f);
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            case 8968:
                buildCeilingBracket(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                this.transformMatrix.setTranslate(-this.bounds.width(), 0.0f);
                this.transformMatrix.postRotate(-90.0f);
                if (left) {
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            case 8969:
                buildLeftCorner(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                this.transformMatrix.setTranslate(0.0f, -this.bounds.height());
                this.transformMatrix.postRotate(90.0f);
                if (left) {
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            case 8970:
                buildLeftCorner(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                this.transformMatrix.setTranslate(-this.bounds.width(), 0.0f);
                this.transformMatrix.postRotate(-90.0f);
                if (left) {
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            case 8971:
                buildCeilingBracket(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                this.transformMatrix.setTranslate(0.0f, -this.bounds.height());
                this.transformMatrix.postRotate(90.0f);
                if (left) {
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            // Both codes of each pair share one case, and the chevron is centred along the height
            // because it may be shorter than the available length.
            case 9001:
            case 10216:
                buildAngleBracket(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                this.transformMatrix.setTranslate(-this.bounds.width(), 0.0f);
                this.transformMatrix.postRotate(-90.0f);
                // The centring shift is half the height, halved with integer division, minus half
                // the chevron's length (bounds.width before rotation); height 100 with L about
                // 44.2 moves it down about 27.9.
                this.transformMatrix.postTranslate(0.0f, ((this.topExtent + this.bottomExtent) / 2) - (this.bounds.width() / 2.0f));
                if (left) {
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            case 9002:
            case 10217:
                buildAngleBracket(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                this.transformMatrix.setTranslate(0.0f, -this.bounds.height());
                this.transformMatrix.postRotate(90.0f);
                this.transformMatrix.postTranslate(0.0f, ((this.topExtent + this.bottomExtent) / 2) - (this.bounds.width() / 2.0f));
                if (left) {
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            case 10214:
                buildDoubleBracket(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                this.transformMatrix.setTranslate(-this.bounds.width(), 0.0f);
                this.transformMatrix.postRotate(-90.0f);
                if (left) {
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            case 10215:
                buildDoubleBracket(dc, this.topExtent + this.bottomExtent);
                this.delimiterPath.computeBounds(this.bounds, false);
                this.transformMatrix.setTranslate(0.0f, -this.bounds.height());
                this.transformMatrix.postRotate(90.0f);
                if (left) {
                    this.openPath = dc.createPath();
                    this.delimiterPath.transformInto(this.transformMatrix, this.openPath);
                    return;
                }
                this.closePath = dc.createPath();
                this.delimiterPath.transformInto(this.transformMatrix, this.closePath);
                return;
            // A code with no case leaves that side's path untouched, so on a fresh instance it
            // stays null and the side is neither measured nor drawn.
            default:
                return;
        }
    }

    @Override
    protected void measureContent(DocumentModel dm, DrawingCanvas dc) {
        // An empty child list is treated as an error; with assertions disabled the method returns
        // and keeps the previous measurements.
        int size = this._elements.size();
        if (size <= 0) {
            assert false;
            return;
        }
        // Transient fields are null after deserialization, so the scratch objects are recreated
        // here before any path work.
        if (this.transformMatrix == null) {
            this.transformMatrix = new Matrix();
        }
        if (this.bounds == null) {
            this.bounds = new RectF();
        }
        this.bottomExtent = 0;
        this.topExtent = 0;
        this.ascent = 0;
        this.descent = 0;
        this._width = 0;
        // Non-empty containers are measured before the delimiter's own style is applied, empty ones after.
        for (int i = 0; i < size; i++) {
            HorizontalMathContainer container = (HorizontalMathContainer) this._elements.get(i);
            if (!container.isEmpty()) {
                container.measure(dm, dc);
                if (container.getWidth() > this._width) {
                    this._width = container.getWidth();
                }
            }
        }
        // The empty containers that follow are measured with this span formatting already applied
        // to the canvas.
        applyDelimiterStyle(dm, dc);
        for (int i = 0; i < size; i++) {
            HorizontalMathContainer container = (HorizontalMathContainer) this._elements.get(i);
            if (container.isEmpty()) {
                container.measure(dm, dc);
                if (container.getWidth() > this._width) {
                    this._width = container.getWidth();
                }
            }
        }
        // Setting the canvas text size to the size scaled by _size before asking
        // TextRun.getSpacing makes glyphUnit follow this element's size.
        float fontSize = dc.getTextPaintStore().getTextSize();
        dc.getTextPaintStore().setTextSize(TextRun.scaleFontSize(this._size, fontSize));
        this.glyphUnit = TextRun.getSpacing(dc);
        // The width is rebuilt from scratch: one glyph unit on each outer side, each container's
        // width, and three glyph units per gap, which drawContent spends as one unit of space, one
        // unit of rule and one more unit of space.
        this._width = this.glyphUnit * 2;
        for (int i = 0; i < size; i++) {
            HorizontalMathContainer container = (HorizontalMathContainer) this._elements.get(i);
            this._width += container.getWidth();
            if (i < size - 1) {
                this._width += this.glyphUnit * 3;
            }
            // The delimiter spans the tallest ascent and the deepest descent of any child, so
            // every glyph is built to topExtent + bottomExtent.
            this.topExtent = Math.max(this.topExtent, container.getAscent());
            this.bottomExtent = Math.max(this.bottomExtent, container.getDescent());
        }
        // The element's own ascent and descent add one glyph unit of clearance above and below.
        this.ascent = this.topExtent + this.glyphUnit;
        this.descent = this.bottomExtent + this.glyphUnit;
        // A fresh scratch path is shared by both buildDelimiter calls; the opening side is built
        // first, and each call resets the path.
        this.delimiterPath = dc.createPath();
        buildDelimiter(dc, true);
        buildDelimiter(dc, false);
        // Each glyph that exists adds its upright width plus one glyph unit; with glyphUnit 4,
        // children 30 and 50 wide and both glyphs 10 wide, the width is 8 + 30 + 12 + 50 = 100,
        // then 100 + 14 + 14 = 128.
        if (this.openPath != null) {
            this.openPath.computeBounds(this.bounds, false);
            this._width = (int) (this._width + (this.bounds.width() + this.glyphUnit));
        }
        if (this.closePath != null) {
            this.closePath.computeBounds(this.bounds, false);
            this._width = (int) (this._width + (this.bounds.width() + this.glyphUnit));
        }
    }

    @Override
    protected void drawContent(DocumentModel dm, DrawingCanvas dc, float left, float top) {
        // Relies on the paths, glyphUnit and extents from measureContent; top acts as the
        // baseline, so glyphs and rules start at top - topExtent.
        int i = this._elements.size();
        if (i <= 0) {
            assert false;
            return;
        }
        // Pen position relative to left, following the widths summed in measureContent; in the
        // example above the opening glyph starts at 4, the first child at 18, the rule covers 52
        // to 56, the second child starts at 60 and the closing glyph at 114, ending at 128.
        int currentX = this.glyphUnit;
        if (this.openPath != null) {
            this.openPath.computeBounds(this.bounds, false);
            this.transformMatrix.reset();
            // setTranslate replaces any earlier state of the shared matrix, moving the glyph's
            // top-left corner to the pen position at the top of the extents.
            this.transformMatrix.setTranslate(((float) currentX) + left, top - ((float) this.topExtent));
            this.openPath.transformInto(this.transformMatrix, this.delimiterPath);
            // Glyphs are filled with antialiasing in the current text colour, using the canvas's
            // shared paint.
            dc.paint.setColor(dc.getTextPaintStore().getTextColor());
            dc.paint.setAntiAlias(true);
            dc.paint.setStyle(Paint.Style.FILL);
            dc.drawPath(this.delimiterPath, dc.paint);
            currentX = (int) ((((float) currentX) + this.bounds.width()) + ((float) this.glyphUnit));
        }
        for (int j = 0; j < i; j++) {
            HorizontalMathContainer container = (HorizontalMathContainer) this._elements.get(j);
            container.draw(dm, dc, currentX + left, top);
            currentX = container.getWidth() + currentX;
            if (j < i - 1) {
                // Vertical separator line between the enclosed elements.
                int separatorX = currentX + this.glyphUnit;
                // The rule is a stroke one glyph unit wide centred half a unit past separatorX, so
                // it covers exactly one unit and spans the children's full extents.
                dc.paint.setStrokeWidth(this.glyphUnit);
                dc.paint.setColor(dc.getTextPaintStore().getTextColor());
                dc.drawLine(this.glyphUnit / 2.0f + (separatorX + left), top - this.topExtent, this.glyphUnit / 2.0f + (separatorX + left), top + this.bottomExtent, dc.paint);
                // Skipping the rule and one more unit of space completes the three-unit gap
                // measured for each separator.
                currentX = this.glyphUnit * 2 + separatorX;
            }
        }
        if (this.closePath != null) {
            // One glyph unit of space separates the last child from the closing glyph, matching
            // measureContent.
            int closeX = this.glyphUnit + currentX;
            this.closePath.computeBounds(this.bounds, false);
            this.transformMatrix.reset();
            this.transformMatrix.setTranslate(closeX + left, top - this.topExtent);
            this.closePath.transformInto(this.transformMatrix, this.delimiterPath);
            dc.paint.setColor(dc.getTextPaintStore().getTextColor());
            dc.paint.setAntiAlias(true);
            dc.paint.setStyle(Paint.Style.FILL);
            dc.drawPath(this.delimiterPath, dc.paint);
            int endX = (int) (closeX + (this.bounds.width() + this.glyphUnit));
        }
    }

    @Override
    public void increaseSize() {
        // Resizes this element first and then each child, so the glyphs and the contents scale
        // together on the next measure.
        super.increaseSize();
        int i = this._elements.size();
        for (int j = 0; j < i; j++) {
            this._elements.get(j).increaseSize();
        }
    }

    @Override
    public void decreaseSize() {
        // Shrinks this element and then each child, in the same order as increaseSize.
        super.decreaseSize();
        int i = this._elements.size();
        for (int j = 0; j < i; j++) {
            this._elements.get(j).decreaseSize();
        }
    }

    /**
     * Appends a container; the change takes effect on the next measureContent.
     */
    public void addElement(HorizontalMathContainer e) {
        this._elements.add(e);
    }

    @Override
    public void setElements(ArrayList<MathElement> elements) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list affect
        // this delimiter; every element in it must be a HorizontalMathContainer for measuring and
        // drawing to work.
        this._elements = elements;
    }
}
