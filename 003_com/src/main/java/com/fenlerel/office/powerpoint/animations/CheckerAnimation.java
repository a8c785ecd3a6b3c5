/*
 * Reveals the incoming slide through checker cells that widen each tick: isFinished grows the cell
 * in tmpRect until it spans stepCount, and drawFrame tiles that cell across bounds as a clip for
 * currentBitmap.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class CheckerAnimation extends TimedFrameAnimation
{
	protected int stripeSize;
	private Rect stripeRect = new Rect();
	
	public CheckerAnimation(SlideAnimationImageView from, SlideAnimationImageView to, Rect destRect, RectF destBounds, int type, long duration)
	{
		super(from, to, destRect, destBounds, type, duration);
	}

	@Override
	boolean isHorizontal()
	{
		return (duration2 == 0);
	}

	@Override
	void prepare()
	{
		// For example, stepCount 20 gives stripeSize 10, so two 10 px rows fit in one 20 px
		// period.
		stripeSize = Math.round(stepCount/2.0f);
		if (isHorizontal())
			tmpRect.set(-stripeSize, 0, -stripeSize, stripeSize);
		else
			tmpRect.set(0, -stripeSize, stripeSize, -stripeSize);
		}

	@Override
	boolean isFinished(int step)
	{
		if (isHorizontal())
		{
			tmpRect.right += step;
			if (tmpRect.width() >= stepCount)
				return true;
		}
		else
		{
			tmpRect.bottom += step;
			if (tmpRect.height() >= stepCount)
				return true;
		}

		return false;
	}

	@Override
	public void drawFrame(Canvas canvas)
	{
		canvas.save();

		int startOffset = 0;
		int pairCount = Math.round(stepCount/2.0f);

		// REPLACE with an empty rect clears the clip, so only the cells unioned below get painted.
		stripeRect.set(0, 0, 0, 0);
		canvas.clipRect(stripeRect, Region.Op.REPLACE);
		stripeRect.set(tmpRect);
		
		for (int n = 0; stripeRect.top <= bounds.bottom; n++)
		{
			// Even rows shift by half a period, so the cells alternate from row to row like a
			// checkerboard.
			int checkOffset = (n % 2 == 0) ? pairCount : 0;
			
			stripeRect.offsetTo((tmpRect.left + startOffset) + checkOffset, stripeRect.top);
			while (stripeRect.left < bounds.right)
			{
				canvas.clipRect(stripeRect, Region.Op.UNION);
				stripeRect.offset(stepCount, 0);
			}

			stripeRect.offset(0, stripeSize);
		}
		
		canvas.drawBitmap(currentBitmap, null, bounds, null);
		canvas.restore();
	}
}
