/*
 * Keeps a window of pages around the current page ready to draw. updatePages records which pages
 * lie within radius, releases the tiles of pages that dropped out, and queues one RenderJob whose
 * task list runs in this order: the current page, the lower preload pages, the other visible
 * pages, then the upper preload pages. The job works on the PDFEngine priority queue and handles
 * the head task on each doWork call: it loads the page size and scale if needed and, for render
 * tasks, builds, renders and hands a BitmapSet to the page. visiblePages and page state are shared
 * between callers and the job and are guarded by the PageLoader monitor. Starting a new job aborts
 * the previous one.
 */
package com.fenlerel.adobepdfview;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.bitmap.BitmapPart;
import com.fenlerel.bitmap.BitmapPoolManager;
import com.fenlerel.bitmap.BitmapSet;
import com.fenlerel.bitmap.BitmapSizer;
import com.fenlerel.msrmsdk.Location;
import com.fenlerel.msrmsdk.RectD;
import com.fenlerel.msrmsdk.jobs.HandlerJobListener;
import com.fenlerel.msrmsdk.jobs.Job;
import com.fenlerel.msrmsdk.jobs.JobListener;
import com.fenlerel.msrmsdk.pdf.PDFEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the pdf pages which are within radius distance from the current page.
 * Also preloads pages within [current page - preloadRadius, current page + preloadRadius]
 * and releases the tiles of pages that leave the visible radius.
 */
public class PageLoader {
	final private PdfDocument document;
	final private int radius;
	final private int preloadRadius;
	final private PageListener listener;
	/**
	 * The job started last; it is aborted when a new one starts and on recycle.
	 */
	private RenderJob renderJob;
	/**
	 * Pages within radius of the current page, and the only pages that offerBitmap lets receive a
	 * BitmapSet.
	 */
	ArrayList<PdfPage> visiblePages = new ArrayList<PdfPage>();
	
    /**
     * Negative until setZoom is called, and isZoomUnset tests only zoomWidth; both values are
     * passed to computeScale.
     */
    private float zoomWidth = -1;
	private float zoomHeight = -1;
	
	/**
	 * Largest page width and height seen while loading page sizes; they only grow and are not
	 * reset by recycle.
	 */
	private double maxWidth = 0;
	private double maxHeight = 0;

	public PageLoader(PdfDocument _document, int _radius, int _preloadRadius,
			PageListener _listener) {
		document = _document;
		radius = _radius;
		preloadRadius = _preloadRadius;
		listener = _listener;
	}

	/**
	 * Aborting first means the old job's isAborted checks make it discard its in-flight results,
	 * so only the latest task list reaches the pages.
	 */
	private void startRenderJob(ArrayList<PageTask> list) {
		if (renderJob != null) {
			renderJob.abort();
		}
		renderJob = new RenderJob(list, new MainCallback());
		PDFEngine.getInstance().addPriorityJob(renderJob);
	}

	/**
	 * Splits the scaled page into strips along its longer side, each no longer than the
	 * BitmapSizer maximum, with one pooled bitmap per strip; a square page is split by width. For
	 * example, scaledHeight 2500 with maxHeight 1024 gives strips at 0-1024, 1024-2048 and
	 * 2048-2500. If the pool runs dry, the bitmaps already taken are recycled and null is
	 * returned; a scaled size of 0 yields an empty set.
	 */
	public BitmapSet buildBitmapSet(PdfPage page, float scale) {

		// Truncated the same way as the tile-bounds check in doWork, so a set built here passes
		// that check at the same scale.
		final int scaledWidth = (int) (page.getWidth() * scale);
		final int scaledHeight = (int) (page.getHeight() * scale);
		int toRender = 0;
		final ArrayList<BitmapPart> parts = new ArrayList<BitmapPart>();
		final BitmapSet result = new BitmapSet(parts);
		
		if (scaledWidth < scaledHeight) {
			int maxHeight = BitmapSizer.getInstance().getMaxHeight();
			toRender = scaledHeight;

			while (toRender > 0) {
				int heightToRender = Math.min(toRender, maxHeight);
				Rect destinationRect = new Rect(0, scaledHeight - toRender, scaledWidth, scaledHeight - toRender
						+ heightToRender);

				// The source is the strip's own size from the bitmap origin, while the destination
				// places the strip on the page.
				Rect sourceRect = new Rect(0, 0, destinationRect.width(), destinationRect.height());
				Bitmap bitmap = BitmapPoolManager.getInstance().obtain();
				
				if (bitmap == null) {
					result.recycle();
					return null;
				}				
				parts.add(new BitmapPart(bitmap, destinationRect, sourceRect));
				toRender -= heightToRender;

			}
			
		} else {

			int maxWidth = BitmapSizer.getInstance().getMaxWidth();
			toRender = scaledWidth;

			while (toRender > 0) {
				int widthToRender = Math.min(toRender, maxWidth);
				Rect destinationRect = new Rect(scaledWidth - toRender, 0, scaledWidth - toRender
						+ widthToRender, scaledHeight);
				Rect sourceRect = new Rect(0, 0, destinationRect.width(), destinationRect.height());
				Bitmap bitmap = BitmapPoolManager.getInstance().obtain();
				
				if (bitmap == null) {
					result.recycle();
					return null;
				}				
				parts.add(new BitmapPart(bitmap, destinationRect, sourceRect));
				toRender -= widthToRender;

			}		
		}		
		return result;
	}
	
	/**
	 * Returns false for a page that has left the window, which tells the caller to recycle the set
	 * itself.
	 */
	protected synchronized boolean offerBitmap(PdfPage page, BitmapSet bitmapSet) {
		boolean assigned = false;
		if (visiblePages.contains(page)) {
			page.setTileSet(bitmapSet);
			assigned = true;
		}
		
		return assigned;
	}
	
	protected synchronized void updateMaxSize(RectD s) {
		if (maxHeight < s.getHeight()) {
			maxHeight = s.getHeight();
		}
		if (maxWidth < s.getWidth()) {
			maxWidth = s.getWidth();
		}		
	}
	
	public void setCurrentPage(int newPage) {
		updatePages(newPage);

	}

	/**
	 * Page numbers outside the document are ignored. Example with radius 1, preloadRadius 3,
	 * newPage 5 and 10 pages: visible pages are 4-6 and the tasks are render 5, preload 2 and 3,
	 * render 4 and 6, preload 7 and 8.
	 */
	public synchronized void updatePages(int newPage) {
		if (newPage < 0 || newPage >= document.getNumPages()) {
			return;
		}

		ArrayList<PageTask> tasks = new ArrayList<PageTask>();
		// A copy is taken before clearing so the pages leaving the window can still be found.
		ArrayList<PdfPage> oldVisiblePages = new ArrayList<PdfPage>();
		oldVisiblePages.addAll(visiblePages);
		visiblePages.clear();

		// restart visible page context
		int minVisiblePage = newPage - radius;
		int maxVisiblePage = newPage + radius;

		for (int i = minVisiblePage; i <= maxVisiblePage; i++) {
			if (i < 0) {
				continue;
			}
			if (i >= document.getNumPages()) {
				break;
			}
			PdfPage page = (PdfPage) document.getContent(i);
			visiblePages.add(page);

		}

		// release all the pages that are not used anymore
		for (PdfPage visiblePage : oldVisiblePages) {
			int _index = visiblePage.getPageIndex();
			// Pages that are still inside the new window keep their tiles.
			if (_index >= minVisiblePage && _index <= maxVisiblePage) {
				continue;
			}

			visiblePage.releaseTiles();
		}

		int minRange = newPage - preloadRadius;

		// render the current page first
		PageTask firstPageContext = new RenderTask((PdfPage) document.getContent(newPage));
		tasks.add(firstPageContext);

		// prepend preload
		for (int i = minRange; i < newPage - radius; i++) {
			if (i < 0) {
				continue;
			}
			if (i >= document.getNumPages()) {
				break;
			}

			PdfPage page = (PdfPage) document.getContent(i);

			tasks.add(new PreloadTask(page));
		}

		// append new visible pages
		for (int i = newPage - radius; i <= newPage + radius; i++) {
			if (i < 0) {
				continue;
			}

			if (i >= document.getNumPages()) {
				break;
			}

			// already added
			if (i == newPage) {
				continue;
			}

			PdfPage page = (PdfPage) document.getContent(i);

			tasks.add(new RenderTask(page));
		}

		int maxRange = newPage + preloadRadius;

		// append preload
		for (int i = newPage + radius + 1; i <= maxRange; i++) {
			if (i < 0) {
				continue;
			}

			if (i >= document.getNumPages()) {
				break;
			}

			PdfPage page = (PdfPage) document.getContent(i);

			tasks.add(new PreloadTask(page));
		}

		startRenderJob(tasks);
	}

	public void setZoom(float zoomWidth2, float zoomHeight2) {
		zoomWidth = zoomWidth2;
		zoomHeight = zoomHeight2;		
	}

	public boolean isZoomUnset() {
		return zoomWidth < 0;
	}

	class RenderJob extends Job {
		private final List<PageTask> _list;

	    public RenderJob(List<PageTask> list, JobListener _callback) {
	        super(_callback, 20);
	        _list = list;
	        setFinished(false);
	    }

	    /**
	     * Only MainCallback listeners receive onPageReady, and an exception from one is printed
	     * without stopping the others.
	     */
	    private void notifyCallbacks(PdfPage page) {
	        for (JobListener callback : listeners) {
	            if (callback instanceof MainCallback) {
	                try {
	                    ((MainCallback) callback).onPageReady(page);
	                } catch (Exception ex) {
	                    ex.printStackTrace();
	                }
	            }
	        }
	    }

		/**
		 * Loads the first queued page and renders it when its task is a render task.
		 */
		@Override
		public void doWork() {
			if (_list.size() == 0) {
		        setFinished(true);
		        return;
			}
			
			PageTask task = _list.get(0);
			final PdfPage page = task.page;

			PDFEngine engine = PDFEngine.getInstance();

			// Load if needed
			if (!page.isLoaded()) {
				final int currentPageIndex = page.getPageIndex();
				// The size is read from the engine's current location, so this find and
				// native_getPageSize must stay together.
				engine.native_findPageLocation(new Location(
						currentPageIndex), 0);
		        final RectD s = engine.native_getPageSize();
				updateMaxSize(s);
		        synchronized(PageLoader.this) {
		        	// The check runs under the monitor, so a job replaced by updatePages cannot
		        	// mark pages loaded or fire onPageLoaded afterwards.
		        	if (isAborted()) {
		        		return;
		        	}
		        	page.setPageSize(s);
		        	float scale = page.computeScale(zoomWidth, zoomHeight);
		        	page.setScale(scale);
		        	page.setLoaded(true);

		        	//fire listener.
		        	listener.onPageLoaded(page);
		        }

			}
			
			if (task instanceof RenderTask) {
				BitmapSet tileSet = (BitmapSet) page.getTileSet();
				if (tileSet != null) {
					RectF recommendedBounds = page.getTileBounds();
					// A set is reused only when its bounds match the current scaled size, e.g.
					// width 600 at scale 1.5 needs bounds 900 wide; otherwise it is rebuilt.
					if (recommendedBounds == null || recommendedBounds.width() != (int)(page.getWidth() * page.getScale()) ||
							recommendedBounds.height() != (int) (page.getHeight() * page.getScale())) {
						tileSet = null;							
					}				
				}
				
		        if (tileSet == null) {
					float scale = page.computeScale(zoomWidth, zoomHeight);
					tileSet = buildBitmapSet(page, scale);
					if (tileSet == null) {
						// free the page's old bitmaps and try again
						if (page.getTileSet() != null) {
							page.getTileSet().recycle();
						}
						tileSet = buildBitmapSet(page, scale);
					}
					// If even the retry fails, the task is dropped and the page gets no set from
					// this job.
					if (tileSet == null) {
						_list.remove(0);
						return;
					}

					for (BitmapPart part : tileSet.getParts()) {
						assert(!part.getBitmap().isRecycled());
						// Checked between strips so an abort stops rendering early, and the
						// partial set is returned to the pool.
						if (isAborted()) {
							tileSet.recycle();
							return;
						}
			            engine.native_renderPDFPage(part.getBitmap(), new Location(page.getPageIndex()), 0,
		           			part.getDestination().left, part.getDestination().top, scale);
					}
					synchronized(PageLoader.this) {
						// The page takes the set only if it is still visible and the job is live;
						// otherwise the bitmaps are recycled.
						if (isAborted() || !offerBitmap(page, tileSet)) {
							tileSet.recycle();
						} else {
							notifyCallbacks(page);
						}					
					}
				}
				
			}
			// A task is removed only once it is fully handled; an aborted job returns earlier and
			// leaves it in place.
			_list.remove(0);
			
		}
	    
	}

	/**
	 * Aborts the job and frees the tiles of every visible page; a later updatePages builds the
	 * window again.
	 */
	public synchronized void recycle() {
		if (renderJob != null) {
			renderJob.abort();
		}
		for (PdfPage page : visiblePages) {
				page.releaseTiles();
		}
		visiblePages.clear();
	}

    class MainCallback extends HandlerJobListener {
        public void onPageReady(final PdfPage page) {
            _handler.post(new Runnable() {
				@Override
				public void run() {
	    			listener.onPageReady(page);					
				}
            });
        }

    }
	/**
	 * onPageLoaded is called inside doWork while the PageLoader monitor is held, and onPageReady
	 * arrives through MainCallback's handler.
	 */
	interface PageListener {
		public void onPageLoaded(PdfPage pdf);
		
		public void onPageReady(PdfPage pdf);
	}
}
