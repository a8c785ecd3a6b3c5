/*
 * List adapter that also provides slide thumbnails by index and reorders its items.
 */
package com.fenlerel.office.powerpoint;

import android.graphics.Bitmap;
import android.widget.ListAdapter;

public interface ThumbnailAdapter extends ListAdapter {

    public Bitmap getThumbnail(int slideIndex);

    public void moveItem(int oldIndex, int newIndex);
}
