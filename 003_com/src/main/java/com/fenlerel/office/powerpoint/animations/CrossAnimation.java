/*
 * Grows a cross drawn with the inherited paint, with both bars widening from the centre of rect.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class CrossAnimation extends ClearMaskAnimation
{
	private int step;
	private double aspectRatio;
	private int _height;
	
	public CrossAnimation(SlideAnimationImageView from, SlideAnimationImageView to, Rect destRect, RectF destBounds, long duration)
	{
		super(from, to, destRect, destBounds, duration);
	    _height = rect.height()/2;
		aspectRatio = (double)rect.width() / (double)rect.height();
	}

	@Override
	protected int getDuration()
	{
		return _height;
	}

	@Override
	protected boolean drawStep(Canvas canvas, int step)
	{
		// Steps add up. For example, on 800x600 _height is 300 and aspectRatio about 1.33, so a
		// total of 150 gives a vertical bar over x 200..600 and a horizontal bar over y 150..450.
		this.step += step;
		if (this.step < _height)
		{	
			drawCross(canvas, (int)(this.step*aspectRatio), this.step);
			return true;
		}
		else
			return false;
	}

	private void drawCross(Canvas canvas, int hor, int ver)
	{
		int w = rect.width()/2;
		int h = _height;
		
		RectF _v = new RectF(w-hor, 0, w+hor, rect.height());
		RectF _h = new RectF(0, h-ver, rect.width(), h+ver);
		
		canvas.drawRect(_v, paint);
		canvas.drawRect(_h, paint);
	}
}
