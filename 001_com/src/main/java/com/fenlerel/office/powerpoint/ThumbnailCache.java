/*
 * Keeps one small bitmap per slide and fills the array in the background with SlideDrawTasks at a
 * fixed priority, with at most one pending task per slide index. pendingRenders and thumbnails are
 * shared by the public methods and ThumbnailLoadCallback, all synchronized on the cache. Enabling
 * prefetch queues every slide that has no thumbnail. Disabling it pulls queued tasks off the slide
 * show's drawing queue and marks the rest so that their bitmaps are recycled. invalidateSlide,
 * insertSlide and removeSlide switch prefetch off, change the array, then switch it on so that
 * empty slots are rendered again.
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
import com.fenlerel.office.powerpoint.drawing.SlideDrawTask;
import com.fenlerel.office.powerpoint.drawing.SlideDrawerQueue;

import org.apache.poi.hslf.cache.j;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Map;

public class ThumbnailCache {

	public static interface ThumbnailListener {
		public void onThumbnailsChanged();
		public void onThumbnailRecycled(int index);
	}

    Bitmap thumbnails[];

    SlideSource slideProvider;
    j _slideShow;

    private Context context;

    private Map<Integer, SlideDrawTask> pendingRenders;
    private int priority;

    float scale;

	boolean prefetchEnabled = false;

	private List<ThumbnailListener> listeners;


	private Handler _handler;

    ThumbnailCache(Context ctx, j slideShow, SlideSource slideProvider) {
        this(ctx, slideShow, slideProvider, 5);
    }

    ThumbnailCache(Context ctx, j slideShow, SlideSource slideProvider, int priority) {
        this.context = ctx;
        this._slideShow = slideShow;
        this.slideProvider = slideProvider;

        // One slot per slide, null until rendered; its length follows insertSlide and removeSlide.
        this.thumbnails = new Bitmap[this.slideProvider.getSlideCount()];

        this.pendingRenders = new HashMap<Integer, SlideDrawTask>();
        this.priority = priority;

		this._handler = new Handler();

        computeScale(120, 120);

    }

    /**
     * Picks the largest scale at which the page fits in destWidth by destHeight dp, converted to
     * pixels with the display density. For example, a 720x540 page in a 120x120 box at density 2
     * gives hScale 240/720 = 0.33 and vScale 240/540 = 0.44, so scale is 0.33. Only tasks created
     * afterwards use the new scale.
     */
    public void computeScale(int destWidth, int destHeight) {
        Point p = this._slideShow.bwq();

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)this.context.getSystemService("window")).getDefaultDisplay().getMetrics(dm);
        float hScale = (destWidth*dm.density) / p.x;
        float vScale = (destHeight*dm.density) / p.y;
        this.scale = Math.min(hScale, vScale);
    }

	public void addListener(ThumbnailListener listener) {
		if (this.listeners == null)
			this.listeners = new CopyOnWriteArrayList<ThumbnailListener>();

		if (!this.listeners.contains(listener))
			this.listeners.add(listener);
	}



	public void removeListener(ThumbnailListener listener) {
		if (this.listeners != null)
			this.listeners.remove(listener);
	}


	public synchronized void setPrefetchEnabled(boolean enabled) {
		this.prefetchEnabled = enabled;
		if (enabled) {
			this.renderRange(0, this.slideProvider.getSlideCount());
		}
		else {
			// Tasks still in the queue are removed from it and from pendingRenders. The rest stay
			// in pendingRenders so onFinished can find them, but setKeepBitmap(true) makes
			// onFinished recycle their output.
			SlideDrawerQueue shapeRenderer = this._slideShow.bwF();
			// clear local queue
			if (shapeRenderer != null) {
				Collection<Runnable> removed = shapeRenderer.removeAndCollect(this.pendingRenders.values());
				for (Runnable r : removed) {
					SlideDrawTask task = (SlideDrawTask)r;
					this.pendingRenders.remove(task.getSlideIdx());
				}


				// mark the remaining operations to keep & discard the bitmaps
				for (SlideDrawTask task : this.pendingRenders.values()) {
					task.setKeepBitmap(true);
				}
			}
			else
				this.pendingRenders.clear();
		}
	}

	protected synchronized void renderRange(int from, int to) {
		for (int i = from; i<to; i++) {
			this.renderSlide(i);
		}
	}


	protected synchronized void renderSlide(int idx) {
        // Skipping slides that have a thumbnail or a task in pendingRenders keeps repeated
        // renderRange calls from queuing duplicates.
        if (this.thumbnails[idx] != null)
        	return;

		if (this.pendingRenders.containsKey(idx))
			return;

		SlideDrawTask task = new SlideDrawTask(PowerPointResources.getInstance(), this._slideShow, this.slideProvider, idx, this.scale,
											   new ThumbnailLoadCallback(idx), null, this.priority, ShapeRenderer.MODE_ALTERNATE);
		this.pendingRenders.put(idx, task);

		task.enqueue();
	}


	public synchronized Bitmap getThumbnail(int index) {
		return (this.thumbnails.length >index) ? this.thumbnails[index] : null;
	}


	public synchronized void invalidateSlide(final int slideIndex) {
    	// Runs on the handler's thread. Listeners hear onThumbnailRecycled before recycle so they
    	// can drop the bitmap, and re-enabling prefetch queues this slide again.
    	this._handler.post(new Runnable() {
			@Override
			public void run() {
				setPrefetchEnabled(false);
		    	if (thumbnails.length > slideIndex) {
		    		if (thumbnails[slideIndex] != null) {
				        if (listeners != null) {
							for (ThumbnailListener listener : listeners) {
							    listener.onThumbnailRecycled(slideIndex);
							}
						}

		    			thumbnails[slideIndex].recycle();
		    			thumbnails[slideIndex] = null;
		    		}
		    	}
		    	setPrefetchEnabled(true);
			}
		});

	}

    // release bitmaps
	public synchronized void releaseAll() {
		setPrefetchEnabled(false);
		for (int i = 0; i<thumbnails.length;i++)
			if (thumbnails[i] != null) {
				thumbnails[i].recycle();
				thumbnails[i] = null;
			}

		// With the context dropped, computeScale can no longer be called.
		this.context = null;
	}


    class ThumbnailLoadCallback implements com.fenlerel.office.documentLoader.LoaderListener {

        int slideIndex;

        public ThumbnailLoadCallback(int idx) {
            this.slideIndex = idx;
        }

        @Override
        public void onCanceled() {
            // no op
        }

        @Override
        public void onError(Throwable t) {
            Log.e("SlideShowThumbnails", "Error while drawing slide " + this.slideIndex);
            t.printStackTrace();
            synchronized(ThumbnailCache.this) {
                // Only the pending entry goes, which leaves the slot null so a later renderSlide
                // can try again.
                pendingRenders.remove(this.slideIndex);
            }
        }

        @Override
        public void onProgress(int amount) {
            // no op
        }

        @Override
        public void onFinished() {

        		synchronized(ThumbnailCache.this) {
        			SlideDrawTask task = pendingRenders.get(this.slideIndex);
        			// A task marked while prefetch was off has its bitmap recycled; if prefetch is
        			// on again by now, the slide is queued with a new task.
        			if (task.isKeepBitmap()) {
        				task.getBitmap().recycle();
        				pendingRenders.remove(this.slideIndex);
        				if (prefetchEnabled && this.slideIndex < thumbnails.length) {
        					renderSlide(this.slideIndex);
        				}

        				return;
        			}

        			// With prefetch on, the new bitmap replaces, and recycles, any older one; with
        			// it off the bitmap is recycled rather than stored.
        			if (prefetchEnabled) {

        				if (thumbnails[this.slideIndex] != null)
        					thumbnails[this.slideIndex].recycle();

	            		thumbnails[this.slideIndex] = task.getBitmap();
        			}
	            	else
	            		task.getBitmap().recycle();

	            	pendingRenders.remove(this.slideIndex);

            	}

        		// Listeners are notified outside the lock, even when the bitmap was thrown away.
        		if (listeners != null) {
        			for (ThumbnailListener listener : listeners) {
        			    listener.onThumbnailsChanged();
        			}
	            }
        }
    }

	public float getScale() {
		return scale;
	}


	public synchronized void insertSlide(int slideIndex) {
		this.setPrefetchEnabled(false);

		// Opens a null slot at slideIndex by shifting later entries up. For example, [a, b, c] at
		// 1 becomes [a, null, b, c], and re-enabling prefetch renders the new slot. slideIndex
		// must lie between 0 and the length.
		Bitmap[] newThumbs = new Bitmap[this.thumbnails.length+1];
		System.arraycopy(this.thumbnails, 0, newThumbs, 0, slideIndex);
		System.arraycopy(this.thumbnails, slideIndex, newThumbs, slideIndex+1, this.thumbnails.length - slideIndex);

		this.thumbnails = newThumbs;

		this.setPrefetchEnabled(true);
	}


	public synchronized void removeSlide(int slideIndex) {
		this.setPrefetchEnabled(false);

		// Drops the slot at slideIndex and shifts later entries down, so [a, b, c] at 1 becomes
		// [a, c]. slideIndex must be a valid index.
		Bitmap[] newThumbs = new Bitmap[this.thumbnails.length-1];

		if (slideIndex > 0)
			System.arraycopy(this.thumbnails, 0, newThumbs, 0, slideIndex);


		System.arraycopy(this.thumbnails, slideIndex+1, newThumbs, slideIndex, this.thumbnails.length - slideIndex - 1);

		this.thumbnails = newThumbs;

		this.setPrefetchEnabled(true);
	}


	public SlideSource getSlideProvider() {
		return this.slideProvider;
	}
}
