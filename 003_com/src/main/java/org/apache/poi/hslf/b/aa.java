package org.apache.poi.hslf.b;

import android.graphics.RectF;

/**
 * What a preset geometry needs from its shape: the bounds it is drawn in and the shape's adjust
 * values.
 */
public interface aa {

    /**
     * The absolute bounds.
     */
    RectF TK();

    /**
     * The bounds in the shape's own space.
     */
    RectF TL();

    /**
     * Adjust value index, or defaultValue when the shape has none.
     */
    int bd(int index, int defaultValue);
}
