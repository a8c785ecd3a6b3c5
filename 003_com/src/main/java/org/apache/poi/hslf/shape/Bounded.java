/*
 * Declares primary and secondary bounds plus an anchor-coordinate lookup for implementers.
 */
package org.apache.poi.hslf.shape;

import android.graphics.RectF;

public interface Bounded {
    int getAnchorCoordinate(int eAnchor, int eCoord);

    RectF getBounds();

    RectF getSecondaryBounds();
}
