/*
 * Receiver of a thumbnail bitmap with a maximum size it can accept.
 */
package com.fenlerel.office.recentFiles;

import android.graphics.Bitmap;

public abstract interface ThumbnailTarget
{
  public abstract int getMaxSize();

  public abstract void setThumbnail(Bitmap bitmap);
}
