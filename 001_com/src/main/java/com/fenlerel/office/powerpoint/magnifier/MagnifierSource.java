/*
 * Supplies the slide count, a thumbnail per slide and the scale factor the magnifier reads.
 */
package com.fenlerel.office.powerpoint.magnifier;

import android.graphics.Bitmap;

public interface MagnifierSource {
    int getCount();
    Bitmap getThumbnail(int index);
    float getScale();
}
