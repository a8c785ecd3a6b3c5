/*
 * Maintains grid tiles of pages at a given scale and renders the missing ones one per job step.
 * requestTiles turns each PageTile's bounds into grid cells, reuses matching cached PageEvents,
 * sets aside or recycles the ones no longer needed, and queues the new ones. TileRenderJob then
 * renders the head of queuedTiles into a BitmapBudget slot on each doWork call. A request that
 * arrives while rendering is stored and replayed by processPending once the queue empties. The
 * lists, scales and rendering flag are guarded by the TileManager monitor.
 */
package com.fenlerel.adobepdfview;

import android.graphics.RectF;

import com.fenlerel.bitmap.BitmapBudget;
import com.fenlerel.bitmap.BitmapSlot;
import com.fenlerel.msrmsdk.Location;
import com.fenlerel.msrmsdk.jobs.HandlerJobListener;
import com.fenlerel.msrmsdk.jobs.Job;
import com.fenlerel.msrmsdk.jobs.JobListener;
import com.fenlerel.msrmsdk.pdf.PDFEngine;
import com.fenlerel.pageview.PageContent;
import com.fenlerel.pageview.PageEvent;
import com.fenlerel.pageview.PagePoint;
import com.fenlerel.pageview.PageTile;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
*	This class manages tiles necessary for displaying page.
*/

public class TileManager {
	/**
	 * Tiles from before the latest scale change, returned by getTilesFor and recycled at the next
	 * change.
	 */
	private final LinkedList<PageEvent> readyTiles = new LinkedList<PageEvent>();
	/**
	 * Every tile needed by the latest request, rendered or not, searched by findOrCreateTile for
	 * reuse.
	 */
	private final LinkedList<PageEvent> cachedTiles = new LinkedList<PageEvent>();
	/**
	 * Subset of cachedTiles still waiting to be rendered; the job takes tiles from its head.
	 */
	private final LinkedList<PageEvent> queuedTiles = new LinkedList<PageEvent>();	
	/**
	 * Only the latest request made while rendering is kept, because each one overwrites the last.
	 */
	private List<PageTile> pendingPages;
	private float currentScale = 1;
	private float previousScale = 1;
	private final int tileWidth;
	private final int tileHeight;
	private Job renderJob;
	private final TileCallback callback = new TileCallback();
	private boolean rendering;
	private final TileListener listener;

	public TileManager(int _tileWidth, int _tileHeight, 
			TileListener _listener) {
		tileWidth = _tileWidth;
		tileHeight = _tileHeight;
		listener = _listener;
	}
	
	/**
	 * Matches on page, grid point and exact float scale, and a newly created PageEvent is not
	 * added to any list here.
	 */
	private PageEvent findOrCreateTile(PageContent page, PagePoint point, 
			float scale) {
		synchronized(this) {
			for (PageEvent tile : cachedTiles) {
				if (tile.getPage().equals(page) && tile.getPoint().equals(point) && tile.getScale() == scale) {
					return tile;
				}
			}
		}
		return new PageEvent(page, point, scale);
	}

	/**
	 * Converts scaled bounds to grid cells, with the stop index one past the cell holding the
	 * edge. For example, tileWidth 256, scale 2, left 100 and right 300 give 200/256=0 to
	 * 600/256+1=3, so columns 0, 1 and 2.
	 */
	private void collectTiles(PageTile pageTile, LinkedList<PageEvent> destinationList) {
		RectF rect = pageTile.getBounds();
		float scale = pageTile.getScale();
		int startX = (int) (rect.left * scale / tileWidth);
		int startY = (int) (rect.top * scale / tileHeight);
		int stopX = (int) (rect.right * scale / tileWidth) + 1;
		int stopY = (int) (rect.bottom * scale / tileHeight) + 1;
		for(int i = startX; i < stopX; i++) {
			for(int j = startY; j < stopY; j++) {
				destinationList.add(findOrCreateTile(pageTile.getPage(), 
						new PagePoint(i,j), pageTile.getScale()));
			}			
		}
	}
	
	private void startRenderJob() {
		if(renderJob != null) {
			renderJob.abort();
			rendering = false;
		}
		renderJob = new TileRenderJob(callback);

		PDFEngine.getInstance().addPriorityJob(renderJob);		
	}
	
	/**
	 * Returns the tiles of the given page that were kept from the previous scale.
	 */
	public List<PageEvent> getTilesFor(PageContent page) {
		LinkedList<PageEvent> result = new LinkedList<PageEvent>();
		synchronized(this) {
			for(PageEvent event : readyTiles) {
				if(event.getPage().equals(page)) {
					result.add(event);				
				}
			}
			return result;
		}
	}


	/**
	 * Returns a new list, so callers can iterate it without the monitor, although the PageEvents
	 * themselves are shared.
	 */
	public List<PageEvent> getCachedTilesFor(PageContent page) {
		LinkedList<PageEvent> result = new LinkedList<PageEvent>();
		synchronized(this) {
			for(PageEvent event : cachedTiles) {
				if(event.getPage().equals(page)) {
					result.add(event);				
				}
			}
			return result;					
		}
	}

	/**
	 * Takes and clears the request under the monitor but calls requestTiles outside it; a null
	 * request returns at once.
	 */
	public void processPending() {
		List<PageTile> pages;
		synchronized(this) {
			pages = pendingPages;
			pendingPages = null;
		}
		requestTiles(pages);
	}

	/**
	 * Returns last rendered page scale.
	 */
	public synchronized float getCurrentScale() { 
		// While a render is in progress, this reports the scale in effect before the last change.
		return rendering ? previousScale : currentScale; 
	}

	/**
	 * Returns true if there is no rendering.
	 */
	public synchronized boolean isIdle() {
		return !rendering;
	}
	
	/**
	 * queuedTiles needs no recycling because each of its entries is also in cachedTiles.
	 */
	protected synchronized void recycleAll() {
		for(PageEvent event : cachedTiles) {
			event.recycle();
		}
		for(PageEvent event : readyTiles) {
			event.recycle();
		}
		cachedTiles.clear();
		queuedTiles.clear();
		readyTiles.clear();
		currentScale = previousScale = 1;
	}
	
	public void requestTiles(List<PageTile> pages) {
		if(pages==null || pages.size() == 0) {
			return;
		}
		synchronized(this) {
			// A second request while busy is parked rather than interrupting the current job.
			if(rendering) {
				pendingPages = pages;
				return;
			}
			rendering = true;
		}
		LinkedList<PageEvent> newQueued = new LinkedList<PageEvent>();
		boolean scaleChanged = false;
		for(PageTile page : pages) {
			collectTiles(page, newQueued );
			// The scale is taken relative to the page's base scale, e.g. PageTile scale 3 over
			// page scale 1.5 gives 2; with several pages, the last differing ratio wins.
			float newScale = page.getScale() / page.getPage().getScale();
			if(newScale != currentScale) {
				previousScale = currentScale;
				currentScale = newScale;
				scaleChanged = true;
			}
		}
		synchronized(this) {
			if(scaleChanged) {
				// drop the tiles kept from an earlier scale
				for(PageEvent ready : readyTiles){
					ready.recycle();
				}
				readyTiles.clear();
			}
			
			Iterator<PageEvent> iterator = cachedTiles.iterator();
			while(iterator.hasNext())
			{
				PageEvent event = iterator.next();
				// A cached tile reused by findOrCreateTile is the same object, so contains finds
				// it.
				if(!newQueued.contains(event)) {
					iterator.remove();
					queuedTiles.remove(event);
					// On a scale change, dropped tiles move to readyTiles for getTilesFor;
					// otherwise they are recycled.
					if(scaleChanged) {
						readyTiles.add(event);
					} else {
						event.recycle();
					}
				}
			}	
			
			for(PageEvent needed : newQueued) {
				if(!cachedTiles.contains(needed)) {
					cachedTiles.add(needed);
					queuedTiles.add(needed);
				}			
			}
			// Nothing is left to render, so the flag is cleared without starting a job.
			if(queuedTiles.size() == 0) {
				rendering = false;
				return;
			}
		}
		startRenderJob();
	}
	
	class TileCallback extends HandlerJobListener {
		@Override
		public void onComplete(Job job) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onTilesComplete();
				}
			});
		}

		@Override
		public void onError(Job job, Exception ex) {
			resetJob(job);
		}

		@Override
		public void onCancel(Job job) {
			resetJob(job);
		}

		/**
		 * State is cleared only for the current job, so a late cancel from a replaced job leaves
		 * its successor alone.
		 */
		private void resetJob(Job job) {
			synchronized(TileManager.this) {
				if (renderJob == job) {
					renderJob = null;
					rendering = false;
				}
			}
		}

		public void onTileReady(final PageEvent tile) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onTileRendered(tile);
				}
			});
		}
	}

	class TileRenderJob extends Job {

		public TileRenderJob(JobListener _callback) {
			super(_callback, 20);
			this.setFinished(false);
		}
		
		private void notifyTileReady(PageEvent tile) {
			for (JobListener callback : listeners) {
				if (callback instanceof TileCallback) {
					try {
						((TileCallback)callback).onTileReady(tile);
					} catch (Exception e) {
						e.printStackTrace();
					}				
				}
			}

		}
		
		@Override
		public void doWork() {
			final PageEvent event;
			synchronized(TileManager.this) {
				// An empty queue finishes the job and replays any parked request; the monitor is
				// reentrant, so processPending may call requestTiles here.
				if(queuedTiles.size() == 0) {
					this.setFinished(true);
					rendering = false;
					renderJob = null;
					processPending();
					return;
				}
				event = queuedTiles.getFirst();
			}
			final PageContent page = event.getPage();
			PDFEngine engine = PDFEngine.getInstance();
			// A tile that already has a bitmap is just dequeued.
			if (event.getBitmap() == null) {
				BitmapSlot slot = BitmapBudget.getInstance().acquire();
				PagePoint point = event.getPoint();
				try {
					engine.native_renderPDFPage(slot.getBitmap(),
							new Location(page.getPageIndex()), 0, point.getX() * tileWidth, 
							point.getY() * tileHeight, event.getScale());
					
					// The region is clipped at the page edge, e.g. scaled width 1000, tileWidth
					// 256 and column 3 give min(256, 1000-768)=232.
					slot.setRegion(point.getX() * tileWidth, point.getY() * tileHeight,
							Math.min(tileWidth, (int)(page.getWidth() * event.getScale()) - point.getX() * tileWidth),
							Math.min(tileHeight, (int)(page.getHeight() * event.getScale()) - point.getY() * tileHeight),
							event.getScale());
				} catch (RuntimeException e) {
					// The slot goes back to the budget before the exception propagates to the job.
					BitmapBudget.getInstance().release(slot);
					throw e;
				}
				
				synchronized(TileManager.this) {
					// A tile dropped from the queue by a newer request during rendering gets no
					// bitmap, and its slot is released.
					if (!queuedTiles.contains(event)) {
						BitmapBudget.getInstance().release(slot);
					} else {
						event.setBitmap(slot);
						notifyTileReady(event);
					}
				}
			}
			synchronized (TileManager.this) {
				queuedTiles.remove(event);
			}
			
		}
		
	}
	
	/**
	 * Both calls are posted through TileCallback's handler.
	 */
	interface TileListener {
		void onTileRendered(PageEvent tile);
		void onTilesComplete();
	}

}
