/*
 * Contract for a slide transition: start it with both bitmaps, cancel or poll it, and be told when
 * it completes.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;

public interface SlideAnimationEffect extends SlideAnimationImageView.Drawer
{
	public interface EndListener
	{
		public void onAnimationFinished();
	}

	public void start(Bitmap fromBitmap, Bitmap toBitmap);
	public void cancel();
	public boolean hasEnded();
	void setEndListener(EndListener listener);
}
