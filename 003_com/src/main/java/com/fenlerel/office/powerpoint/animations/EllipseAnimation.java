/*
 * Grows a centred ellipse with the slide's aspect ratio until it covers the corners:
 * computeEllipse finds that vertical radius once, then drawStep enlarges the oval by each step up
 * to it.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class EllipseAnimation extends ClearMaskAnimation
{
	private int progress;
	private double aspectRatio;
	private PointF ellipseRadii;
	private double maxRadius;

	public EllipseAnimation(SlideAnimationImageView from, SlideAnimationImageView to, Rect destRect, RectF destBounds, long duration)
	{
		super(from, to, destRect, destBounds, duration);
		computeEllipse();
	}

	private void computeEllipse()
	{
		double a = rect.height() / 2.0;
		double b = rect.width() / 2.0;

		ellipseRadii = new PointF((float)(a*a), (float)(b*b));
		aspectRatio = b / a; //a = h, b = w

		// Bisects between a and 2a for the smallest vertical radius whose ellipse holds the
		// corner. 2a always qualifies, and the result tends to a times sqrt 2, so height 600 gives
		// about 424.
		double low = a;
		double high = a*2.0;
		double d = high-low;
		while (d > .001)
		{
			double t = (low + high) / 2.0;
			if (isInsideEllipse(t, aspectRatio*t))
			{
				high = t;
				maxRadius = t;
			}
			else
			{
				low = t;
			}

			d = high-low;
		}
	}

	private boolean isInsideEllipse(double x, double y)
	{
		// Tests whether the corner, a above and b beside the centre, lies within vertical radius x
		// and horizontal radius y.
		return (ellipseRadii.x/(x*x) + ellipseRadii.y/(y*y) <= 1.0);
	}

	@Override
	protected int getDuration()
	{
		return (int)maxRadius;
	}

	@Override
	protected boolean drawStep(Canvas canvas, int step)
	{
		progress += step;
		if (progress <= maxRadius)
		{
			drawEllipse(canvas, progress, (int)(progress*aspectRatio));
			return true;
		}
		else
			return false;
	}

	void drawEllipse(Canvas canvas, int ver, int hor)
	{
		int w = rect.width() / 2;
		int h = rect.height() / 2;
		RectF ellRect = new RectF(w-hor, h-ver, w+hor, h+ver);
		canvas.drawOval(ellRect, paint);
	}
}
