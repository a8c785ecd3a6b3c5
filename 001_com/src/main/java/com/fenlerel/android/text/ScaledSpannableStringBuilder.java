/*
 * Text measurement here is corrected for a canvas scale: measureText and getTextWidths widen the
 * Paint's text scale by canvasScale, measure, restore the Paint, and divide the results back down.
 * The builder also keeps two side lists, one of bullet spans and one of animation spans, so that
 * the animation spans can be removed later while other spans stay.
 */
package com.fenlerel.android.text;

import android.graphics.Paint;
import android.text.SpannableStringBuilder;

import com.fenlerel.office.powerpoint.TextShapeStringBuilder;

import java.util.ArrayList;

public class ScaledSpannableStringBuilder extends SpannableStringBuilder {
    /**
     * Holds each span set through setAnimationSpan so that removeAnimationSpans detaches just
     * those; a span set twice is listed twice.
     */
    ArrayList<Object> animationSpans = new ArrayList();
    /**
     * Both measuring methods divide by this, so it must not be zero; 1.0 leaves measurements as
     * the Paint gives them.
     */
    float canvasScale = 1.0f;
    ArrayList<TextShapeStringBuilder.PptBulletSpan> bullets = new ArrayList();
    char[] scratchChars = new char[128];

    public ScaledSpannableStringBuilder(String text) {
        super(text);
    }

    public void setCanvasScale(float scale) {
        this.canvasScale = scale;
    }

    @Override
    public float measureText(int start, int end, Paint p) {
        float oldscale = p.getTextScaleX();
        p.setTextScaleX(this.canvasScale * oldscale);
        char[] buffer = obtainCharBuffer(end - start);
        getChars(start, end, buffer, 0);
        float ret = p.measureText(buffer, 0, end - start);
        // The next call reads getTextScaleX as its base, so without this restore a scale of 2
        // would compound to 4.
        p.setTextScaleX(oldscale);
        // With canvasScale 2 and a scaled width of 100, this returns 50.
        return ret / this.canvasScale;
    }

    @Override
    public int getTextWidths(int start, int end, float[] widths, Paint p) {
        float scale = this.canvasScale;
        float oldscale = p.getTextScaleX();
        p.setTextScaleX(this.canvasScale * oldscale);
        char[] buffer = obtainCharBuffer(end - start);
        getChars(start, end, buffer, 0);
        int ret = p.getTextWidths(buffer, 0, end - start, widths);
        p.setTextScaleX(oldscale);
        // The Paint wrote only the first ret entries, so only those are divided back.
        for (int i = 0; i < ret; i++) {
            widths[i] = widths[i] / scale;
        }
        return ret;
    }

    private final char[] obtainCharBuffer(int rlen) {
        // A range longer than 128 chars gets an array for this call only, because scratchChars is
        // not replaced.
        return this.scratchChars.length >= rlen ? this.scratchChars : new char[rlen];
    }

    public void appendBullet(TextShapeStringBuilder.PptBulletSpan s) {
        this.bullets.add(s);
    }

    public ArrayList<TextShapeStringBuilder.PptBulletSpan> getBullets() {
        return this.bullets;
    }

    public void setAnimationSpan(Object span, int start, int end, int flag) {
        this.animationSpans.add(span);
        super.setSpan(span, start, end, flag);
    }

    public void removeAnimationSpans() {
        for (int i = 0; i < this.animationSpans.size(); i++) {
            super.removeSpan(this.animationSpans.get(i));
        }
        this.animationSpans.clear();
    }
}
