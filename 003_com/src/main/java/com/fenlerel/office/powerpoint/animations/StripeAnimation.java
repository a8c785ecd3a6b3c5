/*
 * Reveals the slide in 15 bands that enter from opposite sides: even bands bring the image in from
 * the start edge via tmpRect, and odd bands from the far edge via leftStripeRect. isFinished
 * advances both by each step and clamps them to the full span at the end.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class StripeAnimation extends TimedFrameAnimation
{
	private Rect leftStripeRect = new Rect();
	private RectF stripeDrawRect = new RectF();
	
	public StripeAnimation(SlideAnimationImageView from, SlideAnimationImageView to, Rect destRect, RectF destBounds, int type, long duration)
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
		if (isHorizontal())
		{
			// Each band is one fifteenth of the height. Both rects start with zero width, one at
			// the left edge and one at the right.
			tmpRect.set(0, 0, 0, getLocalBounds().height()/15);
			leftStripeRect.set(getLocalBounds().width(), 0, getLocalBounds().width(), getLocalBounds().height()/15);
		}
		else
		{
			tmpRect.set(0, 0, getLocalBounds().width()/15, 0);
			leftStripeRect.set(0, getLocalBounds().height(), getLocalBounds().width()/15, getLocalBounds().height());
		}
	}
	
	@Override
	protected int getStepCount()
	{
		return isHorizontal() ? getLocalBounds().width() : getLocalBounds().height();
	}

	@Override
	boolean isFinished(int step)
	{
		if (isHorizontal())
		{
			tmpRect.right += step;
			leftStripeRect.left -= step;
			if (tmpRect.width() >= getLocalBounds().width())
			{
				tmpRect.right = getLocalBounds().width();
				leftStripeRect.left = 0;
				return true;
			}
		}
		else
		{
			tmpRect.bottom += step;
			leftStripeRect.top -= step;
			if (tmpRect.height() >= getLocalBounds().height())
			{
				tmpRect.bottom = getLocalBounds().height();
				leftStripeRect.top = 0;
				return true;
			}
		}
		
		return false;
	}
	
	private void drawStrips(Canvas canvas, Rect rect, int steps)
	{
		// steps 0 covers bands 0, 2, ..., 14 and steps 1 covers bands 1, 3, ..., 13, so the two
		// groups interleave.
		for (int n = steps; n < 15; n+=2)
		{
			if (isHorizontal())
				rect.offsetTo(rect.left, getLocalBounds().height()/15*n);
			else
				rect.offsetTo(getLocalBounds().width()/15*n, rect.top);
			canvas.clipRect(rect, Region.Op.UNION);
		}
		// The rect goes back to band 0 so the next frame's offsets start from the same place.
		if (isHorizontal())
			rect.offsetTo(rect.left, 0);
		else
			rect.offsetTo(0, rect.top);
	}
	
	@Override
	public void drawFrame(Canvas canvas)
	{
		canvas.save();
		
		//first stripe group
		canvas.clipRect(0, 0, 0, 0);
		drawStrips(canvas, tmpRect, 0); //steps in unions to get the effect of the equality sign

		stripeDrawRect.set(bounds);
		// The far edge of the bitmap follows the growing band. For example, 800 px wide after 200
		// px of progress, it spans x -600..200 and shows its right quarter.
		if (isHorizontal())
			stripeDrawRect.offsetTo(tmpRect.right - getLocalBounds().width(), 0);
		else
			stripeDrawRect.offsetTo(0, tmpRect.bottom - getLocalBounds().height());

		canvas.drawBitmap(currentBitmap, null, stripeDrawRect, null);

		//second stripe group
		canvas.clipRect(0, 0, 0, 0);
		drawStrips(canvas, leftStripeRect, 1);

		stripeDrawRect.set(bounds);
		if (isHorizontal())
			stripeDrawRect.offsetTo(leftStripeRect.left, 0);
		else
			stripeDrawRect.offsetTo(0, leftStripeRect.top);

		canvas.drawBitmap(currentBitmap, null, stripeDrawRect, null);

		canvas.restore();
	}
}
