/*
 * Carries out PageCanvas drawing on an Android Canvas. Shapes, text and paths go straight to the
 * Canvas. Images are fetched from the BitmapProvider at the device size the current matrix needs
 * and copied from a fractional source region. Every transform or clip change calls updateMatrix,
 * which refreshes the matrixTracker that drawLine reads to decide on hairlines. save and restore
 * keep the PageCanvas state stack and the Canvas save stack in step, and each state also carries
 * canvasScale. Wavy underlines are drawn as points from a cached, flattened half-wave that is
 * shifted and mirrored along the line.
 */
package com.fenlerel.office.word.view.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import com.fenlerel.math.MathUtils;
import com.fenlerel.office.image.BitmapProvider;
import com.fenlerel.office.image.BitmapProvider.ImageCallback;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.pdfExport.PdfPath2;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.StringResolver;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.fill.MatrixValues;

import java.util.ArrayList;

public class CanvasRenderer extends PageCanvas {
    private Canvas canvas;
    /**
     * Last value given to setCanvasScale. It is saved and restored with each canvas state and read
     * by setStrokeWidth.
     */
    private float canvasScale = 1;
    /**
     * Scratch objects reused by each image draw and matrix refresh instead of allocating new ones
     * per call.
     */
    private Rect srcRect = new Rect();
    private float[] matrixValues = new float[4];
    private Matrix matrix = new Matrix();
    private Point dstPoint = new Point();
    /**
     * Values of the Canvas matrix as of the last updateMatrix call; drawLine reads its x scale.
     */
    private MatrixValues matrixTracker = new MatrixValues();

    public CanvasRenderer(Context context_, StringResolver document_,
                          BitmapProvider bitmapProvider_) {
        super(context_, document_, bitmapProvider_);
    }

    /**
     * The copy shares context, document, bitmap provider, display metrics and zoom, but has no
     * Canvas and a scale of 1, so setCanvas must be called before it draws.
     */
    public CanvasRenderer copy() {
        CanvasRenderer copy = new CanvasRenderer(context, document,
                bitmapProvider);
        copy.displayMetrics = displayMetrics;
        copy.zoom = zoom;
        return copy;
    }

    /**
     * Marks the whole layer dirty, because a new target holds none of the earlier drawing, and
     * reloads the matrix tracker from the new Canvas.
     */
    public void setCanvas(Canvas canvas_)
    {
        canvas = canvas_;
        getLayer().markAllDirty();
        updateMatrix();
    }

    /**
     * Multiplies the Canvas matrix by the factor, so two calls with 2 give a total scale of 4
     * while canvasScale reads 2. The stored value is the one that save and restore carry.
     */
    public void setCanvasScale(float canvasScale_)
    {
        canvasScale = canvasScale_;
        canvas.scale(canvasScale, canvasScale);
        updateMatrix();
    }

    /**
     * Widths of at most one device pixel become 0, which Android draws as a hairline. With
     * canvasScale 0.5, width 2 gives 1 and is stored as 0.
     */
    @Override
    public void setStrokeWidth(float strokeWidth) {
        super.setStrokeWidth((canvasScale * strokeWidth <= 1 ? 0 : strokeWidth));
    }

    /**
     * Uses the full current matrix scale rather than canvasScale. It writes the 0 into the
     * caller's pen, so the change outlives this call.
     */
    @Override
    public void drawLine(float x1, float y1, float x2, float y2,
            FontFormatting pen)
    {
        if(pen.getStrokeWidth() * matrixTracker.getScaleX() <= 1)
            pen.setStrokeWidth(0);
        canvas.drawLine(x1, y1, x2, y2, pen);
    }

    @Override
    public void drawPath(PdfPath2 ph, FontFormatting pen)
    {
        canvas.drawPath((CanvasPath)ph, pen);
    }

    @Override
    public void drawRect(Rect rc, FontFormatting pen)
    {
        canvas.drawRect(rc, pen);
    }

    @Override
    public void drawTextLayer(CharSequence text, int start, int end, float x,
            float y, FontFormatting pen, FontRunList runList)
    {
        canvas.drawText(text, start, end, x, y, pen);
    }

    /**
     * This form of drawText takes a count rather than an end index, hence end - start; drawPosText
     * below does the same.
     */
    @Override
    public void drawCharsLayer(char[] text, int start, int end, float x,
            float y, FontFormatting pen, FontRunList runList)
    {
        canvas.drawText(text, start, end - start, x, y, pen);
    }

    @Override
    public void drawCharsPositionedLayer(char[] chars, int start, int end,
            float[] positions, FontFormatting pen, FontRunList runList)
    {
        canvas.drawPosText(chars, start, end - start, positions, pen);
    }

    @Override
    public void drawRectF(RectF rc, FontFormatting pen)
    {
        canvas.drawRect(rc, pen);
    }

    @Override
    public void drawRoundedRect(RectF rc, float rx, float ry,
          FontFormatting pen)
    {
        canvas.drawRoundRect(rc, rx, ry, pen);
    }

    @Override
    public void drawFilledRect(float x1, float y1, float x2, float y2,
            FontFormatting pen)
    {
        canvas.drawRect(x1, y1, x2, y2, pen);
    }

    @Override
    public void drawImage(IImageSource source, int img, int page,
            RectF srcRect, RectF dstRect, FontFormatting pen, ImageCallback callback)
    {
        drawImageSourceScaled(source, img, page, srcRect, dstRect, pen,
                callback, true);
    }

    /**
     * Draws the fraction srcRect of an image into dstRect, clamping the caller's srcRect object to
     * 0..1 in place. The bitmap is requested at the size the whole image would need, so the
     * cropped part fills dstRect at device resolution. scale selects getBitmap with the callback;
     * otherwise the bitmap is decoded directly and any exception is dropped.
     */
    public void drawImageSourceScaled(IImageSource source, int img, int page,
            RectF srcRect, RectF dstRect, FontFormatting pen,
            ImageCallback callback, boolean scale)
    {
        srcRect.left = MathUtils.clamp(srcRect.left, 0.0f, 1.0f);
        srcRect.top = MathUtils.clamp(srcRect.top, 0.0f, 1.0f);
        srcRect.right = MathUtils.clamp(srcRect.right, 0.0f, 1.0f);
        srcRect.bottom = MathUtils.clamp(srcRect.bottom, 0.0f, 1.0f);

        final float width = srcRect.width();
        final float height = srcRect.height();
        // An empty or inverted region after clamping draws nothing but still releases the
        // callback.
        if (width <= 0 || height <= 0)
        {
            //nothing we can do
            callback.release(source, img, page);
            return;
        }

        Matrix matrix = this.matrix;
        canvas.getMatrix(matrix);
        Point dstPoint = this.dstPoint;
        // Full-image size at which the cropped part fills dstRect: a 100-wide dstRect showing
        // 0.25..0.75 (width 0.5) needs a 200-wide image. mapScaledSize then combines this with the
        // canvas matrix and writes the requested pixel size into dstPoint.
        float xScale = dstRect.width() / width;
        float yScale = dstRect.height() / height;
        MathUtils.mapScaledSize(xScale, yScale, matrix, dstPoint, matrixValues);

        Bitmap b;

        // A bitmap still being produced is not waited for: the callback is released and a grey box
        // is drawn in its place.
        boolean checkout = bitmapProvider.isPending(img);

        if (checkout)
        {
            //but we don't want to block -> draw a shadow box
            callback.release(source, img, page);
            drawShadowBox(dstRect);
            return;
        }
        else
        {
            b = null;
            if (scale) {
                b = bitmapProvider.getBitmap(source, img, dstPoint.x, dstPoint.y, page, callback);
            }
            else
            {
                try{b = bitmapProvider.decodeBitmap(source, dstPoint.x, dstPoint.y);}
                catch (Exception e) {}
            }
        }

        if (b == null) {
            return;
        }

        callback.release(source, img, page);

        int w = b.getWidth();
        int h = b.getHeight();

        // Fractions become pixel edges by truncation. A 200-pixel-wide bitmap with 0.25..0.75
        // gives left 50 and right 150, and a region that truncates to nothing on a small bitmap is
        // skipped below.
        int left = (int)(srcRect.left * w);    // include
        int top = (int)(srcRect.top * h);      // include
        int right = (int)(srcRect.right * w);  // exclude
        int bottom = (int)(srcRect.bottom * h);// exclude

        if (left >= right || top >= bottom)
            return;

        this.srcRect.set(left, top, right, bottom);

        canvas.drawBitmap(b, this.srcRect, dstRect, pen);
    }

    /**
     * Fills the box grey, draws the bitmap from getBitmap() at the origin, then draws a black
     * hairline frame inset by one pixel, all inside its own save and restore.
     */
    public void drawShadowBox(RectF rc)
    {
        save();
        pen.setColor(0xFFD8D8D8);
        pen.setStyle(Paint.Style.FILL_AND_STROKE);
        drawRectF(rc, pen);
        drawBitmap(getBitmap(), 0, 0, pen);
        pen.setColor(Color.BLACK);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(0);
        // frame limited to the visible part of the box
        BoxRect clip = getClipBounds();
        // Example: a box 0..500 wide under a clip of 100..300 gets a frame from 101 to 299, so its
        // edges stay on screen.
        drawFilledRect(Math.max(rc.left, clip.left) + 1, Math.max(rc.top, clip.top) + 1,
                Math.min(rc.right, clip.right) - 1, Math.min(rc.bottom, clip.bottom) - 1, pen);
        restore();
    }

    @Override
    public void drawBitmap(Bitmap b, float x, float y, FontFormatting pen)
    {
        canvas.drawBitmap(b, x, y, pen);
    }

    public void drawBitmapRect(Bitmap b, Rect src, RectF dst, FontFormatting pen)
    {
        canvas.drawBitmap(b, src, dst, pen);
    }

    /**
     * Returns the stack depth before this push, so restoreToCount with that value returns to the
     * state that existed before the call. The state stack grows even when no Canvas is attached;
     * only the Canvas save is skipped.
     */
    @Override
    public int save(int flags) {
        int count = activeStates.size();
        CanvasState currentState = (CanvasState) pushState(flags);
        currentState.savedScale = canvasScale;
        onSave(currentState);
        if (canvas != null) {
            canvas.save();
        }
        return count;
    }

    @Override
    public int save() {
        return save(4);
    }

    /**
     * Pops one state and takes canvasScale back from it. The Canvas restore and the matrix reload
     * are skipped while no Canvas is attached.
     */
    @Override
    public void restore() {
        CanvasState restoreState = (CanvasState) popState();
        canvasScale = restoreState.savedScale;
        onRestore(restoreState);
        if (canvas != null) {
            canvas.restore();
            updateMatrix();
        }
    }

    /**
     * Pops until the depth equals restoreCount, restoring the Canvas once per pop. A failing
     * Canvas restore is only logged in debug, so the state stack still shrinks. Only the last
     * popped state is applied: with depth 5 and restoreCount 2, three states go and canvasScale
     * comes from the state pushed by the save that returned 2. A restoreCount at or above the
     * depth pops nothing.
     */
    @Override
    public void restoreToCount(int restoreCount)
    {
        if (restoreCount < activeStates.size())
        {
            CanvasState restoreState;
            do
            {
                restoreState = (CanvasState) popState();
                if (canvas != null) {
                    try {
                        canvas.restore();
                    } catch (Exception e) {
                        if (DebugFlags.debug)
                            e.printStackTrace();
                    }
                }
            }
            while (restoreCount < activeStates.size());

            canvasScale = restoreState.savedScale;
            onRestore(restoreState);
        }

        assert restoreCount == activeStates.size();

        if(canvas != null) {
            updateMatrix();
        }
    }

    /**
     * Each transform goes to the Canvas first, then updateMatrix refreshes matrixTracker so that
     * drawLine sees the new scale.
     */
    @Override
    public void translate(float dx, float dy)
    {
        canvas.translate(dx, dy);
        updateMatrix();
    }

    @Override
    public void scale(float sx, float sy)
    {
        canvas.scale(sx, sy);
        updateMatrix();
    }

    @Override
    public void rotate(float angle, float cx, float cy)
    {
        canvas.rotate(angle, cx, cy);
        updateMatrix();
    }

    @Override
    public void concat(Matrix matrix)
    {
        canvas.concat(matrix);
        updateMatrix();
    }

    /**
     * The path must be a CanvasPath such as createPath returns; any other PdfPath2 fails the cast.
     */
    @Override
    public void clipPath(PdfPath2 ph, Region.Op op)
    {
        canvas.clipPath((CanvasPath)ph, op);
        updateMatrix();
    }

    /**
     * Intersects the clip with the path instead of painting it, so later drawing is limited to the
     * path's inside.
     */
    @Override
    public void fillPath(PdfPath2 ph) {
        canvas.clipPath((CanvasPath)ph);
        updateMatrix();
    }

    @Override
    public PdfPath2 createPath()
    {
        return new CanvasPath();
    }

    /**
     * Fills m with the Canvas's current matrix and returns the same object.
     */
    @Override
    public Matrix mapMatrix(Matrix m)
    {
        canvas.getMatrix(m);
        return m;
    }

    @Override
    public void setMatrix(Matrix m)
    {
        canvas.setMatrix(m);
        updateMatrix();
    }

    @Override
    public void drawTextWithFont(CharSequence text, int start, int end,
            float x, float y, FontFormatting pen, String fontName, int unicodeRange)
    {
        canvas.drawText(text, start, end, x, y, pen);
    }
    
    /**
     * Draws a wavy line using the pen's stroke width, with 1 as the floor. Anti-aliasing is forced
     * on only for this call and reset afterwards, while the STROKE style stays set on the pen.
     */
    @Override
    public void drawWavyLine(float x1, float y1, float x2, float y2)
    {
        float strokeWidth = 1;
        
        {
            float widthCandidate = pen.getStrokeWidth();
            if (!(widthCandidate < 1))
                strokeWidth = widthCandidate;
        }
        
        pen.setStyle(Paint.Style.STROKE);
        
        boolean antialias = pen.isAntiAlias();
        if (!antialias)
            pen.setAntiAlias(true);

        // The ends are swapped in x so that drawPatternLine always runs left to right; y1 and y2
        // keep their order.
        if (x1 < x2)
        {
            // left to right
            drawPatternLine(x1, y1, x2, y2, strokeWidth);
        }
        else
        {
            // right to left
            drawPatternLine(x2, y1, x1, y2, strokeWidth);
        }
        
        if (!antialias)
            pen.setAntiAlias(false);
    }

    protected void drawPatternLine(float x1, float y1, float x2, float y2, float strokeWidth)
    {
        float[] pattern;
        int index = -1;
        boolean found = false;
        for(int i = 0; i < strokeWidths.length; i++)
        {
            if(strokeWidths[i] == strokeWidth)
            {
                index = i;
                found = true;
                break;
            }
        }
        // On a cache miss, entries shift one slot down, dropping the oldest, and the new width and
        // pattern go into slot 0. Slots never filled hold width 0 with no pattern, so widths must
        // be non-zero, which drawWavyLine's floor of 1 ensures.
        if(!found)
        {
            strokeWidths[2] = strokeWidths[1];
            patternCache[2] = patternCache[1];
            
            strokeWidths[1] = strokeWidths[0];
            patternCache[1] = patternCache[0];
            
            strokeWidths[0] = strokeWidth;

            // One half-wave of a quadratic curve, flattened by CurvePathBuilder to x, y pairs from
            // (x1, y1) to a point 3 * strokeWidth further right; with width 2 the period is 6.
            pattern = new CurvePathBuilder().buildCurve(x1, y1, x2, y2, strokeWidth);
            patternCache[0] = pattern;
        }
        else
        {
            pattern = patternCache[index];
        }

        // Line length measured in half-waves; at least one is drawn even when the line is shorter
        // than one period.
        float period = pattern[pattern.length - 2] - pattern[0];
        float total = (x2-x1) / period;
        int integer = (int) total;
        if (integer < 1) integer = 1;

        // The buffer holds at least 512 floats, grows to twice the pattern length when needed, and
        // is kept for later calls.
        if (pointBuffer == null) pointBuffer = new float[512];
        if (pointBuffer.length < pattern.length * 2) pointBuffer = new float[pattern.length * 2];

        // A cached pattern may come from another start point, so it is shifted to begin at x1, y1.
        float dx = x1 - pattern[0];
        float dy = y1 - pattern[1];
        for(int i = 0; i <= pattern.length - 2; i += 2) {
            pointBuffer[i] = pattern[i] + dx;
            pointBuffer[i + 1] = pattern[i + 1] + dy;
        }

        int patternLength;
        patternLength = pattern.length;
        int max = integer * patternLength - 2 + (int) ((total - integer) * patternLength);
        float y1_2 = 2 * y1;

        // every next half-wave is the previous one shifted by a period and mirrored around y1;
        // the buffer is used as a ring and drawn each time it is filled
        int count = Math.min(pointBuffer.length, max + 1);
        int drawn = 0;
        int step = patternLength;
        // Each pass fills from step up to count, then draws. When more remain, step restarts at 0
        // and src wraps to the tail of the full buffer left by the previous pass. In the example
        // above, a single pass fills floats 10 to 39.
        while (drawn <= max) {
            for (; step < count; step += 2) {
                int src = step - patternLength;
                if (src < 0) src += pointBuffer.length;
                pointBuffer[step] = pointBuffer[src] + period;
                pointBuffer[step + 1] = y1_2 - pointBuffer[src + 1];
            }
            drawn += count;
            step = 0;

            // drawPoints takes a count of floats, two per point. Consecutive points lie about a
            // unit apart, because CurvePathBuilder stops subdividing below a squared distance of
            // 1.1.
            canvas.drawPoints(pointBuffer, 0, count, pen);
            count = Math.min(pointBuffer.length, max - drawn + 1);
        }
    }

    /**
     * The three most recently used wave patterns, slot 0 newest, with the stroke width each was
     * built for stored at the same index.
     */
    protected float[][] patternCache = new float[3][];
    protected float strokeWidths[] = new float[3];
    protected float[] pointBuffer = null;

    public BoxRect getClipBounds() {
        return toBounds(canvas.getClipBounds());
    }

    /**
     * Intersects the Canvas clip with the given bounds.
     */
    @Override
    public void clipBounds(BoxRect boundsRect) {
        canvas.clipRect(toRect(boundsRect));
    }

    @Override
    public android.graphics.Shader createShader(IImageSource source, int img, int page,
                                                Integer bgColor, Integer fgColor, ArrayList<Bitmap> bitmapsToRecylce,
                                                ImageCallback callback) {
        Bitmap b = null;

        try {
            b = bitmapProvider.getBitmap(source, img, 0, 0, page,
                    callback);

            if (b != null) {
                callback.release(source, img, page);

                // Patterns of at most 16 by 16 are recoloured when both colours are given: opaque
                // black pixels take fgColor and all others bgColor. The work is done on a mutable
                // ARGB_8888 copy, which is handed back through bitmapsToRecylce.
                if (fgColor != null && bgColor != null && b.getWidth() <= 16 && b.getHeight() <= 16) {
                    Bitmap transparentBitmap = b.copy(Bitmap.Config.ARGB_8888, true);

                    for (int x = 0; x < transparentBitmap.getWidth(); x++) {
                        for (int y = 0; y < transparentBitmap
                                .getHeight(); y++) {
                            if (transparentBitmap.getPixel(x, y) != Color.BLACK)
                                transparentBitmap.setPixel(x, y, bgColor);
                            else
                                transparentBitmap.setPixel(x, y, fgColor);
                        }
                    }

                    bitmapsToRecylce.add(transparentBitmap);
                    b = transparentBitmap;
                }
            }

        } catch (Exception e) {
            // An exception leaves b as it was, so a shader is still built if the bitmap had been
            // fetched before the failure.
            if(DebugFlags.debug)
                e.printStackTrace();

            assert(false);
        }

        // The tile repeats in both directions; the result is null when no bitmap was obtained.
        return (b != null ? (new android.graphics.BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)) : null);
    }

    public BitmapProvider getImageManager() {
        return bitmapProvider;
    }

    /**
     * Path that also serves as PdfPath2. Each method casts its PdfPath2 argument back to
     * CanvasPath, so only paths of this type may be mixed with it.
     */
    private static class CanvasPath
        extends Path implements PdfPath2
    {
        CanvasPath()
            { }

        CanvasPath(CanvasPath copy)
            { super(copy); }

        public void addPathOffset(PdfPath2 src, float dx, float dy)
            { super.addPath((CanvasPath)src, dx, dy); }

        public void addPath(PdfPath2 src)
            { super.addPath((CanvasPath)src); }

        public void transformPath(Matrix m, PdfPath2 dst)
            { super.transform(m, (CanvasPath)dst); }

        public PdfPath2 createEmpty()
            { return new CanvasPath(); }

        public PdfPath2 copyPath()
            { return new CanvasPath(this); }
    }

    /**
     * State entry that also records canvasScale, which restore and restoreToCount take back.
     */
    static class CanvasState extends CanvasState_ {
        float savedScale;

        public CanvasState(PageCanvas canvas_) {
            super(canvas_);
        }
    }

    /**
     * save and restore cast the states they push and pop to CanvasState, the type this returns.
     */
    @Override
    protected CanvasState_ createState() {
        return new CanvasState(this);
    }

    /**
     * Requires an attached Canvas. Copies the Canvas matrix into the scratch matrix and loads
     * matrixTracker from it.
     */
    private void updateMatrix()
    {
        canvas.getMatrix(matrix);
        matrixTracker.loadValues(matrix);
    }

    public float getCanvasScale() {
        return canvasScale;
    }
}
