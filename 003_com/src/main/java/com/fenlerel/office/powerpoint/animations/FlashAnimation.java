/*
 * Switches to the incoming slide either at once or after holding fromView black for the duration.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.Timer;
import java.util.TimerTask;

public class FlashAnimation extends ViewAnimation
{
	private boolean blackFlash;
	
	public FlashAnimation(SlideAnimationImageView from, SlideAnimationImageView to, Rect destBounds, boolean blackFlash, long duration)
	{
		super(from, to, destBounds, duration);

		this.blackFlash = blackFlash;
	}

	@Override
	public void start(Bitmap fromBitmap, Bitmap toBitmap)
	{
		super.start(fromBitmap, toBitmap);
		
		if (blackFlash)
		{
			fromView.setImageBitmap(null);
			fromView.setBackgroundColor(Color.BLACK);
			// java.util.Timer fires on its own thread, so the view update is posted back to the
			// view. Cancelling the timer after its single run ends that thread.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
				public void run()
				{
					fromView.post(new Runnable()
					{
						public void run()
						{
							fromView.setBackgroundColor(Color.TRANSPARENT);
							fromView.setImageBitmap(currentBitmap);
							finish();
						}
					});
					timer.cancel();
				}
			}, duration);
		}
		else
		{
			fromView.setImageBitmap(currentBitmap);
			finish();
		}
	}

	@Override
	public void cancel()
	{
		//nothing
	}
	
	/**
	 * Returns true unconditionally, even while the black hold is pending.
	 */
	@Override
	public boolean hasEnded()
	{
		return true;
	}
}
