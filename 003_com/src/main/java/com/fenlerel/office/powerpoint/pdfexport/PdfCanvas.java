/*
 * Turns Android Canvas drawing calls into PDF content-stream operators sent to a PdfWriter.
 * Transforms and clips are not written when they are set: they build up in currentState, and
 * applyMatrixAndClip writes them just before each draw. It does this through two nested PDF saved
 * states, with clips in the outer one and a single cm in the inner one, and baseState mirrors what
 * those states already hold. Canvas save and restore are kept on a Java-side stack of
 * matrix-and-clip snapshots rather than as PDF q/Q. Paths, rectangles and lines become PDF path
 * operators; text becomes glyph-index strings with per-character font fallback; bitmaps go through
 * the writer's object cache. Many Canvas methods only call DebugFlags.assertTrue(false) and draw
 * nothing.
 */
package com.fenlerel.office.powerpoint.pdfexport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fenlerel.android.drawing.DashPattern;
import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.font.FontFinder;
import com.fenlerel.font.FontNameResolver;
import com.fenlerel.office.pdfExport.EmbeddedFont;
import com.fenlerel.office.pdfExport.PdfImage;
import com.fenlerel.office.pdfExport.PdfObjectCache;
import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.pdfExport.PdfPath2;
import com.fenlerel.office.pdfExport.PdfPattern;
import com.fenlerel.office.pdfExport.PdfResourceDict;
import com.fenlerel.office.pdfExport.PdfWriter;
import com.fenlerel.office.util.DebugFlags;

import java.util.ArrayList;
import java.util.HashMap;

public class PdfCanvas extends Canvas {
    private PdfWriter pdfWriter;
    protected DisplayMetrics displayMetrics;
    /**
     * Maps each Typeface to the font name passed to the object cache; callers fill it through
     * getTypefaceMap, and a paint whose typeface is not in it is drawn with the resolved Arial
     * path.
     */
    private HashMap<Typeface, String> typefaceNames = new HashMap<Typeface, String>();

    /**
     * When true, currentState.matrix is the whole transform set by setMatrix and replaces
     * baseState.matrix instead of being applied on top of it.
     */
    private boolean matrixAbsolute;
    /**
     * When true, the pending clips in currentState replace baseState.clips instead of narrowing
     * them, so applyMatrixAndClip must pop both nested PDF states before writing them; set by
     * REPLACE clips and by restore.
     */
    private boolean clipReplaced;
    /**
     * Scratch buffer for Matrix.getValues in modifyCtm, reused so no array is allocated per draw.
     */
    private float[] matrixValues = new float[9];

    /**
     * Java-side save stack; Canvas save and restore only copy matrix and clips into these entries
     * and emit no PDF operators themselves.
     */
    protected ArrayList<GraphicsState> saveStack = new ArrayList<GraphicsState>();
    /**
     * Pool of popped states that saveState takes from before allocating a new one.
     */
    protected ArrayList<GraphicsState> spareStates = new ArrayList<GraphicsState>();
    /**
     * Mirrors what is already in the PDF: clip paths in the outer saved state and the full
     * transform in the inner one.
     */
    private GraphicsState baseState = new GraphicsState();
    /**
     * Changes not yet written: a matrix relative to baseState.matrix (or absolute when
     * matrixAbsolute is set) and clips to intersect or substitute.
     */
    private GraphicsState currentState = new GraphicsState();

    private Matrix scratchMatrix = new Matrix();
    /**
     * Bounds of the most recent clipRect in page space, read by getClipBounds; clipPath and
     * restore do not update it.
     */
    private RectF clipBounds = new RectF();

    public PdfCanvas(Context ctx, PdfWriter pdfWriter) {
        this.pdfWriter = pdfWriter;
        // Without a context the display is not queried, so densityDpi keeps what the
        // DisplayMetrics constructor gives it; drawBitmapInternal scales images by that value.
        if( ctx != null )
        {
            displayMetrics = new DisplayMetrics();
            init(ctx);
        }
        else
            displayMetrics = new DisplayMetrics();
    }

    /**
     * Returns the live map, so entries put by callers affect later drawText calls.
     */
    public HashMap<Typeface, String> getTypefaceMap() {
        return typefaceNames;
    }

    /**
     * Writes pending matrix and clip changes before a draw, keeping the PDF at two nested saved
     * states: depth 1 holds the clip paths, written in page space, and depth 2 holds one cm with
     * the full transform. A purely relative transform is appended inside depth 2. A new clip, a
     * replaced clip or an absolute matrix pops back out, so the inner cm (and, for a replaced
     * clip, the outer clips too) can be rewritten from baseState.
     */
    private void applyMatrixAndClip() {
        // Pop the inner state, dropping its cm, whenever the transform must be rewritten in full
        // or clips must be added at depth 1; pop the outer state as well when clips are replaced,
        // because PDF clips can only be narrowed inside a saved state.
        if (pdfWriter.getGraphicsStateDepth() == 2) {
            if (matrixAbsolute || clipReplaced || !currentState.clips.isEmpty()) {
                pdfWriter.restoreGraphicsState();
            }
            if (clipReplaced) {
                pdfWriter.restoreGraphicsState();
            }
        } else {
            // Starting from depth 0, whatever baseState still holds is folded into the pending
            // state and baseState is emptied, so the steps below rebuild both levels from it.
            assert(pdfWriter.getGraphicsStateDepth() == 0);
            if (!clipReplaced) {
                currentState.clips.addAll(0, baseState.clips);
            }
            if (!matrixAbsolute) {
                currentState.matrix.postConcat(baseState.matrix);
            }
            baseState.clips.clear();
            baseState.matrix.reset();
        }

        if (pdfWriter.getGraphicsStateDepth() == 0) {
            pdfWriter.saveGraphicsState();
        }

        Matrix newCtm = currentState.matrix;

        // At depth 1 (first use or after a pop) the pending clips are written and appended to
        // baseState.clips, then the inner state is opened and the matrix to write becomes the full
        // transform.
        if (pdfWriter.getGraphicsStateDepth() == 1) {
            if (clipReplaced) {
                baseState.clips.clear();
            }
            int N = currentState.clips.size();
            for (int i = 0; i < N; i++) {
                PdfPath2 clip = currentState.clips.get(i);
                modifyClip(clip);
                baseState.clips.add(clip);
            }

            pdfWriter.saveGraphicsState();

            // Example: a written translate(10,0) and a pending scale(2,2) make baseState.matrix
            // the translate followed by the scale, and modifyCtm writes that product because the
            // pop discarded the old cm.
            if (matrixAbsolute) {
                baseState.matrix.set(newCtm);
            } else {
                baseState.matrix.preConcat(newCtm);
                newCtm = baseState.matrix;
            }

        } else {
            // Still at depth 2 with no clip or absolute change: only the pending relative matrix
            // is written, as an extra cm on top of the one in effect, while baseState.matrix
            // tracks the product.
            baseState.matrix.preConcat(newCtm);
        }
        assert(pdfWriter.getGraphicsStateDepth() == 2);

        // An identity matrix writes no cm operator at all.
        if (!newCtm.isIdentity()) {
            modifyCtm(newCtm);
        }
        // Pending state is emptied and both flags cleared, so the next call starts from baseState
        // alone.
        currentState.matrix.reset();
        currentState.clips.clear();
        clipReplaced = false;
        matrixAbsolute = false;
    }

    /**
     * Snapshot of a transform and clip list, used both for pending and written state and for
     * save-stack entries; flags records the save flags, but restore does not consult it.
     */
    static class GraphicsState {
        Matrix matrix = new Matrix();

        ArrayList<PdfPath2> clips = new ArrayList<PdfPath2>();

        public int flags;

        /**
         * Clears only the clips; save always overwrites the matrix of a reused state.
         */
        public void reset() {
            clips.clear();
        }
    }

    /**
     * Records an already page-space clip path as pending; nothing is written until the next draw.
     */
    private void clipTransformedPath(PdfPath2 appCtmPath, Region.Op clipOp) {
        switch (clipOp) {
        case DIFFERENCE:
            // Adding the page rectangle under the even-odd rule makes the clip the page minus the
            // path's interior, so a small square inside the page leaves everything except that
            // square drawable.
            appCtmPath.setFillType(Path.FillType.EVEN_ODD);
            appCtmPath.addRect(new RectF(0, 0, pdfWriter.getPageWidth(), pdfWriter.getPageHeight()), Path.Direction.CW);
            currentState.clips.add(appCtmPath);
            break;
        case INTERSECT:
            currentState.clips.add(appCtmPath);
            break;
        case REPLACE:
            currentState.clips.clear();
            // Replacing with the same single clip that is already written counts as no change;
            // otherwise the pending list holds only this path and clipReplaced forces the outer
            // PDF state to be rebuilt.
            if (baseState.clips.size() == 1 && baseState.clips.get(0).equals(appCtmPath)) {
                clipReplaced = false; // null op.
            } else {
                clipReplaced = true;
                currentState.clips.add(appCtmPath);
            }
            break;
        // UNION, XOR and REVERSE_DIFFERENCE reach only this assertion and leave the clip lists as
        // they were.
        default:
            assert(false); // No intersect or union clipOp.
        }
    }

    private void drawCurrentPath(Path.FillType fillType, Paint paint) {
        drawCurrentPath(fillType, paint, paint.getStyle());
    }

    /**
     * Picks the PDF painting operator from the style (f fill, B fill and stroke, S stroke), sets
     * the stroke and fill parameters it needs, then writes the operator to paint the path the
     * caller has just written.
     */
    private void drawCurrentPath(Path.FillType fillType, Paint paint, Paint.Style style) {
        String ops = "";
        boolean stroke, fill;
        switch (style) {
        case FILL:
            stroke = false;
            fill = true;
            ops = "f";
            break;
        case FILL_AND_STROKE:
            stroke = true;
            fill = true;
            ops = "B";
            break;
        default:
        case STROKE:
            stroke = true;
            fill = false;
            ops = "S";
            break;
        }

        if (stroke) {
            Paint.Cap cap = paint.getStrokeCap();
            // PDF line caps: 0 butt, 1 round, 2 projecting square.
            switch (cap) {
            default:
            case BUTT:
                pdfWriter.setLineCap(0);
                break;
            case ROUND:
                pdfWriter.setLineCap(1);
                break;
            case SQUARE:
                pdfWriter.setLineCap(2);
                break;
            }
            Paint.Join join = paint.getStrokeJoin();
            // PDF line joins: 0 miter, 1 round, 2 bevel; the miter limit is only set when it
            // applies.
            switch (join) {
            default:
            case BEVEL:
                pdfWriter.setLineJoin(2);
                break;
            case MITER:
                pdfWriter.setLineJoin(0);
                pdfWriter.setMiterLimit(paint.getStrokeMiter());
                break;
            case ROUND:
                pdfWriter.setLineJoin(1);
                break;
            }
            pdfWriter.setLineWidth(paint.getStrokeWidth());

            Shader shader = paint.getShader();
            // A PatternRef shader selects a PDF pattern; any other shader is ignored and the plain
            // paint color is used.
            if( shader instanceof PdfPattern.PatternRef) {
                PdfPattern.PatternRef patternRef = (PdfPattern.PatternRef)shader;
                pdfWriter.setStrokePattern(patternRef.getPattern());
            }
            else
                pdfWriter.setStrokeColor(paint.getColor());
            PathEffect pathEffect = paint.getPathEffect();
            // Only a DashPattern path effect is translated; any other effect, or none, resets to a
            // solid line.
            if( pathEffect instanceof DashPattern )
            {
                DashPattern dashPattern = (DashPattern)pathEffect;
                pdfWriter.setDash(dashPattern.getIntervals(), dashPattern.getPhase());
            }
            else
                pdfWriter.setDash(null, 0);
        }

        if (fill) {
            Shader shader = paint.getShader();
            if( shader instanceof PdfPattern.PatternRef) {
                PdfPattern.PatternRef patternRef = (PdfPattern.PatternRef)shader;
                pdfWriter.setFillPattern(patternRef.getPattern());
            } else {
                ArgbColor color = new ArgbColor(paint.getColor(), true);
                // Otherwise the fill is not painted; only the stroke, if any, is drawn.
                if(color.getAlpha() > 1)
                    pdfWriter.setFillColor(paint.getColor());
                else {
                    // With FILL_AND_STROKE the operator drops to S; with FILL alone n ends the
                    // path unpainted. Clearing fillType keeps a * from being appended to either.
                    ops = stroke ? "S" : "n";
                    fillType = null;
                }
            }
            // Example: an EVEN_ODD path drawn with FILL gives f*, and with FILL_AND_STROKE gives
            // B*; WINDING leaves the operator unchanged.
            if (fillType != null) {
                assert(fillType == Path.FillType.WINDING || fillType == Path.FillType.EVEN_ODD);
                if (fillType == Path.FillType.EVEN_ODD) {
                    ops += "*";
                }
            }
        }

        pdfWriter.writeOperator(ops);
    }

    /**
     * Fills displayMetrics from the default display; with no window service the metrics stay as
     * constructed.
     */
    private void init(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
    }

    /**
     * Writes the path and then a clip operator followed by n, which ends the path without painting
     * it; PDF applies the clip once that painting operator is reached.
     */
    private void modifyClip(PdfPath2 appCtmPath) {
        appCtmPath.writeTo(pdfWriter);

        Path.FillType clipType = appCtmPath.getFillType();
        assert(clipType == Path.FillType.WINDING || clipType == Path.FillType.EVEN_ODD);
        String op = (clipType == Path.FillType.EVEN_ODD) ? "W*" : "W";
        pdfWriter.writeOperator(op);
        pdfWriter.writeOperator("n");
    }

    /**
     * Write a concat matrix operation on PDF preceded by the necessary
     * arguments.
     */
    private void modifyCtm(Matrix m) {
        float[] tempVals = matrixValues;
        m.getValues(tempVals);

        // Android stores the matrix row-major as scaleX, skewX, transX, then skewY, scaleY,
        // transY; PDF cm takes a b c d e f with x' = a x + c y + e and y' = b x + d y + f, hence
        // this order. The perspective entries are not written.
        pdfWriter.writeFloat(tempVals[Matrix.MSCALE_X]);
        pdfWriter.writeFloat(tempVals[Matrix.MSKEW_Y]);
        pdfWriter.writeFloat(tempVals[Matrix.MSKEW_X]);
        pdfWriter.writeFloat(tempVals[Matrix.MSCALE_Y]);
        pdfWriter.writeFloat(tempVals[Matrix.MTRANS_X]);
        pdfWriter.writeFloat(tempVals[Matrix.MTRANS_Y]);
        pdfWriter.writeOperator("cm");
    }

    /**
     * Emits one BT/ET text object for the code points in [start, end). Each code point is looked
     * up in the named font; where it has no glyph (index 0 or below), FontFinder may name a
     * fallback font for that code point and style. Consecutive code points using the same font
     * share one Tf and one string, and a font change closes the string with Tj first. An empty
     * range or a null name writes nothing, not even the matrix and clip flush.
     */
    private void writeTextObj(CharSequence text, int start, int end, float x, float y, String typefaceName, int style, Paint paint) {
        if (start >= end ||
                typefaceName == null) {
            return;
        }

        applyMatrixAndClip();

        PdfResourceDict resources = pdfWriter.getResources();
        PdfObjectCache pdfCache = pdfWriter.getObjectCache();
        EmbeddedFont currentFont = pdfCache.getFont(typefaceName);
        float fontSize = paint.getTextSize();
        float skewX = paint.getTextSkewX();
        boolean isBold = paint.isFakeBoldText();

        // Fill color, plus stroke settings for simulated bold.
        int fillColor = paint.getColor();
        pdfWriter.setFillColor(fillColor);

        // Fake bold is drawn with rendering mode 2 (fill, then stroke) using a one-unit
        // round-joined outline in the same color.
        if (isBold) {
            pdfWriter.setStrokeColor(fillColor);
            pdfWriter.setLineCap(1); // Round cap
            pdfWriter.setLineJoin(1); // Round join
            pdfWriter.setLineWidth(1.0f);
            pdfWriter.setTextRenderingMode(2); // fill+stroke
        } else {
            pdfWriter.setTextRenderingMode(0); // fill
        }

        pdfWriter.writeOperator("BT");
        // Text matrix [1 0 -skewX -1 x y]: d = -1 flips glyphs upright in the canvas's y-down
        // space, and skew is negated to match. For example skewX -0.25 gives c = 0.25, moving a
        // point one unit above the baseline a quarter unit to the right.
        pdfWriter.writeInt(1);
        pdfWriter.writeInt(0);
        pdfWriter.writeFloat(-skewX);
        pdfWriter.writeInt(-1);
        pdfWriter.writeFloat(x);
        pdfWriter.writeFloat(y);
        pdfWriter.writeOperator("Tm");

        EmbeddedFont previousFont = null;
        int idx = start;
        while (true) {
            // find the appropriate font to use for this character
            int codePoint = Character.codePointAt(text, idx);
            // currentFont never changes; every code point is tried against it first, and one with
            // no glyph and no fallback is written with its index from currentFont.
            int gindex = currentFont.getGlyphIndex(codePoint);
            String fontName;
            EmbeddedFont tempFont;
            if (gindex <= 0 && (fontName = FontFinder.getInstance().getFont(codePoint, style)) != null) {
                tempFont = pdfCache.getFont(fontName);
                gindex = tempFont.getGlyphIndex(codePoint);
            } else {
                tempFont = currentFont;
            }

            // previousFont starts as null, so the first code point always selects a font and opens
            // a string.
            if (tempFont != previousFont) {
                if (idx > start) {
                    // Close the string written with the previous font.
                    pdfWriter.endString();
                    pdfWriter.writeOperator("Tj");
                }
                resources.writeFont(pdfWriter, tempFont);
                pdfWriter.writeFloat(fontSize);
                pdfWriter.writeOperator("Tf");
                pdfWriter.beginString();
            }
            // Each glyph goes out as two bytes, high byte first, as a two-byte glyph index rather
            // than a character code.
            pdfWriter.writeByte((gindex >> 8));
            pdfWriter.writeByte(gindex);

            // codePointAt and charCount keep surrogate pairs together, so a supplementary
            // character advances idx by two.
            idx += Character.charCount(codePoint);
            if (idx >= end) {
                pdfWriter.endString();
                pdfWriter.writeOperator("Tj");
                pdfWriter.writeOperator("ET");
                return;
            }
            previousFont = tempFont;
        }
    }

    @Override
    public boolean clipPath(final Path path) {
        // Plain Path clips go to the asserting overload below, which changes no clip state.
        return clipPath(path, Region.Op.INTERSECT);
    }

    @Override
    public boolean clipPath(final Path path, Region.Op op) {
        DebugFlags.assertTrue(false);
        return true;
    }

    public boolean clipPath(final PdfPath2 path, Region.Op op) {
        DebugFlags.assertTrue(false);
        // Clip paths are transformed up front (based on the current ctm),
        // and then stored.
        getMatrix(scratchMatrix);
        final PdfPath2 xfrmPath = new PdfPath2();
        xfrmPath.setFillType(path.getFillType());
        if (scratchMatrix.isIdentity()) {
            xfrmPath.appendPath(path);
        } else {
            path.transformInto(scratchMatrix, xfrmPath);
        }
        clipTransformedPath(xfrmPath, op);
        return true;
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        return clipRect(new RectF(left, top, right, bottom), Region.Op.INTERSECT);
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
        return clipRect(new RectF(left, top, right, bottom), op);
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        return clipRect(new RectF(left, top, right, bottom), Region.Op.INTERSECT);
    }

    @Override
    public boolean clipRect(Rect rect) {
        return clipRect(new RectF(rect), Region.Op.INTERSECT);
    }

    @Override
    public boolean clipRect(Rect rect, Region.Op op) {
        return clipRect(new RectF(rect), op);
    }

    @Override
    public boolean clipRect(RectF rect) {
        return clipRect(rect, Region.Op.INTERSECT);
    }

    @Override
    public boolean clipRect(RectF rect, Region.Op op) {
        // Same up-front transform as clipPath, applied to the rectangle as a path so rotated
        // rectangles clip correctly.
        PdfPath2 path = new PdfPath2();
        path.addRect(rect, Path.Direction.CW);
        getMatrix(scratchMatrix);

        if (!scratchMatrix.isIdentity()) {
            path.transformInto(scratchMatrix, (PdfPath) null);
        }
        clipTransformedPath(path, op);
        // clipBounds holds only this rectangle's bounds, not its intersection with earlier clips.
        path.computeBounds(clipBounds, true);
        return true;
    }

    @Override
    public boolean clipRegion(Region region) {
        return super.clipRegion(region, Region.Op.INTERSECT);
    }

    @Override
    public boolean clipRegion(Region region, Region.Op op) {
        return false;
    }

    @Override
    public void concat(Matrix matrix) {
        // Like rotate, scale, skew and translate, this only edits the pending matrix; nothing
        // reaches the PDF until the next draw.
        currentState.matrix.preConcat(matrix);
    }

    @Override
    public void drawARGB(int alpha, int red, int green, int blue) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        // The bitmap serves as its own cache key.
        drawBitmapInternal(bitmap, bitmap, left, top);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        // setMatrix replaces the whole transform rather than concatenating, and restore puts back
        // the saved one.
        save();
        setMatrix(matrix);
        drawBitmap(bitmap, 0.f, 0.f, paint);
        restore();
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        // Maps src onto dst: with src (10,10,30,30) and dst (0,0,40,40) the scale is 2 and drawing
        // at (-10,-10) lands the src corner on (0,0).
        float scalex = (float) dst.width() / src.width();
        float scaley = (float) dst.height() / src.height();
        save();
        translate(dst.left, dst.top);
        scale(scalex, scaley);
        drawBitmap(bitmap, -src.left, -src.top, paint);
        restore();
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        float scalex = dst.width() / src.width();
        float scaley = dst.height() / src.height();
        save();
        translate(dst.left, dst.top);
        scale(scalex, scaley);
        drawBitmap(bitmap, -src.left, -src.top, paint);
        restore();
    }

    /**
     * objectKey is handed to the object cache in place of the bitmap as the lookup key.
     */
    public void drawBitmap(Object objectKey, Bitmap bitmap, Matrix matrix, Paint paint) {
        save();
        setMatrix(matrix);
        drawBitmapInternal(objectKey, bitmap, 0.f, 0.f);
        restore();
    }

    @Override
    public void drawBitmap(int[] colors, int offset, int stride, float x, float y, int width, int height, boolean hasAlpha,
            Paint paint) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawBitmap(int[] colors, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha, Paint paint) {
        DebugFlags.assertTrue(false);
    }

    /**
     * Draws a cached image at (x, y) in canvas units, scaled from its own density to the display
     * density.
     */
    public void drawBitmapInternal(Object objectKey, Bitmap bitmap, float x, float y) {
        applyMatrixAndClip();

        PdfObjectCache pdfCache = pdfWriter.getObjectCache();
        PdfImage image = pdfCache.getImageForKey(objectKey, bitmap);

        float scale = 1;
        int density = image.getDensity();
        // Example: an image of density 160 on a 320 dpi display gets scale 2, so 100x50 pixels
        // become 200x100 units; density 0 keeps scale 1.
        if (density != 0) {
            scale = (float) displayMetrics.densityDpi / density;
        }

        float w = image.getWidth() * scale;
        float h = image.getHeight() * scale;
        // The image cm is wrapped in its own save and restore so it does not change the nested
        // states applyMatrixAndClip manages.
        pdfWriter.saveGraphicsState();
        // Place the image at (x, y), flipped vertically.
        pdfWriter.writeFloat(w);
        pdfWriter.writeInt(0);
        pdfWriter.writeInt(0);
        pdfWriter.writeFloat(-h);
        pdfWriter.writeFloat(x);
        // PDF images fill the unit square; this matrix sends its bottom edge to y + h and its top
        // edge to y, so the top row of pixels lands at y.
        pdfWriter.writeFloat(y + h);
        pdfWriter.writeOperator("cm");
        PdfResourceDict resources = pdfWriter.getResources();
        resources.writeImage(pdfWriter, image);
        pdfWriter.writeOperator("Do");
        pdfWriter.restoreGraphicsState();
    }

    @Override
    public void drawBitmapMesh(Bitmap bitmap, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors,
            int colorOffset, Paint paint) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawColor(int color) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawColor(int color, PorterDuff.Mode mode) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        // The line is always stroked, whatever the paint's style.
        applyMatrixAndClip();
        pdfWriter.moveTo(startX, startY);
        pdfWriter.lineTo(stopX, stopY);
        drawCurrentPath(Path.FillType.WINDING, paint, Paint.Style.STROKE);
    }

    @Override
    public void drawLines(float[] pts, int offset, int count, Paint paint) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawLines(float[] pts, Paint paint) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawOval(RectF oval, Paint paint) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawPaint(Paint paint) {
        DebugFlags.assertTrue(false);
    }

    /**
     * Overridden to prevent access to this function.
     */
    @Override
    public void drawPath(Path path, Paint paint) {
        DebugFlags.assertTrue(false);
    }

    /**
     * Only PdfPath2 can be drawn, since the path must write itself to the PdfWriter; the fill rule
     * comes from the path.
     */
    public void drawPath(PdfPath2 path, Paint paint) {
        applyMatrixAndClip();
        path.writeTo(pdfWriter);
        drawCurrentPath(path.getFillType(), paint);
    }

    @Override
    public void drawPicture(Picture picture) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawPicture(Picture picture, Rect dst) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawPicture(Picture picture, RectF dst) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawPoint(float x, float y, Paint paint) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawPoints(float[] pts, int offset, int count, Paint paint) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawPoints(float[] pts, Paint paint) {
        DebugFlags.assertTrue(false);
    }

    @Override
    @Deprecated
    public void drawPosText(String text, float[] pos, Paint paint) {
        // Only the first position is used; the whole string is drawn from it.
        if (pos.length >= 2)
            drawText(text, pos[0], pos[1], paint);
    }

    @Override
    @Deprecated
    public void drawPosText(char[] text, int index, int count, float[] pos, Paint paint) {
        if (pos.length >= 2)
            drawText(text, index, count, pos[0], pos[1], paint);
    }

    @Override
    public void drawRGB(int r, int g, int b) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        applyMatrixAndClip();
        // appendRect takes origin and size, so right and bottom become width and height; WINDING
        // means no * is appended.
        pdfWriter.appendRect(left, top, right - left, bottom - top);
        drawCurrentPath(Path.FillType.WINDING, paint);
    }

    @Override
    public void drawRect(Rect r, Paint paint) {
        drawRect(r.left, r.top, r.right, r.bottom, paint);
    }

    @Override
    public void drawRect(RectF rect, Paint paint) {
        drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    @Override
    public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
        // Builds the outline clockwise from the top edge, with one 90-degree arc per corner:
        // starting angles 270, 0, 90 and 180 are top-right, bottom-right, bottom-left and
        // top-left. For a 100x50 rect with rx 10 and ry 5, it starts at (10,0) and the first arc
        // lies in (80,0,100,10).
        PdfPath2 path = new PdfPath2();

        path.moveTo(rect.left + rx, rect.top);
        path.lineTo(rect.right - rx, rect.top);
        RectF arcRect = new RectF(rect.right - rx * 2, rect.top, rect.right, rect.top + 2 * ry);
        path.arcTo(arcRect, 270, 90);

        path.lineTo(rect.right, rect.bottom - ry);
        arcRect = new RectF(rect.right - rx * 2, rect.bottom - ry * 2, rect.right, rect.bottom);
        path.arcTo(arcRect, 0, 90);

        path.lineTo(rect.left + rx, rect.bottom);
        arcRect = new RectF(rect.left, rect.bottom - ry * 2, rect.left + rx * 2, rect.bottom);
        path.arcTo(arcRect, 90, 90);

        path.lineTo(rect.left, rect.top + ry);
        arcRect = new RectF(rect.left, rect.top, rect.left + rx * 2, rect.top + ry * 2);
        path.arcTo(arcRect, 180, 90);
        path.close();
        drawPath(path, paint);
    }

    @Override
    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        // The style comes from the paint's typeface even when the name falls back to Arial, and is
        // passed on for fallback font lookup.
        String typefaceName = null;
        int style = Typeface.NORMAL;
        if (paint.getTypeface() != null) {
            style = paint.getTypeface().getStyle();
            typefaceName = typefaceNames.get(paint.getTypeface());
        }

        if( typefaceName == null )
        {
            FontNameResolver resolver = FontNameResolver.getInstance();
            typefaceName = resolver.getFontPath("Arial", Typeface.NORMAL);
        }
        writeTextObj(text, start, end, x, y, typefaceName, style, paint);
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        String typefaceName = null;
        int style = Typeface.NORMAL;
        if (paint.getTypeface() != null) {
            style = paint.getTypeface().getStyle();
            typefaceName = typefaceNames.get(paint.getTypeface());
        }

        if( typefaceName == null )
        {
            FontNameResolver resolver = FontNameResolver.getInstance();
            typefaceName = resolver.getFontPath("Arial", Typeface.NORMAL);
        }
        writeTextObj(text, 0, text.length(), x, y, typefaceName, style, paint);
    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        drawText((CharSequence) text, start, end, x, y, paint);
    }

    @Override
    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        String typefaceName = null;
        int style = Typeface.NORMAL;
        if (paint.getTypeface() != null) {
            style = paint.getTypeface().getStyle();
            typefaceName = typefaceNames.get(paint.getTypeface());
        }

        if( typefaceName == null )
        {
            FontNameResolver resolver = FontNameResolver.getInstance();
            typefaceName = resolver.getFontPath("Arial", Typeface.NORMAL);
        }
        // The whole array is turned into a String; index and count become the [start, end) range
        // in writeTextObj.
        writeTextObj(new String(text), index, index + count, x, y, typefaceName, style, paint);
    }

    @Override
    public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void drawTextOnPath(char[] text, int index, int count, Path path, float hOffset, float vOffset, Paint paint) {
        DebugFlags.assertTrue(false);
    }

    public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
        // Context range and direction are ignored; the run is drawn as plain text.
        drawText(text, start, end, x, y, paint);
    }

    public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl,
            Paint paint) {
        drawText(text, index, count, x, y, paint);
    }

    @Override
    public void drawVertices(VertexMode mode, int vertexCount,       float[] verts, 
                             int vertOffset, float[] texs, int texOffset,
                             int[] colors, int colorOffset, 
                             short[] indices,    int indexOffset, 
                             int indexCount, Paint paint)
    {
        DebugFlags.assertTrue(false);
    }


    @Override
    public boolean getClipBounds(Rect outRect) {
        // The float bounds are truncated toward zero, so 10.7 becomes 10 and -0.5 becomes 0.
        outRect.set((int) clipBounds.left, (int) clipBounds.top, (int) clipBounds.right, (int) clipBounds.bottom);
        return true;
    }

    @Override
    public int getDensity() {
        DebugFlags.assertTrue(false);
        return 0;
    }

    @Override
    public DrawFilter getDrawFilter() {
        DebugFlags.assertTrue(false);
        return null;
    }

    @Override
    public int getHeight() {
        DebugFlags.assertTrue(false);
        return 0;
    }

    @Override
    public void getMatrix(Matrix ctm) {
        // Gives the full transform: the pending matrix after the written base, unless the pending
        // matrix is absolute.
        ctm.set(currentState.matrix);
        if (!matrixAbsolute) {
            ctm.postConcat(baseState.matrix);
        }
    }

    @Override
    public int getMaximumBitmapHeight() {
        DebugFlags.assertTrue(false);
        return 0;
    }

    @Override
    public int getMaximumBitmapWidth() {
        DebugFlags.assertTrue(false);
        return 0;
    }

    @Override
    public int getSaveCount() {
        // The count is 0 with nothing saved, and save returns the count from before its push,
        // which is the value restoreToCount expects.
        return saveStack.size();
    }

    @Override
    public int getWidth() {
        DebugFlags.assertTrue(false);
        return 0;
    }

    @Override
    public boolean isHardwareAccelerated() {
        return false;
    }

    @Override
    public boolean isOpaque() {
        DebugFlags.assertTrue(false);
        return false;
    }

    @Override
    public boolean quickReject(float left, float top, float right, float bottom, Canvas.EdgeType type) {
        DebugFlags.assertTrue(false);
        return false;
    }

    @Override
    public boolean quickReject(Path path, Canvas.EdgeType type) {
        DebugFlags.assertTrue(false);
        return false;
    }

    @Override
    public boolean quickReject(RectF rect, Canvas.EdgeType type) {
        DebugFlags.assertTrue(false);
        return false;
    }

    @Override
    public void restore() {
        // Restoring only sets pending state; the PDF changes at the next draw.
        GraphicsState state = restoreState();

        // Ignore flags, just restore matrix and clip.

        // Restore matrix first.
        setMatrix(state.matrix);

        // Now restore the clip.
        currentState.clips.clear();
        // List equality compares the clip paths element by element; if the written clips already
        // match the saved ones there is nothing to redo, otherwise the saved list replaces them.
        if (baseState.clips.equals(state.clips)) {
            clipReplaced = false; // null op.
        } else {
            int N = state.clips.size();
            for (int i = 0; i < N; i++) {
                currentState.clips.add(state.clips.get(i));
            }

            clipReplaced = true;
        }
    }

    protected GraphicsState restoreState() {
        // An empty stack makes remove(-1) throw IndexOutOfBoundsException. The popped state goes
        // to the pool and keeps its contents only until a later save reuses it.
        GraphicsState state = saveStack.remove(saveStack.size() - 1);
        spareStates.add(state);
        return state;
    }

    @Override
    public void restoreToCount(int saveCount) {
        // A saveCount at or above the current depth pops nothing.
        while (saveCount < saveStack.size()) {
            restore();
        }
        assert(saveCount == saveStack.size());
    }

    @Override
    public void rotate(float degrees) {
        currentState.matrix.preRotate(degrees);
    }

    @Override
    public int save() {
        return save(Canvas.ALL_SAVE_FLAG);
    }

    @Override
    public int save(int saveFlags) {
        int saveCount = saveStack.size();
        GraphicsState state = saveState(saveFlags);

        // The snapshot always stores the full transform, so restore can pass it to setMatrix.
        if (matrixAbsolute) {
            state.matrix.set(currentState.matrix);
        } else {
            state.matrix.setConcat(baseState.matrix, currentState.matrix);
        }

        // Unless the clip was replaced, the base clips are saved
        // along with the current clips.
        if (!clipReplaced) {
            int N = baseState.clips.size();
            for (int i = 0; i < N; i++) {
                state.clips.add(baseState.clips.get(i));
            }
        }

        // Pending clips are appended after the base clips, preserving the order in which they
        // narrow the clip.
        int N = currentState.clips.size();
        for (int i = 0; i < N; i++) {
            state.clips.add(currentState.clips.get(i));
        }
        return saveCount;
    }

    @Override
    public int saveLayer(float left, float top, float right, float bottom, Paint paint, int saveFlags) {
        DebugFlags.assertTrue(false);
        return 0;
    }

    @Override
    public int saveLayer(RectF bounds, Paint paint, int saveFlags) {
        DebugFlags.assertTrue(false);
        return 0;
    }

    @Override
    public int saveLayerAlpha(float left, float top, float right, float bottom, int saveFlags, int alpha) {
        DebugFlags.assertTrue(false);
        return 0;
    }

    @Override
    public int saveLayerAlpha(RectF bounds, int saveFlags, int alpha) {
        DebugFlags.assertTrue(false);
        return 0;
    }

    protected GraphicsState saveState(int saveFlags) {
        GraphicsState state;
        // A reused state has its clips cleared; save then overwrites its matrix.
        if (!spareStates.isEmpty()) {
            state = spareStates.remove(spareStates.size() - 1);
            state.reset();
        } else {
            state = new GraphicsState();
        }
        state.flags = saveFlags;
        saveStack.add(state);

        return state;
    }

    @Override
    public void scale(float sx, float sy) {
        currentState.matrix.preScale(sx, sy);
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void setDensity(int canvasDensity) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void setDrawFilter(DrawFilter filter) {
        DebugFlags.assertTrue(false);
    }

    @Override
    public void setMatrix(Matrix ctm) {
        // A matrix equal to the one already written, or null while that one is identity, makes the
        // pending matrix identity and relative, so no cm rewrite is forced; Matrix.set treats null
        // as identity.
        if( ctm == null ? baseState.matrix.isIdentity() : baseState.matrix.equals(ctm)) {
            currentState.matrix.reset();
            matrixAbsolute = false;
        } else {
            // The matrix now replaces the base matrix instead of being
            // relative to it.
            currentState.matrix.set(ctm);
            matrixAbsolute = true;
        }
    }

    @Override
    public void skew(float sx, float sy) {
        currentState.matrix.preSkew(sx, sy);
    }

    @Override
    public void translate(float dx, float dy) {
        currentState.matrix.preTranslate(dx, dy);
    }
}
