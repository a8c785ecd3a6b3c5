/*
 * ListAdapter that also returns thumbnail bitmaps by index and moves slides.
 */
package com.fenlerel.office.powerpoint;

import android.graphics.Bitmap;
import android.widget.ListAdapter;

public interface SlideListAdapter extends ListAdapter
{
    Bitmap getThumbnail(int index);

    void moveSlide(int oldPosition, int newPosition);
}
