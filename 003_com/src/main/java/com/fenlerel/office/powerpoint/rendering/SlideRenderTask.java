/*
 * Renders one slide into a bitmap at a given scale as a task with a priority. submit hands the
 * task to the slide show's drawer queue. The worker calls run, which calls render and reports
 * loaded, cancelled or error to the listener. render reuses the held bitmap when its size matches
 * the scaled page; otherwise it allocates a new one and halves the scale after each out-of-memory
 * failure. compareTo puts higher priority first and, within one priority, lower sequence first.
 */
package com.fenlerel.office.powerpoint.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.documentLoader.DocumentLoadListener;
import com.fenlerel.office.documentLoader.LoadingCanceledException;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.powerpoint.SlideShowInfo;

import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.c.d;

public class SlideRenderTask implements Comparable, Runnable
{
	protected DocumentLoadListener listener;
	d _slideShow;
	AnimationContext context;
	SlideShowInfo slides;
	ShapeRenderer drawContext;
	float _scale;
	int slideIndex;
	private int colorId;
	int priority;
	int sequence;
	Bitmap bitmap;
	/**
	 * Declared volatile so that a cancel from another thread is seen by checkCancelled during
	 * rendering.
	 */
	protected volatile boolean cancelled = false;
	boolean finished = false;

	public SlideRenderTask(AnimationContext context, d slideShow, SlideShowInfo slides,
		int slideIndex, float scale, DocumentLoadListener listener,	Bitmap bitmap)
	{
		// Uses priority 5 and ShapeRenderer.MODE_ALTERNATE as defaults.
		this(context, slideShow, slides, slideIndex, scale, listener, bitmap, 5, ShapeRenderer.MODE_ALTERNATE);
	}

	public SlideRenderTask(AnimationContext context, d slideShow, SlideShowInfo slides,
		int slideIndex, float scale, DocumentLoadListener listener,	Bitmap bitmap, int priority, int colorId)
	{
		this.listener = listener;
		this._slideShow = slideShow;
		this.slides = slides;
		this.slideIndex = slideIndex;
		this._scale = scale;
		this.priority = priority;
		this.bitmap = bitmap;
		this.context = context;
		drawContext = new ShapeRenderer(context);
		this.colorId = colorId;
	}

	public int getSlideIndex()
	{
		return slideIndex;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public int compare(SlideRenderTask b)
	{
		// Example: for priorities 7 and 5, the result is 5 - 7 = -2, so the priority-7 task sorts
		// first; equal priorities compare by sequence, earlier first.
		return priority == b.priority
			? sequence - b.sequence
			: b.priority - priority;
	}

	public void setFinished(boolean finished)
	{
		this.finished = finished;
	}

	@Override
	public int compareTo(Object obj)
	{
		return compare((SlideRenderTask)obj);
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public float getScale()
	{
		return _scale;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	public void render()
	{
		// Renders that share the same slide show run one at a time.
		synchronized (_slideShow)
		{
			System.gc();

			Bitmap retBitmap = null;

			try
			{
				Point pageSize = _slideShow.getPageSize();

				while (true)
				{
					// if zoom scale changed - we have to get another bitmap
					int width = (int)(pageSize.x * _scale);
					int height = (int)(pageSize.y * _scale);

					// Example: a 720x540 page at scale 0.5 needs a 360x270 bitmap, and a bitmap of
					// any other size forces a new allocation.
					if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)
					{
						// never allocate a zero sized bitmap
						if (width == 0) width = 1;
						if (height == 0) height = 1;

						try
						{
							retBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
						}
						catch (java.lang.OutOfMemoryError e)
						{
							// if we fail on memory allocation, try again at half the scale
							_scale /= 2.0;
						}
					}
					else
					{
						// the existing bitmap already has the right size
						retBitmap = bitmap;
					}
					// After an allocation failure, the loop retries at the halved scale until the
					// scale falls to 0.005 or below, and then throws OutOfMemoryError.
					if (retBitmap == null && _scale > 0.005) {
						continue;
					}
					else if(retBitmap != null)
					{
						Canvas canvas = new Canvas(retBitmap);

						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
						paint.setColor(Color.WHITE);

						canvas.drawRect(0, 0, pageSize.x * _scale,
							pageSize.y * _scale, paint);

						canvas.scale(_scale, _scale);

						drawContext.canvas = canvas;
						drawContext.paint = paint;
						drawContext.scale = _scale;
						drawContext.setAuxValue(slideIndex + 1);

						ShapeRenderer.currentMode.set(colorId);

						// If slideIndex is out of range, nothing is drawn and this.bitmap is left
						// unchanged.
						if (slides.getSlideCount() > slideIndex)
						{
							af sheet = slides.getSlide(slideIndex);

							// The canvas keeps the original scale; only the renderer's scale is
							// halved on each retry.
							float scale = _scale;
							java.lang.OutOfMemoryError lastexc;
							do
							{
								try
								{
									sheet.a(drawContext);
									lastexc = null;
								}
								catch (java.lang.OutOfMemoryError e)
								{
									lastexc = e;
									// if we fail on memory allocation, try again at half the scale
									scale /= 2.0;

									if (drawContext.bitmap != null)
									{
										drawContext.bitmap.recycle();
										drawContext.bitmap = null;
									}

									// A new renderer is built for the retry after the old one's
									// bitmap is recycled.
									drawContext = new ShapeRenderer(context);
									drawContext.canvas = canvas;
									drawContext.paint = paint;
									drawContext.scale = scale;
									drawContext.setAuxValue(slideIndex + 1);
								}
							}
							while (lastexc != null && scale > 0.005);

							if (lastexc != null)
								throw(lastexc);

							// A cancel made during drawing throws here, so the drawn bitmap is not
							// kept.
							checkCancelled();
							this.bitmap = retBitmap;
						}
						return;
					}
					else
					{
						throw(new java.lang.OutOfMemoryError());
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();

				// delete created bitmap if it isn't bitmap being rendered
				// to
				if (retBitmap != null && retBitmap != bitmap)
					retBitmap.recycle();

				throw(e);
			}
		}
	}

	@Override
	public final void run()
	{
		try
		{
			// Clears any earlier cancel, so only a cancel made while the task runs takes effect.
			cancelled = false;
			render();
			listener.onLoaded();
		}
		catch (LoadingCanceledException err)
		{
			listener.onCancelled();
		}
		catch(Throwable err)
		{
			// Any failure that follows a cancel is reported as cancellation, not as an error.
			if (cancelled)
				listener.onCancelled();
			else
				listener.onError(err);
		}
	}

	public void submit()
	{
		if (!cancelled)
		{
			// Nothing is queued if the task is already cancelled or the slide show has no drawer
			// queue.
			if (_slideShow.aRC() != null) {
				_slideShow.aRC().enqueue(this);
			}
		}
	}

	public void cancel()
	{
		cancelled = true;
	}

	public void checkCancelled()
	{
		if (cancelled)
			throw(new LoadingCanceledException());
	}

}
