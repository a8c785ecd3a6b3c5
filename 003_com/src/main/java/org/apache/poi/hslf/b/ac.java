package org.apache.poi.hslf.b;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws the bullet of an animated part of a text the way the part itself is drawn.
 */
public interface ac {

    /**
     * The bounds of the characters start to end when drawn at x between top and bottom.
     */
    RectF a(CharSequence text, int start, int end, float x, int top, int bottom, Paint paint);

    /**
     * Applies the part's animation to the canvas; false when the part is not to be drawn.
     */
    boolean a(Canvas canvas, int start, int end, Paint paint, RectF bounds);
}
