package com.fenlerel.office.powerpoint.animations;

import android.graphics.Rect;
import android.graphics.RectF;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Reveals the next slide in bars one pixel thick, in random order: full-width bars when direction
 * is 0 (horizontal), full-height bars otherwise (vertical).
 */
public class RandomBarsTransition extends SlideClipAnimation
{
	private RectF barRect = new RectF();
	private ArrayList<Integer> barOrder;
	private int barIndex;
	private Random random;
	private boolean horizontal;

	RandomBarsTransition(SlideAnimationImageView from, SlideAnimationImageView to, Rect destRect, RectF destBounds, int direction, long duration)
	{
		super(from, to, destRect, destBounds, duration);

		horizontal = (direction == 0);

		random = new Random();
	}

	@Override
	protected RectF nextClipRect()
	{
		RectF barRect = null;

		if (barIndex < barOrder.size())
		{
			int n = barOrder.get(barIndex++);

			if (horizontal)
				this.barRect.set(0, n, clipRect.width(), n + 1);
			else
				this.barRect.set(n, 0, n + 1, clipRect.height());
			barRect = this.barRect;
		}

		return barRect;
	}

	@Override
	public void cancel()
	{
		// An empty order makes getTileCount return 0, so the next tick finishes.
		barOrder.clear();
	}

	@Override
	int getTileCount()
	{
		return barOrder.size();
	}

	@Override
	protected void initAnimation()
	{
		// One bar per pixel row (or column) of the slide.
		int m = horizontal ? clipRect.height() : clipRect.width();

		barOrder = new ArrayList<Integer>();
		for (int n = 0; n < m; n++)
			barOrder.add(n);

		// The reveal order is fixed once per start.
		Collections.shuffle(barOrder, random);

		barIndex = 0;
	}
}
