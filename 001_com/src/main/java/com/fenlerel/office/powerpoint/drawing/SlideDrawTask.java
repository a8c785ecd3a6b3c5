/*
 * Renders one slide into an RGB_565 bitmap as a Runnable that compares by priority. enqueue passes
 * the task to the enqueue method of whatever _slideShow.bwF() returns. run calls draw and reports
 * onFinished, onCanceled or onError to the LoaderListener. draw locks _slideShow, sizes a bitmap
 * from bwq() times the scale, fills it white and draws the slide through a ShapeRenderer, halving
 * the scale on OutOfMemoryError. The result replaces the bitmap field that getBitmap returns.
 */
package com.fenlerel.office.powerpoint.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.documentLoader.LoaderListener;
import com.fenlerel.office.documentLoader.LoadingCanceledException;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.office.powerpoint.SlideSource;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.ag;

public class SlideDrawTask implements Comparable, Runnable
{
	SlideSource slides;
	int slideIndex;
	j _slideShow;
	protected LoaderListener callback;
	public void enqueue()
	{
		if (cancelled)
			return;

		j slideshow = _slideShow;
		if (slideshow.bwF() != null)
			slideshow.bwF().enqueue(this);
	}
	
	public SlideDrawTask(
			SlideResourceProvider host, 
			j slideShow, 
			SlideSource slides, 
			int slideIndex, 
			float scale, 
			LoaderListener callback,
			Bitmap bitmap)
	{
		this(host, slideShow, slides, slideIndex, scale, callback, bitmap, 5, ShapeRenderer.MODE_ALTERNATE);
	}
	
	public SlideDrawTask(
			SlideResourceProvider host, 
			j slideShow, 
			SlideSource slides, 
			int slideIndex, 
			float scale, 
			LoaderListener callback,
			Bitmap bitmap,
			int priority,
			int renderId)
	{
		this.callback = callback;
		this._slideShow = slideShow; 
		this.slides = slides; 
		this.slideIndex = slideIndex; 
		this._scale = scale;
		this.priority = priority;
		this.bitmap = bitmap;
		this.host = host;
		this.renderState = new ShapeRenderer(host);
		this.renderId = renderId;
	}
	
	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public float getScale()
	{
		return _scale;
	}

	public int getSlideIdx()
	{
		return slideIndex;
	}

	int priority;
	
	public void setQueueOrder(int order)
	{
		queueOrder = order;
	}
	
	int queueOrder;
	/**
	 * Sorts higher priority first and, at equal priority, lower queueOrder first, so equal tasks
	 * run in enqueue order; for priorities 7 and 5 this returns 5 - 7 = -2, putting the priority-7
	 * task ahead.
	 */
	public int compareByPriority(SlideDrawTask that)
	{
		if (this.priority == that.priority)
			return this.queueOrder - that.queueOrder;

		return that.priority - this.priority;
	}
	
	@SuppressWarnings("unchecked")
	public int compareTo(Object obj)
	{
		return compareByPriority((SlideDrawTask)obj);
	}
	
	Bitmap bitmap;
	SlideResourceProvider host;
	ShapeRenderer renderState;
	float _scale;
	private int renderId;
	
	public void draw()
	{
		synchronized (_slideShow)
		{
			System.gc();
			Canvas canvas = null;
			Bitmap bmp = null;
			try
			{
				Point sz = _slideShow.bwq();
				do
				{
					int width = (int)(sz.x * _scale);
					int height = (int)(sz.y * _scale);
					
					if(bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height)
					{
						bmp = bitmap;
					}
					else
					{
						// Bitmap.createBitmap rejects a zero width or height, which a very small
						// scale can produce.
						if (width == 0)
							width = 1;
						if (height == 0)
							height = 1;
							try
							{							
								bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
							}
							catch (OutOfMemoryError err)
							{
								// Halving shrinks the next attempt; starting at 1.0 the scale
								// reaches 0.0039 after eight halvings, which ends the loop, so at
								// most nine allocations are tried. The reduced _scale stays in
								// effect and getScale reports it.
								_scale /= 2;
							}
					}
				}
				while(bmp == null && _scale > 0.005);
				if (bmp == null)
				{
					throw new OutOfMemoryError();
				}
				

				canvas = new Canvas(bmp);
			
			    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
			    paint.setColor(Color.WHITE);
			    // Filled in pixel units before canvas.scale is applied, so it covers the whole
			    // bitmap.
			    canvas.drawRect(0, 0, sz.x * _scale, sz.y * _scale, paint);
					
				canvas.scale(_scale, _scale);
				
				renderState.canvas = canvas;
				renderState.paint = paint;
				renderState.scale = _scale;
				renderState.setSlideNumber(slideIndex + 1);
				ShapeRenderer.currentMode.set(renderId);
				// An index past the slide count returns without touching the bitmap field, and run
				// still reports onFinished.
				if (slides.getSlideCount() <= slideIndex)
					return;
				ag slide = slides.getSlide(slideIndex);
				
				OutOfMemoryError err = null;
				float scale = _scale;
				
				do
				{
					try
					{
						slide.a(renderState);
						err = null;
						break;
					}
					catch(OutOfMemoryError e)
					{
						err = e;
						// Only this local scale, used by the fresh renderer, is halved; the bitmap
						// size and the canvas transform stay as set above.
						scale /= 2;
					}
					
					// remove the leak!
					if (renderState.bitmap != null)
					{
						renderState.bitmap.recycle();
						renderState.bitmap = null;
					}
					renderState = new ShapeRenderer(host);
					
					renderState.canvas = canvas;
					renderState.paint = paint;
					renderState.scale = scale;
					renderState.setSlideNumber(slideIndex + 1);
				}
				while (err != null && scale > 0.005);
					
				if (err != null)
				{
					throw err;
				}
				// Checked once drawing is done; the exception then reaches the catch below, which
				// recycles the new bitmap instead of storing it.
				checkCancelled();
				bitmap = bmp;
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				// Recycling skips the supplied bitmap, so the caller's bitmap is never
				// recycled.
				if (null != bmp && bmp != bitmap)
				{
					bmp.recycle();
				}
				throw e;
			}
		}
	}

	/**
	 * Written by cancel from another thread and read by the drawing thread, hence volatile.
	 */
	protected volatile boolean cancelled = false;

	public final void run() 
	{
		try
		{
			// Clearing the flag here means only a cancel arriving while draw runs takes effect.
			cancelled = false;
			draw();
			callback.onFinished();
		}
		catch(LoadingCanceledException e)
		{
			callback.onCanceled();
		}
		catch(Throwable e)
		{
			// A failure raised after cancel is reported as a cancellation, not an error.
			if (!cancelled)
				callback.onError(e);
			else
				callback.onCanceled();
		}
	}

	public void cancel()
	{
		cancelled = true;
	}
	
	public void checkCancelled()
	{
		if (cancelled)
			throw new LoadingCanceledException();
	}

	boolean keepBitmap = false;
	public void setKeepBitmap(boolean keepBitmap)
	{
		this.keepBitmap  = keepBitmap;
	}

	public boolean isKeepBitmap()
	{
		return keepBitmap;
	}
}
