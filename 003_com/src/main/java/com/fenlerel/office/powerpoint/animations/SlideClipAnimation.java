/*
 * Reveals currentBitmap tile by tile into an offscreen bitmap that draw copies to the view. start
 * sets clipRect, lets the subclass build its tiles, allocates the bitmap, then reschedules a tick
 * every 33 ms on fromView.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

abstract public class SlideClipAnimation extends BitmapAnimation
{
	protected Canvas clipCanvas;
	protected Bitmap clipBitmap;
	protected Rect clipRect;
	protected RectF clipRectF = new RectF();
	
	public SlideClipAnimation(SlideAnimationImageView from, SlideAnimationImageView to, Rect destRect, RectF destBounds, long duration)
	{
		super(from, to, destRect, destBounds, duration);
	}

	abstract int getTileCount();
	
	abstract void initAnimation();

	abstract RectF nextClipRect();

	@Override
	public void start(Bitmap fromBitmap, Bitmap toBitmap)
	{
		super.start(fromBitmap, toBitmap);

		clipRect = getLocalBounds();
		// initAnimation runs after clipRect is set because subclasses size their tiles from it.
		initAnimation();

		clipBitmap = createBitmap(clipRect.width(), clipRect.height());
		clipRectF.set(0, 0, (float)clipRect.width(), (float)clipRect.height());
		
		clipCanvas = new Canvas(clipBitmap);
		
		startTimer();
		
		final int animRate = 33; //msec
		fromView.postDelayed(new Runnable()
		{
			public void run()
			{
				if (hasEnded())
					return;
				long timePassed = elapsedSinceLast();
				
				// Elapsed time is turned into a tile count for this tick, and a count of zero ends
				// the effect.
				int clipCount = computeFrameSize(timePassed, getTileCount());
				
				if (clipCount == 0)
					finish();
				else
				{
					// When no time has elapsed nothing is drawn and the tick is only rescheduled.
					if (timePassed != 0) {
						Path clipPath = new Path();
						for (int n = 0; n < clipCount; ++n)
						{
							RectF clipRect = nextClipRect();
							if (clipRect == null)
							{
								finish();
								return;
							}

							// The rectangles of this tick are unioned into one clip path, so each
							// tick paints only its own tiles.
							clipPath.addRect(clipRect, Path.Direction.CW);
						}

						clipCanvas.save();
						clipCanvas.clipPath(clipPath);
						// Tiles from earlier ticks remain on clipBitmap, so the reveal builds up
						// over time. restore drops the clip before the next tick.
						clipCanvas.drawBitmap(currentBitmap, null, clipRectF, null);
						clipCanvas.restore();
						fromView.postDelayed(this, animRate);
						fromView.invalidate();
					} else 
						fromView.postDelayed(this, animRate);
				}
			}
		}, animRate);
	}

	@Override
	public void draw(Canvas canvas)
	{
		canvas.drawBitmap(clipBitmap, null, clipRect, null);
	}
}
