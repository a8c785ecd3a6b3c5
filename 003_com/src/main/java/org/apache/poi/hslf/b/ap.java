/*
 * Lays out and draws the text of a text shape on an Android canvas. The constructor fixes the
 * angle, spacing step and slide number passed to the text builder. buildText turns the shape into
 * a spanned string and records its line spacing, a(RectF, boolean, ...) turns that string into a
 * StaticLayout, and the static a(RectF, Layout, at) finds where inside the inset bounds the layout
 * starts. draw ties these together: it keeps text and layout across calls unless the shape shares
 * its text, then rotates and translates the canvas, draws through drawSpans and restores the
 * canvas.
 */
package org.apache.poi.hslf.b;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.util.Log;

import com.fenlerel.android.drawing.ScaledSpannableBuilder;
import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.powerpoint.AnimationContext;
import org.apache.poi.hslf.shape.AnimatedTextSpan;
import com.fenlerel.office.powerpoint.TextShapeStringBuilder;
import com.fenlerel.office.powerpoint.units.UnitConverter;

import java.util.Iterator;
import java.util.LinkedList;

public class ap
{
    private static boolean debug = false;
    private static String TAG = "TextPainter";
    /**
     * Set by draw; getTextForDisplay and buildText read its typeface names, mode and export
     * canvas, so it is null until the first draw.
     */
    private ShapeRenderer request;
    protected org.apache.poi.util.m logger;
    /**
     * Built once by a(RectF, boolean, ...) and reused by later draws; for shared text each draw
     * replaces it with the layout the shared text holds.
     */
    protected Layout layout;
    protected ScaledSpannableBuilder text;
    protected TextPaint textPaint;
    protected at shape;
    private float canvasScale;
    private int angle;
    /**
     * Subtracted from a positive line spacing before use, unless it is -1.
     */
    private int spacingStep;
    int slideNumber;
    /**
     * Taken from the builder's getLevel() in buildText: a positive value is a percentage of the
     * normal line height, a negative one an absolute spacing, and zero keeps the default.
     */
    private int lineSpacing;

    public ap(final at shape, final int slideNumber, final float canvasScale) {
        this.logger = org.apache.poi.util.l.i(this.getClass());
        this.shape = shape;
        // Example: a value of 25 from the shape is kept as 15, while 7 or 10 both become 90.
        this.angle = shape.sq();
        this.canvasScale = canvasScale;
        // values above 10 are shifted down by 10, anything else falls back to 90
        if (this.angle > 10) {
            this.angle -= 10;
        }
        else {
            this.angle = 90;
        }
        this.spacingStep = shape.getSpacingStep();
        this.slideNumber = slideNumber;
    }
    
    /**
     * Finds the top-left point at which the layout is drawn inside rectF. Vertical values 0 to 2
     * keep the left edge and 3 to 5 centre the layout horizontally; 0 and 3 put it at the top, 1
     * and 4 in the middle, 2 and 5 at the bottom, anything else top-left. Example for 4: a rect
     * 200 by 100 at (10,10) and a layout 120 by 40 give x = 10 + (80 >> 1) = 50 and y = 10 + (60
     * >> 1) = 40.
     */
    public static PointF a(final RectF rectF, final Layout layout, final at baseShape) {
        final int wrap = (baseShape.aLm() == 2) ? 0 : 1;
        final int height = layout.getHeight();
        final int width = layout.getWidth();
        final int verticalAlignment = baseShape.getVerticalAlignment();
        final int horizontalAlignment = baseShape.aJV();
        final PointF pointF = new PointF();
        switch (verticalAlignment) {
            case 5: {
                pointF.x = rectF.left + (((int)rectF.width() - layout.getWidth()) >> 1);
                pointF.y = rectF.top + ((int)rectF.height() - height);
                break;
            }
            case 4: {
                pointF.x = rectF.left + (((int)rectF.width() - layout.getWidth()) >> 1);
                pointF.y = rectF.top + (((int)rectF.height() - height) >> 1);
                break;
            }
            case 3: {
                pointF.x = rectF.left + (((int)rectF.width() - layout.getWidth()) >> 1);
                pointF.y = rectF.top;
                break;
            }
            case 2: {
                pointF.x = rectF.left;
                pointF.y = rectF.top + ((int)rectF.height() - height);
                break;
            }
            case 1: {
                pointF.x = rectF.left;
                pointF.y = rectF.top + (((int)rectF.height() - height) >> 1);
                break;
            }
            default: {
                pointF.x = rectF.left;
                pointF.y = rectF.top;
                break;
            }
        }
        // Unwrapped text is as wide as its content, so its horizontal place is set here: centred
        // for vertical values 3 to 5, else by horizontal alignment (1 centre, 2 against the right
        // edge, 0 left); wrapped text is aligned inside the layout instead.
        if (wrap == 0) {
            if (verticalAlignment >= 3 && verticalAlignment <= 5) {
                pointF.x = rectF.left + (((int)rectF.width() - width) >> 1);
            }
            else if (horizontalAlignment == 1) {
                pointF.x = rectF.left + (((int)rectF.width() - width) >> 1);
            }
            else if (horizontalAlignment == 2) {
                pointF.x = rectF.right - width;
            }
            else if (horizontalAlignment == 0) {
                pointF.x = rectF.left;
            }
        }
        return pointF;
    }
    
    /**
     * Any span added for this draw is removed right after, so the cached text does not gather
     * spans across repaints. The layout is drawn once, by whichever branch below applies.
     */
    private void drawSpans(final Canvas canvas, final AnimationContext textContext) {
        // Animated shape: the tracker is rewound with aKK and then yields segments through aKJ
        // until it returns null.
        final ao textAnimationTracker = this.shape.aLu();
        if (textAnimationTracker != null) {
            final LinkedList<AnimatedTextSpan> list = new LinkedList<AnimatedTextSpan>();
            textAnimationTracker.aKK();
            ao.a segment;
            while ((segment = textAnimationTracker.aKJ()) != null) {
                final aq attributes = this.shape.aLh().ev(segment._start, segment.Gc);
                // Segments starting past the built text are skipped and ends beyond it are
                // clipped, so every span stays inside the text; a segment 5 to 40 over 30
                // characters becomes 5 to 30.
                if (segment._start >= this.text.length()) {
                    continue;
                }
                if (segment.Gc > this.text.length()) {
                    segment.Gc = this.text.length();
                }
                // Segments without animation attributes get no span and are drawn unchanged.
                if (attributes == null) {
                    continue;
                }
                final TextShapeStringBuilder.NumberedBulletSpan[] spans = this.text.getSpans(segment._start, segment.Gc, TextShapeStringBuilder.NumberedBulletSpan.class);
                boolean drawMarker;
                // The segment draws the bullet itself only when its range holds a numbered bullet
                // span and its ejp flag is set.
                if (spans != null && spans.length != 0 && segment.ejp) {
                    drawMarker = true;
                }
                else {
                    drawMarker = false;
                }
                final AnimatedTextSpan animatedTextSpan = new AnimatedTextSpan(this.shape, drawMarker, segment._start, segment.Gc);
                // 17 is Spanned.SPAN_INCLUSIVE_EXCLUSIVE.
                this.text.setSpan(animatedTextSpan, segment._start, segment.Gc, 17);
                list.add(animatedTextSpan);
                if (!drawMarker) {
                    continue;
                }
                // The first bullet span in the range is handed the animation span, so the bullet
                // follows the segment's animation.
                spans[0].setDrawer(animatedTextSpan, segment._start, segment.Gc);
            }
            this.layout.draw(canvas);
            final Iterator<AnimatedTextSpan> iterator = list.iterator();
            while (iterator.hasNext()) {
                this.text.removeSpan(iterator.next());
            }
            return;
        }
        // Without a tracker, one span over the whole text applies the shape-wide attributes, if
        // there are any.
        final aq attributes2 = this.shape.aLh().ev(0, this.shape.getText().length());
        AnimatedTextSpan animatedTextSpan2 = null;
        if (attributes2 != null) {
            final ScaledSpannableBuilder builtText = this.b(textContext);
            animatedTextSpan2 = new AnimatedTextSpan(this.shape, false, 0, builtText.toString().length());
            this.text.setSpan(animatedTextSpan2, 0, this.text.length(), 17);
        }
        this.layout.draw(canvas);
        if (animatedTextSpan2 != null) {
            this.text.removeSpan(animatedTextSpan2);
        }
    }
    
    /**
     * Builds the StaticLayout for the current text and caches it in layout; draw and getTextHeight
     * call it only while layout is null.
     */
    public final Layout a(final RectF rectF, final boolean wrap, final AnimationContext textContext, final Paint paint) {
        // Shared text comes from aLh's built copy; otherwise the text cached by b is reused, or
        // built.
        if (this.shape.isSharedText()) {
            this.text = this.shape.aLh().b(textContext);
        }
        else {
            this.text = this.b(textContext);
        }
        // 129 is ANTI_ALIAS_FLAG | SUBPIXEL_TEXT_FLAG, and -16777216 is opaque black, the color
        // kept when no paint is given.
        this.textPaint = new TextPaint(129);
        this.textPaint.setColor(-16777216);
        if (paint != null) {
            // The caller's paint loses its shader before its settings are copied, so text is drawn
            // in a plain color.
            paint.setShader(null);
            this.textPaint.set(paint);
        }
        int width;
        if (!wrap) {
            // Unwrapped text gets the width of its widest line, rounded up: 120.2 becomes 121.
            width = (int)((Layout.getDesiredWidth(this.text, this.textPaint) + 0.999));
        }
        else {
            width = (int)this.shape.aLt().width();
        }
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        final int horizontalAlignment = this.shape.aJV();
        if (horizontalAlignment == 1) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        }
        else if (horizontalAlignment == 2) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        // StaticLayout rejects a negative width, so it is clamped to zero.
        if (width < 0) {
            width = 0;
        }
        float spacingMultiplier = 1.0f;
        float spacingAdd = 0.0f;
        // positive values are percentages, negative values an absolute extra spacing
        if (this.lineSpacing > 0) {
            // The step is taken off the percentage first: 150 with a step of 20 gives a multiplier
            // of 1.3. The field itself is lowered, and only buildText sets it again.
            if (this.spacingStep != -1) {
                this.lineSpacing -= this.spacingStep;
            }
            spacingMultiplier = this.lineSpacing / 100.0f;
        }
        else if (this.lineSpacing < 0) {
            // With a multiplier of 0, each line is exactly spacingAdd high, the points converted
            // from the negated value.
            spacingAdd = UnitConverter.scaleToPoints(-this.lineSpacing);
            spacingMultiplier = 0.0f;
        }
        try {
            this.layout = new StaticLayout(this.text, this.textPaint, width, alignment, spacingMultiplier, spacingAdd, false);
            this.shape.setLayoutCached(true);
        }
        catch (IndexOutOfBoundsException ex) {
            this.textPaint.setColor(-16777216);
            this.layout = new StaticLayout(this.text.toString(), this.textPaint, width, alignment, spacingMultiplier, spacingAdd, false);
        }
        return this.layout;
    }
    
    public ScaledSpannableBuilder aKL() {
        return this.text;
    }
    
    /**
     * Builds the text on first use and returns the same builder afterwards.
     */
    public final ScaledSpannableBuilder b(final AnimationContext textContext) {
        if (this.text == null) {
            this.text = this.buildText(textContext);
            assert this.text != null;
        }
        return this.text;
    }
    
    /**
     * Builds a fresh copy that is not stored here; draw stores what it returns. It reads request,
     * so draw must have set it first.
     */
    public ScaledSpannableBuilder getTextForDisplay(final AnimationContext textContext) {
        final ScaledSpannableBuilder buildText = this.buildText(textContext);
        if (buildText == null) {
            return null;
        }
        // an empty paragraph that still carries a leading margin gets its bullet text
        if (buildText.getSpans(0, 0, LeadingMarginSpan.class).length != 0 && buildText.length() == 0) {
            final int bulletType = this.shape.getTextRun().aKS();
            // The bullet's hint text is appended only outside default mode, when not exporting,
            // and when the bullet type is neither 4 nor 2.
            if (!ShapeRenderer.isDefaultMode() && this.request.exportCanvas == null && bulletType != 4 && bulletType != 2) {
                final CharSequence bulletText = textContext.getHintText(bulletType);
                if (bulletText != null) {
                    buildText.append(bulletText);
                }
            }
        }
        return buildText;
    }
    
    /**
     * Builds the spanned text for the slide view; font names come from the request while drawing,
     * and the builder's level becomes lineSpacing even when the result is null.
     */
    public ScaledSpannableBuilder buildText(final AnimationContext textContext) {
        final TextShapeStringBuilder textShapeStringBuilder = new TextShapeStringBuilder(this.shape, TextShapeStringBuilder.ViewType.SLIDE, this.slideNumber, this.angle, textContext);
        ScaledSpannableBuilder buildWithFontNames;
        if (this.request != null) {
            buildWithFontNames = textShapeStringBuilder.buildWithFontNames(this.request.typefaceNames);
        }
        else {
            buildWithFontNames = textShapeStringBuilder.buildWithFontNames(null);
        }
        if (buildWithFontNames != null) {
            buildWithFontNames.setCanvasScale(this.canvasScale);
        }
        this.lineSpacing = textShapeStringBuilder.getLevel();
        return buildWithFontNames;
    }
    
    /**
     * Height in pixels of the laid-out text inside the shape's insets; 0 until the text has been
     * built, and a missing layout is built here without a paint.
     */
    public int getTextHeight(final AnimationContext textContext) {
        int height = 0;
        if (this.text != null) {
            final RectF bounds = this.shape.TK();
            bounds.left += this.shape.getInsetLeft();
            bounds.right -= this.shape.getInsetRight();
            bounds.top += this.shape.getInsetTop();
            bounds.bottom -= this.shape.getInsetBottom();
            final boolean wrap = this.shape.aLm() != 2;
            if (this.layout == null) {
                this.a(bounds, wrap, textContext, null);
            }
            height = this.layout.getHeight();
        }
        return height;
    }
    
    /**
     * Draws the shape's text with the request's canvas and paint. Text and layout from an earlier
     * call are reused; a shape that shares text takes both from aLh each time.
     */
    public void draw(final ShapeRenderer request) {
        this.request = request;
        if (this.shape.isSharedText()) {
            this.text = this.shape.aLh().b(request.getHost());
        }
        if (this.text == null) {
            // With no displayable text, the shape is still marked as cached and nothing is drawn.
            if ((this.text = this.getTextForDisplay(request.getHost())) == null) {
                this.shape.setLayoutCached(true);
                return;
            }
        }
        final RectF bounds = this.shape.TK();
        final Canvas canvas = request.canvas;
        int color = 0;
        Paint.Style style = null;
        request.paint.setStyle(Paint.Style.FILL);
        if (ap.debug) {
            System.out.println(this.shape.getText());
            color = request.paint.getColor();
            style = request.paint.getStyle();
            request.paint.setStyle(Paint.Style.STROKE);
            request.paint.setColor(-256);
            canvas.drawRect(bounds, request.paint);
        }
        // The text area is the shape's bounds shrunk by its four insets.
        bounds.left += this.shape.getInsetLeft();
        bounds.right -= this.shape.getInsetRight();
        bounds.top += this.shape.getInsetTop();
        bounds.bottom -= this.shape.getInsetBottom();
        if (ap.debug) {
            request.paint.setColor(-128);
            canvas.drawRect(bounds, request.paint);
            request.paint.setColor(color);
            request.paint.setStyle(style);
        }
        final boolean wrap = this.shape.aLm() != 2;
        if (this.shape.isSharedText()) {
            this.layout = this.shape.aLh().a(request.getHost());
        }
        if (this.layout == null) {
            this.a(bounds, wrap, request.getHost(), request.paint);
        }
        canvas.getClipBounds();
        final PointF alignmentOrigin = a(bounds, this.layout, this.shape);
        final int rotation = this.shape.getRotation();
        // The canvas is rotated about the centre of the text area and then moved to the layout's
        // origin; both are undone in reverse order, even when drawSpans throws, since that
        // exception is caught and logged.
        if (rotation != 0) {
            canvas.rotate((float)rotation, bounds.left + bounds.width() / 2.0f, bounds.top + bounds.height() / 2.0f);
        }
        canvas.translate(alignmentOrigin.x, alignmentOrigin.y);
        try {
            this.drawSpans(canvas, request.getHost());
        }
        catch (RuntimeException ex) {
            Log.e(ap.TAG, Log.getStackTraceString(ex));
        }
        canvas.translate(-alignmentOrigin.x, -alignmentOrigin.y);
        if (rotation != 0) {
            canvas.rotate((float)(-rotation), bounds.left + bounds.width() / 2.0f, bounds.top + bounds.height() / 2.0f);
        }
    }
    
    /**
     * True for no text, empty text, or a single newline only.
     */
    public boolean isEmpty() {
        return this.text == null || this.text.length() == 0 || (this.text.length() == 1 && this.text.charAt(0) == '\n');
    }
}
