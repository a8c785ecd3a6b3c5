/*
 * Draws a run of text as a ReplacementSpan whose appearance follows animation attributes held by
 * the owning shape. Each draw call computes bounds for the whole animated range [_start, endIndex)
 * and applies background, foreground and underline spans found in the text. It then asks
 * shape.aLh().ev for the attribute set and turns it into canvas translate, skew, scale, rotate and
 * clip steps, plus an alpha colour filter. Text is drawn only when attributes exist and do not
 * mark the run invisible. The canvas is saved and restored around every draw call.
 */
package org.apache.poi.hslf.shape;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.text.style.UnderlineSpan;

import com.fenlerel.office.powerpoint.timingtree.ClipPath;

import org.apache.poi.hslf.b.ac;
import org.apache.poi.hslf.b.aq;
import org.apache.poi.hslf.b.at;

public class AnimatedTextSpan extends ReplacementSpan implements ac {
    private at shape;

    /**
     * _start and endIndex mark the whole animated range, which can be longer than the piece a
     * single draw call receives.
     */
    private int _start;
    private int endIndex;
    /**
     * When set, bounds start at x 0 instead of at the draw position.
     */
    private boolean zeroOrigin;
    /**
     * The x of the draw call whose piece begins at _start, so that later pieces measure their
     * bounds from the same left edge.
     */
    private float baseX;

    public AnimatedTextSpan(at shape, boolean zeroOrigin, int start, int end) {
        this.shape = shape;
        this.zeroOrigin = zeroOrigin;

        _start = start;
        endIndex = end;
    }

    private void applySpanStyles(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, RectF textBounds, Paint paint) {
        if (text instanceof SpannableStringBuilder) {
            final SpannableStringBuilder spannable = (SpannableStringBuilder) text;

            final Object[] extraSpans = spannable.getSpans(start, end, Object.class);
            boolean hasBackground = true;
            boolean hasForeground = true;
            boolean hasUnderline = true;

            // Spans are walked from last to first, and only the first span of each kind reached is
            // applied. The background rectangle is as wide as the measured text and drawn before
            // the glyphs. Foreground colour and underline stay set on the paint for the drawText
            // that follows.
            for (int a = extraSpans.length - 1; a >= 0; a--) {
                Object span = extraSpans[a];

                if (hasBackground && span instanceof BackgroundColorSpan) {
                    // apply it
                    int backgroundColor = ((BackgroundColorSpan) span).getBackgroundColor();
                    final int oldColor = paint.getColor();

                    paint.setColor(backgroundColor);
                    canvas.drawRect(x, top, x + paint.measureText(text, start, end), bottom, paint);

                    paint.setColor(oldColor);

                    hasBackground = false;
                } else if (hasForeground && span instanceof ForegroundColorSpan) {
                    hasForeground = false;
                    int foregroundColor = ((ForegroundColorSpan) span).getForegroundColor();
                    paint.setColor(foregroundColor);
                } else if (hasUnderline && span instanceof UnderlineSpan) {
                    hasUnderline = false;

                    paint.setUnderlineText(true);
                }
            }
        }
    }

    public RectF a(CharSequence text, int start, int end, float x, int top, int bottom, Paint paint) {
        RectF textBounds;

        if (zeroOrigin) {
            // For example, text measuring 40 at x 10 gives left 10 and right 50, or 0 to 40 when
            // zeroOrigin is set.
            textBounds = new RectF(0, top, 0 + paint.measureText(text, start, end), bottom);
        } else {
            textBounds = new RectF(x, top, x + paint.measureText(text, start, end), bottom);
        }

        return textBounds;
    }

    public boolean a(Canvas canvas, int start, int end, Paint paint, RectF textBounds) {
        boolean cqRes;

        // apply attributes
        aq attrs = shape.aLh().ev(start, end);

        if (null == attrs) {
            cqRes = false;
        } else {
            final Float rotation = (Float) attrs.getAttribute(0);
            final Float scalex = (Float) attrs.getAttribute(1);
            final Float scaley = (Float) attrs.getAttribute(2);
            final Float originXOffset = (Float) attrs.getAttribute(9);
            final Float originYOffset = (Float) attrs.getAttribute(10);
            final Float originX = (Float) attrs.getAttribute(21);
            final Float originY = (Float) attrs.getAttribute(22);
            final Float width = (Float) attrs.getAttribute(11);
            final Float height = (Float) attrs.getAttribute(12);
            final Float alpha = (Float) attrs.getAttribute(13);
            final Boolean visible = (Boolean) attrs.getAttribute(14);
            ClipPath clipPath = (ClipPath) attrs.getAttribute(15);

            if (clipPath == null) { // apply only if there's no 'clipin'
                clipPath = (ClipPath) attrs.getAttribute(16);
            }

            final Float clipX = (Float) attrs.getAttribute(17);
            final Float clipY = (Float) attrs.getAttribute(18);
            final Float clipWidth = (Float) attrs.getAttribute(19);
            final Float clipHeight = (Float) attrs.getAttribute(20);
            final Float skewX = (Float) attrs.getAttribute(23);
            final Float skewY = (Float) attrs.getAttribute(24);

            // The scale pivot is the bounds centre unless clipX or clipY replaces it. Rotation
            // always pivots on the bounds centre.
            float cx = textBounds.centerX();
            float cy = textBounds.centerY();

            if (clipX != null) {
                cx = clipX;
            }

            if (clipY != null) {
                cy = clipY;
            }

            if ((visible != null) && !visible) {
                cqRes = false;
            } else {
                float _scalex = (scalex != null) ? scalex : 1;
                float _scaley = (scaley != null) ? scaley : 1;

                // originX and originY are unboxed here, so each must be present whenever its
                // offset is.
                if (originXOffset != null) {
                    canvas.translate(originXOffset - originX, 0);
                }

                if (originYOffset != null) {
                    canvas.translate(0, originYOffset - originY);
                }

                if (skewX != null) {
                    final Matrix matrix = canvas.getMatrix();
                    matrix.preSkew(skewX, 0, textBounds.left, textBounds.top);
                    canvas.setMatrix(matrix);

                    // After skewing about the top-left corner, the canvas is shifted back by skew
                    // times height; for example, skew 0.2 on 50-tall bounds shifts it left by 10.
                    float dx = -1 * skewX * textBounds.height();
                    canvas.translate(dx, 0);
                }

                if (skewY != null) {
                    final Matrix matrix = canvas.getMatrix();
                    matrix.preSkew(0.0f, skewY, textBounds.left, textBounds.top);
                    canvas.setMatrix(matrix);

                    float dy = -1 * skewY * textBounds.width();
                    canvas.translate(0, dy);
                }

                // width override scalex
                if (width != null) {
                    // Width becomes an extra scale factor, relative to the clip width or, if there
                    // is none, the bounds width. For example, width 60 over a bounds width of 40
                    // adds 0.5, so a scalex of 1 becomes 1.5.
                    if (clipWidth != null) {
                        _scalex += width / clipWidth - 1;
                    } else {
                        _scalex += width / textBounds.width() - 1;
                    }
                }

                // height override scaley
                if (height != null) {
                    if (clipHeight != null) {
                        _scaley += height / clipHeight - 1;
                    } else {
                        _scaley += height / textBounds.height() - 1;
                    }
                }

                canvas.scale(_scalex, _scaley, cx, cy);

                if (rotation != null) {
                    canvas.rotate(rotation, textBounds.centerX(), textBounds.centerY());
                }

                if (alpha != null) {
                    // Only the alpha channel is scaled, through a colour filter set on the shared
                    // paint.
                    ColorMatrix m = new ColorMatrix();
                    m.setScale(1, 1, 1, alpha);
                    paint.setColorFilter(new ColorMatrixColorFilter(m));
                }

                if (clipPath != null) {
                    // The clip comes after the transforms above, so the canvas applies the clip
                    // path in transformed coordinates.
                    canvas.clipPath(clipPath, clipPath.getClipMode());
                }

                cqRes = true;
            }
        }

        return cqRes;
    }

    // CharSequence version
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.save();

        final RectF textBounds;
        // When the animated range is longer than this piece, bounds are measured from baseX;
        // otherwise they start at the current x. For example, with range 0..10 drawn as 0..5 at x
        // 0 and then 5..10 at x 30, both pieces measure from x 0.
        if (endIndex - _start > end - start) {
            if (_start == start) {
                baseX = x;
            }

            textBounds = a(text, _start, endIndex, baseX, top, bottom, paint);
        } else {
            textBounds = a(text, _start, endIndex, x, top, bottom, paint);
        }

        applySpanStyles(canvas, text, start, end, x, top, y, bottom, textBounds, paint);

        boolean cqRes = a(canvas, _start, endIndex, paint, textBounds);

        // This early return still has to restore, to balance the save at the top.
        if (!cqRes) {
            canvas.restore();
            return;
        }

        // The shader is removed while drawing and then put back, so the paint's colour and filter
        // decide the glyph colour.
        Shader s = paint.getShader();
        paint.setShader(null);
        canvas.drawText(text, start, end, x, y, paint);
        paint.setShader(s);

        canvas.restore();
    }


    @Override
    public int getSize(Paint p, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The width is the measured text truncated to an int; fm is left unchanged.
        return (int) p.measureText(text, start, end);
    }
}
