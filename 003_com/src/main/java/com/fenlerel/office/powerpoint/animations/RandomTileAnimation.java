/*
 * Reveals the slide in 10 px square tiles taken in shuffled order: initAnimation numbers the whole
 * tiles of clipRect and shuffles them, and nextClipRect turns each number back into a rectangle
 * until the list runs out.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Rect;
import android.graphics.RectF;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class RandomTileAnimation extends SlideClipAnimation
{
	private RectF tileRect = new RectF();
	private ArrayList<Integer> tileOrder;
	private int tileIndex;
	private Random random;
	
	RandomTileAnimation(SlideAnimationImageView from, SlideAnimationImageView to, Rect destRect, RectF destBounds, long duration)
	{
		super(from, to, destRect, destBounds, duration);
		
		clipRectF = new RectF();
		
		random = new Random();
	}

	@Override
	protected RectF nextClipRect()
	{
		RectF tileRect = null;
		
		int tw = clipRect.width() / 10;

		if (tileIndex < tileOrder.size())
		{
			// Tiles are numbered row by row. With tw 80, tile 163 is row 2, column 3, which gives
			// the rect (30,20)-(40,30).
			int n = tileOrder.get(tileIndex++);
			int y = n / tw;
			int x = (n % tw) * 10;
			y *= 10;
			
			this.tileRect.set(x, y, x+10, y+10);
			tileRect = this.tileRect;
		}

		return tileRect;
	}

	@Override
	public void cancel()
	{
		// Clearing the list makes getTileCount return 0 and nextClipRect return null.
		tileOrder.clear();
	}

	@Override
	int getTileCount()
	{
		return tileOrder.size();
	}

	@Override
	protected void initAnimation()
	{
		int w = clipRect.width();
		int h = clipRect.height();
		int tw = w / 10;
		int th = h / 10;
		int m = tw*th;

		tileOrder = new ArrayList<Integer>();
		for (int n = 0; n < m; n++)
			tileOrder.add(n);

		Collections.shuffle(tileOrder, random);

		tileIndex = 0;
	}
}
