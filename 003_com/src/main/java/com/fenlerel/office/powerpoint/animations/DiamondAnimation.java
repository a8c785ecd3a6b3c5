/*
 * Grows a centred diamond drawn with the inherited paint, with its half-diagonals scaled by the
 * rect's aspect ratio so it keeps the slide's shape.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class DiamondAnimation extends ClearMaskAnimation
{
	private int step;
	private double aspectRatio;
	private int _height;
	
	public DiamondAnimation(SlideAnimationImageView from, SlideAnimationImageView to, Rect destRect, RectF destBounds, long duration)
	{
		super(from, to, destRect, destBounds, duration);
        // The full height is the limit because only then do the edges reach the corners: on
        // 800x600 a corner needs 300/s + 300/s <= 1, which gives s = 600.
        _height = rect.height();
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
		this.step += step;
		if (this.step < _height)
		{	
			drawDiamond(canvas, (int)(this.step*aspectRatio), this.step);
			return true;
		}
		else
			return false;
	}

	private void drawDiamond(Canvas canvas, int hor, int ver)
	{
		int w = rect.width()/2;
		int h = rect.height()/2;
		
		Path path = new Path();
		path.moveTo(w, h-ver);
		path.lineTo(w+hor, h);
		path.lineTo(w, h+ver);
		path.lineTo(w-hor, h);
		path.lineTo(w, h-ver);
		path.close();
		
        path.setFillType(Path.FillType.EVEN_ODD);
		canvas.drawPath(path, paint);
	}
}
