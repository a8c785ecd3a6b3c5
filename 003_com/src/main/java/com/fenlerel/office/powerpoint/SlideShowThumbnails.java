/*
 * Keeps one rendered bitmap per slide, scaled to fit a 120 by 120 dp box, and renders missing ones
 * through SlideRenderTask only while active. setActive(true) submits a task for each slide that
 * has no bitmap and no pending task; setActive(false) pulls still-queued tasks out of the render
 * queue and marks running ones as finished, so their result is dropped and rendered again later.
 * ThumbnailRenderCallback stores the finished bitmap under the object lock and then notifies
 * listeners. insertSlide, removeSlide and invalidateThumbnail pause rendering, change the bitmap
 * array and resume.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.documentLoader.DocumentLoadListener;
import com.fenlerel.office.powerpoint.rendering.SlideDrawerQueue;
import com.fenlerel.office.powerpoint.rendering.SlideRenderTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.poi.hslf.c.d;

public class SlideShowThumbnails 
{	
	/**
	 * Created lazily; the copy-on-write list lets notification loops run outside the lock while
	 * listeners are added or removed.
	 */
	private List<ThumbnailListener> listeners;
	private Context context;
	d _slideShow;
	
	SlideShowInfo slides;

	/**
	 * Indexed by slide index; a null entry means not rendered yet or recycled.
	 */
	Bitmap[] thumbnails;
	float scale;
	
	boolean active;
	
	private int renderPriority;
	
	/**
	 * Slide index to its in-flight task; an entry blocks a second submit for the same slide.
	 */
	private Map<Integer, SlideRenderTask> pendingRenders;
	private Handler _handler;
	
	SlideShowThumbnails(Context context, d slideShow, SlideShowInfo infos)
	{
		this(context, slideShow, infos, 5);
	}
	
	SlideShowThumbnails(Context context, d slideShow, SlideShowInfo infos, int priority)
	{
		active = false;
		
		this.context = context;
		_slideShow = slideShow;
		slides = infos;
		thumbnails = new Bitmap[slides.getSlideCount()];
		pendingRenders = new HashMap<Integer, SlideRenderTask>();
		renderPriority = priority;
		_handler = new Handler();
		
		// Must follow the assignments of context and _slideShow, which updateScale reads.
		updateScale(120, 120);
	}
	
	/**
	 * Rendering is stopped before the bitmaps are recycled; with context cleared, updateScale can
	 * no longer be called.
	 */
	public synchronized void release()
	{
		setActive(false);
		
		for (int ii = 0; ii < thumbnails.length; ++ ii)
		{
			if (thumbnails[ii] != null)
			{
				thumbnails[ii].recycle();
				thumbnails[ii] = null;
			}
		}
		
		context = null;
	}
	
	public float getScale()
	{
		return scale;
	}
	
	public SlideShowInfo getSlides()
	{
		return slides;
	}
	
	public void addListener(ThumbnailListener listener)
	{
		if (listeners == null)
			listeners = new CopyOnWriteArrayList<ThumbnailListener>();
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public void removeListener(ThumbnailListener listener)
	{
		if (listeners != null)
			listeners.remove(listener);
	}
	
	public interface ThumbnailListener
	{
		void onThumbnailsChanged();
		
		void onBitmapRecycled(int slideIndex);
	}
	
	public synchronized void setActive(boolean set)
	{
		active = set;

		if (set)
			loadThumbnails(0, slides.getSlideCount());
		else
		{
			SlideDrawerQueue renderQueue = _slideShow.aRC();
			if (renderQueue != null)
			{
				// Tasks still waiting in the queue are removed outright and forgotten.
				for (Runnable task : renderQueue.removeAll(pendingRenders.values()))
				{
					SlideRenderTask renderTask = (SlideRenderTask) task;
					pendingRenders.remove(renderTask.getSlideIndex());
				}
			
				// What is left has already started; being marked finished makes onLoaded recycle
				// its bitmap and resubmit it if the object is active again.
				for (SlideRenderTask task : pendingRenders.values())
					task.setFinished(true);
			}
			else
				pendingRenders.clear();
		}
	}
	
	/**
	 * Shifts bitmaps to open an empty slot, e.g. index 1 on [A, B, C] gives [A, null, B, C];
	 * reactivation then renders the new slot. slideIndex must be between 0 and the slide count.
	 */
	public synchronized void insertSlide(int slideIndex)
	{
		setActive(false);
		
		Bitmap[] newThumbnails = new Bitmap[thumbnails.length + 1];
		System.arraycopy(thumbnails, 0, newThumbnails, 0, slideIndex);
		System.arraycopy(thumbnails, slideIndex, newThumbnails, slideIndex + 1, thumbnails.length - slideIndex);
		thumbnails = newThumbnails;
		
		setActive(true);
	}
	
	/**
	 * Closes the gap, e.g. index 1 on [A, B, C] gives [A, C].
	 */
	public synchronized void removeSlide(int slideIndex)
	{
		setActive(false);
		
		Bitmap[] newThumbnails = new Bitmap[thumbnails.length - 1];
		if (slideIndex > 0)
			System.arraycopy(thumbnails, 0, newThumbnails, 0, slideIndex);
		System.arraycopy(thumbnails, slideIndex + 1, newThumbnails, slideIndex, thumbnails.length - slideIndex - 1);
		thumbnails = newThumbnails;

		setActive(true);
	}

	protected synchronized void loadThumbnails(int startSlide, int endSlide)
	{
		for (int ii = startSlide; ii < endSlide; ++ ii)
			loadThumbnail(ii);
	}

	protected synchronized void loadThumbnail(int slideIndex)
	{
		if (thumbnails[slideIndex] == null && !pendingRenders.containsKey(slideIndex))
		{
			SlideRenderTask task = new SlideRenderTask(PptResources.getInstance(), _slideShow, slides, slideIndex, 
					scale, new ThumbnailRenderCallback(slideIndex), null, renderPriority, ShapeRenderer.MODE_ALTERNATE);
			pendingRenders.put(slideIndex, task);
			task.submit();
		}
	}

	/**
	 * Null both for an index past the end and for a slide not yet rendered.
	 */
	public synchronized Bitmap getThumbnail(int slideIndex)
	{
		return thumbnails.length > slideIndex ? thumbnails[slideIndex] : null;
	}
	
	/**
	 * The work runs on the handler's thread; listeners are told before the recycle so views can
	 * drop the bitmap, and setActive(true) then renders the emptied slot again.
	 */
	public synchronized void invalidateThumbnail(final int slideIndex)
	{
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				setActive(false);
				if (thumbnails.length > slideIndex && thumbnails[slideIndex] != null)
				{
					if (listeners != null)
					{
						for (ThumbnailListener listener : listeners)
							listener.onBitmapRecycled(slideIndex);
					}
					
					thumbnails[slideIndex].recycle();
					thumbnails[slideIndex] = null;
				}
					
				setActive(true);
			}
		});
	}
	
	/**
	 * Takes the smaller axis scale so the slide fits inside the preferred box in dp. For example,
	 * density 2, a 120x120 box and a 720x540 point from getPageSize give 0.333 and 0.444, so 0.333.
	 */
	public final void updateScale(int preferredWidth, int preferredHeight)
	{
		Point size = _slideShow.getPageSize();
		
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		float scaleX = metrics.density * preferredWidth / size.x;
		float scaleY = metrics.density * preferredHeight / size.y;
		
		scale = Math.min(scaleX, scaleY);
	}
	
	class ThumbnailRenderCallback implements DocumentLoadListener
	{
		int slideIndex;
		
		public ThumbnailRenderCallback(int slideIndex)
		{
			this.slideIndex = slideIndex;
		}
		
		@Override
		public void onProgress(int percent)
		{
			
		}
			
		@Override
		public void onError(Throwable exception)
		{
			// Dropping the pending entry lets a later loadThumbnail retry this slide.
			Log.e("SlideShowThumbnails", "Error while drawing slide " + slideIndex);
			exception.printStackTrace();
			synchronized (SlideShowThumbnails.this)
			{
				pendingRenders.remove(slideIndex);
			}
		}
			
		@Override
		public void onLoaded()
		{
			synchronized (SlideShowThumbnails.this)
			{
				SlideRenderTask task = pendingRenders.get(slideIndex);
				// A finished task was cancelled by setActive(false).
				if (task.isFinished())
				{
					// the render was cancelled, render it again if still active
					task.getBitmap().recycle();
					pendingRenders.remove(slideIndex);
					// The length check covers a removeSlide that shrank the array while the task
					// ran.
					if (active && slideIndex < thumbnails.length)
						loadThumbnail(slideIndex);
					return;
				}
				
				if (active)
				{
					// A newer render replaces and recycles the bitmap already stored.
					if (thumbnails[slideIndex] != null)
						thumbnails[slideIndex].recycle();
					
					thumbnails[slideIndex] = task.getBitmap();
				}
				else
				{
					task.getBitmap().recycle();
				}
				
				pendingRenders.remove(slideIndex);
			}
			
			// Listeners are called outside the lock.
			if (listeners != null)
			{
				for (ThumbnailListener listener : listeners)
					listener.onThumbnailsChanged();
			}
		}
			
		@Override
		public void onCancelled()
		{			
		}
	}
}
