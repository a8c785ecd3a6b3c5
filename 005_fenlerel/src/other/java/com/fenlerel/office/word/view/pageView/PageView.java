/*
 * Shows a laid-out text document as pages placed in centered rows across the view, and handles
 * zoom, scrolling, hit testing, a bitmap cache for small pages, thumbnails and PDF export. Page
 * geometry comes from the PageLayoutModel rows in _pages plus per-thread SectionPropertiesCache
 * lookups, with sizes kept in tenths and converted by the renderer. computeLayout and findPageAt
 * map between page indexes and document-pixel offsets, and drawing, scrolling and coordinate
 * conversion all build on them. Document pixels are unzoomed, and a view coordinate is (document -
 * scroll) * _zoom. The scratch objects pageOffset, clearState and tempRect are shared, so each
 * result must be read before the next call that writes them.
 */
package com.fenlerel.office.word.view.pageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;
import com.fenlerel.office.pdfExport.PdfCanvas;
import com.fenlerel.office.pdfExport.PdfDrawableOutput;
import com.fenlerel.office.pdfExport.PdfExportListener;
import com.fenlerel.office.pdfExport.PdfExportTask;
import com.fenlerel.office.pdfExport.PdfImageCanvas;
import com.fenlerel.office.pdfExport.PdfOutput;
import com.fenlerel.office.pdfExport.PdfWriter;
import com.fenlerel.office.recentFiles.RecentFilesList;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntHolder;
import com.fenlerel.office.util.OffsetPoint;
import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.implementation.RangesTree;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SectionPropertiesCache;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.view.BaseLayoutView;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.BoxMaster.BoxDrawer;
import com.fenlerel.office.word.view.BoxMaster.BoxLayout;
import com.fenlerel.office.word.view.BoxMaster.BoxZone;
import com.fenlerel.office.word.view.BoxMaster.DocumentBoxTree;
import com.fenlerel.office.word.view.BoxMaster.LayoutState;
import com.fenlerel.office.word.view.BoxMaster.PageBoxLayout;
import com.fenlerel.office.word.view.BoxMaster.TableAwareBoxMaster;
import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.render.CanvasRenderer;
import com.fenlerel.office.word.view.render.PageCanvas;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PageView extends BaseLayoutView
{
	private static final String TAG = "PageView";
	
	/**
	 * Cache keys by page index, holding the identity objects under which page bitmaps are stored
	 * in the image manager. Slots for pages never cached stay null, and the list only grows, in
	 * cacheBitmap.
	 */
	private ArrayList<PageCacheImageSource> pageSources = new ArrayList<PageCacheImageSource>();
	
	/**
	 * One row per page; each row is a ColumnLayout giving its column start and end positions,
	 * column extents, float rows and floating graphics.
	 */
	PageLayoutModel _pages = new PageLayoutModel ();
	
	/**
	 * Horizontal scroll in document pixels before zoom; the vertical counterpart _scrollY comes
	 * from the base class.
	 */
	int _scrollX;
	
	/**
	 * Page that drawContent starts from, set by updateValidZone from the page at the top of the
	 * scroll position.
	 */
	int firstValidPage;
	
	/**
	 * Page that restoreScrollPosition scrolls back to after a relayout, with savedScrollY as the
	 * offset from that page's top.
	 */
	int scrollTargetPage;
	
	/**
	 * Scroll limits computed lazily by getMaxScrollX and getMaxScrollY; -1 means stale, and
	 * resetValidZone sets both back to -1.
	 */
	int cachedMaxScrollX = -1;
	int cachedMaxScrollY = -1;
	
	/**
	 * Scratch result for computeLayout, findPageAt and computeMaxPageSize; each call overwrites
	 * it.
	 */
	OffsetPoint pageOffset = new OffsetPoint ();
	
	/**
	 * Filled by computeLayout to describe where a page sits in its row, so clearStalePages knows
	 * which edges of the view the cleared area may reach.
	 */
	static class ClearState
	{
		/**
		 * Clear from the top edge of the view.
		 */
		boolean clearToTop;
		
		/**
		 * Clear from the left edge of the view.
		 */
		boolean clearToLeft;
		
		/**
		 * Clear up to the right edge of the view.
		 */
		boolean clearToRight;
		
		/**
		 * Clear up to the bottom edge of the view.
		 */
		boolean clearToBottom;
		
		/**
		 * First page index to reset, inclusive.
		 */
		int firstClearPage;
		
		/**
		 * Last page index to reset, inclusive.
		 */
		int lastClearPage;
	}
	
	/**
	 * Shared scratch ClearState; computeLayout, clearStalePages and updateValidZone all overwrite
	 * it.
	 */
	ClearState clearState = new ClearState ();
	
	BoxRect tempRect = new BoxRect ();
	
	/**
	 * One cache per thread, because load and refresh change its contents and the PDF export and
	 * thumbnail code can run it apart from view drawing.
	 */
	ThreadLocal<SectionPropertiesCache> sectionProps = new ThreadLocal <SectionPropertiesCache>()
	{
		@Override
		protected SectionPropertiesCache initialValue ()
		{
			return createSectionProperties ();
		}
		
		protected SectionPropertiesCache createSectionProperties ()
		{
			return new SectionPropertiesCache ();
		}
	};
	
	/**
	 * Actual scale from document pixels to view pixels, kept within 0.1..1.5 by clampZoom.
	 */
	private float _zoom = 0.25f;
	
	/**
	 * Zoom the user asked for: a positive factor, or -1 for fit width and -2 for fit page. It
	 * starts at -1, so the first setZoom from onLayout fits the page width.
	 */
	private float requestedZoom = -1.0f;
	
	private Rect tempSrcRect = new Rect ();
	
	private RectF tempDstRect = new RectF ();
	
	/**
	 * Drawer used only by drawTextBoxRange for header, footer and float text; calls on it are made
	 * while holding its lock.
	 */
	protected BoxDrawer boxRenderer = new TableAwareBoxMaster ();
	
	public PageView (Host host, CanvasRenderer renderer, boolean editable)
	{
		super (host, renderer, editable);
		
		boxRenderer.setLayoutMode (true);
		
		// The renderer draws at scale 1, and zoom is applied separately through setCanvasScale and
		// the toView conversions.
		this.renderer.setScale (1);
		
		// Used in super.onDraw
		bgPaint.setColor (0);
	}
	
	/**
	 * Export starts at once only when the whole document is already laid out. Otherwise
	 * onSizeChanged reports layout progress through updateExportProgress, which starts the export
	 * once the layout reaches the document length.
	 */
	public void startPdfExport (Uri uri, PdfExportListener listener)
	{
		pdfExporter = new PdfExporter (uri, listener);
		
		if (boxZone.isFullLayout ())
		{
			pdfExporter.startExport ();
		}
	}
	
	public void startPdfExportToStream (OutputStream stream, PdfExportListener listener, PdfExportTask.PageRangeSource pageRanges)
	{
		pdfExporter = new PdfExporter (stream, listener, pageRanges);
		
		if (boxZone.isFullLayout ())
		{
			pdfExporter.startExport ();
		}
	}
	
	/**
	 * Cancels any running export and drops the reference, which makes isIdle depend only on the
	 * base class again.
	 */
	public void cancelExport ()
	{
		if (pdfExporter != null)
		{
			pdfExporter.cancel ();
			pdfExporter = null;
		}
	}
	
	/**
	 * The view does not count as idle while an exporter is set.
	 */
	@Override
	public boolean isIdle ()
	{
		return pdfExporter == null && super.isIdle ();
	}
	
	/**
	 * Export task that draws each page with its own drawer and canvas. Progress is split in two:
	 * layout progress first fills 0..progressOffset, then each written page moves it toward 100.
	 */
	protected class PdfExporter extends PdfExportTask
	{
		/**
		 * Layout position at the first progress report, or -1 before any. Volatile because layout
		 * callbacks set it and the export thread reads progressOffset.
		 */
		private volatile int progressBase = -1;
		private volatile int progressOffset = 0;
		
		public PdfExporter (Uri uri, PdfExportListener listener)
		{
			super (PageView.this.renderer.getContext (), uri, listener);
		}
		
		public PdfExporter (OutputStream stream, PdfExportListener listener, PdfExportTask.PageRangeSource ranges)
		{
			super (PageView.this.renderer.getContext (), stream, listener, ranges);
		}
		
		/**
		 * Picks a bitmap-backed canvas when the output draws through a callback, and a direct PDF
		 * canvas otherwise. Pages are written and the document ended only when a listener is
		 * present.
		 */
		protected void writeDocument (PdfOutput pdfWriter)
		{
			PageCanvas content;
			
			if (pdfWriter instanceof PdfDrawableOutput)
			{
				content = new PdfImageCanvas (renderer.getContext (), renderer.getDocument (), renderer.getImageManager ());
				
				final PageCanvas drawCanvas = content;

				PdfDrawableOutput.DrawCallback callback = new PdfDrawableOutput.DrawCallback()
				{
					@Override
					public void draw (Canvas canvas)
					{
						((PdfImageCanvas) drawCanvas).setCanvas (canvas);
					}
					
					@Override
					public int getResolution()
					{
						// Bitmap output resolution: 144 scaled by the display density, the same
						// factor exportPage passes to beginPage.
						return (int) (renderer.getDisplayMetrics ().density * 144.0);
					}
					
					@Override
					public Context getContext ()
					{
						return renderer.getContext ();
					}
				};
				((PdfDrawableOutput) pdfWriter).setCallback (callback);
			}
			else
			{
				content = new PdfCanvas (renderer.getContext (), renderer.getDocument (), renderer.getImageManager (), (PdfWriter) pdfWriter);
			}
				
			// A drawer separate from the view's, with no background and tiny borders, so exporting
			// leaves the on-screen drawer alone.
			BoxDrawer drawer = new TableAwareBoxMaster (PageView.this, content, boxTree, textDocument, documentModel);
			drawer.setDrawBackground (false);
			drawer.setLayoutMode (true);
			drawer.setRightToLeftDefault (false);
			drawer.setTinyBorders (true);
			pdfWriter.beginDocument ();

			if (listener != null)
			{
				int pageCount = _pages.getRowCount ();
				
				if (pageRanges != null)
				{
					int numRanges = pageRanges.getRangeCount ();
					
					for (int k = 0; k < numRanges; k++)
					{
						int rangeStart = pageRanges.getRangeStart (k);
						int rangeEnd = pageRanges.getRangeEnd (k);
						
						// An open-ended range ignores its bounds and covers every page, from 0 to
						// pageCount - 1.
						if (pageRanges.isOpenEnded (k))
						{
							rangeStart = 0;
							rangeEnd = pageCount - 1;
						}

						for (int n = rangeStart; n <= rangeEnd; n++)
						{
							// Page numbers past the laid-out page count are not exported.
							if (n < pageCount)
							{
								exportPage (pdfWriter, n, drawer, content, pageCount);
							}
							else
							{
								assert (false);
							}
						}
					}
				}
				else
				{
					int pageCount1 = _pages.getRowCount ();
					
					for (int n = 0; n < pageCount1; n++)
					{
						exportPage (pdfWriter, n, drawer, content, pageCount);
					}
				}
				
				pdfWriter.endDocument ();
			}
		}

		/**
		 * Loads the page's section, starts a PDF page of that section's size in pixels, and draws
		 * the content with pdfExport set and an unbounded Y band so nothing is culled. With
		 * progressOffset 50 and 4 pages, the progress after page index 1 is 50 + 2 * 50 / 4 = 75.
		 */
		private void exportPage (PdfOutput pdfWriter, int pageIndex, BoxDrawer drawer, PageCanvas content, int pageCount)
		{
			SectionPropertiesCache sectionProps1 = sectionProps.get ();
			sectionProps1.load (documentModel, textDocument, getSectionIndex (pageIndex));
			pdfWriter.beginPage (renderer.tenthsToPixels (sectionProps1.getPageWidth ()), renderer.tenthsToPixels (sectionProps1.getPageHeight ()), renderer.getDisplayMetrics ().density
					* 144.0f);
			drawPageContent (content, drawer, 0, 0, pageIndex, Integer.MIN_VALUE, Integer.MAX_VALUE, true);
			pdfWriter.endPage ();
			setProgress (progressOffset + (pageIndex + 1) * (100 - progressOffset) / pageCount);
		}
		
		/**
		 * Reports layout progress, scaled into 0..progressOffset, on the UI thread. When current
		 * reaches total the export proper starts there. For example, with a first report at 200 of
		 * 1000 the offset is 50 - 200 * 50 / 1000 = 40, and a later report at 600 gives (600 -
		 * 200) * 40 / 800 = 20.
		 */
		private void updateExportProgress (final int current, final int total)
		{
			final PdfExportListener listener = this.listener;
			if (listener != null)
			{
				if (progressBase < 0)
				{
					progressBase = current;
					progressOffset = total > 0 ? 50 - progressBase * 50 / total : 0;
				}
				
				// When total is not above the base, the range would be empty or negative, so the
				// value is 0.
				final int value = total > progressBase ? (current - progressBase) * progressOffset / (total - progressBase) : 0;
				
				listener.runOnUiThread (new Runnable ()
				{
					@Override
					public void run ()
					{
						// The listener is re-read on the UI thread, so a listener that was cleared
						// in the meantime receives nothing.
						PdfExportListener listener2 = PdfExporter.this.listener;
						
						if (listener2 != null)
						{
							listener2.onProgress (value);
							
							if (current == total)
							{
								startExport ();
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Volatile because it is set from the UI side and read in onSizeChanged and isIdle.
	 */
	private volatile PdfExporter pdfExporter;
	
	/**
	 * The layout fills the shared _pages model and measures with a copy of the renderer, so canvas
	 * changes made while drawing do not affect it.
	 */
	@Override
	protected BoxLayout createLayout ()
	{
		PageBoxLayout pageLayout = new PageBoxLayout (_pages);
		
		pageLayout.setRenderer (renderer.copy ());
		
		return pageLayout;
	}
	
	protected void resetValidZone ()
	{
		cachedMaxScrollX = -1;
		cachedMaxScrollY = -1;
	}
	
	/**
	 * Cached limits are reset and viewRect is updated before the base layout, so the setZoom that
	 * follows computes fit zooms from the new size. Re-applying requestedZoom keeps a fit mode in
	 * force after a resize.
	 */
	@Override
	public void onLayout (int left, int top, int right, int bottom, boolean changed, int w)
	{
		resetValidZone ();
		
		viewRect.set (left, top, right, bottom);
		
		super.onLayout (left, top, right, bottom, changed, w);
		
		setZoom (requestedZoom);
		
		if (pendingScroll)
		{
			scrollToSelection ();
		}
	}
	
	/**
	 * endY is the document-space bottom of the view. With a view height of 800, zoom 0.5 and
	 * _scrollY 1000 it is 1000 + 1600 = 2600, so pages whose top lies below that are not drawn.
	 */
	@Override
	protected void drawContent (int width, int height)
	{
		int startPos = firstValidPage;
		
		int endY = _scrollY + (int) ((viewRect.height ()) / _zoom);
		
		drawVisiblePages (width, height, startPos, Integer.MAX_VALUE, endY, true);
		
		frameBuffer.flush ();
		frameBuffer.setDirty (false);
	}
	
	/**
	 * With reset, fills the whole view gray and draws from startPos until a page's top passes
	 * maxY. Without reset, and when the range covers more than one page, clearStalePages clears
	 * and widens it first. startX and startY are added to every page offset.
	 */
	private void drawVisiblePages (int startX, int startY, int startPos, int endPos, int maxY, boolean reset)
	{
		boolean exitLoop = false;
		
		int count = getPageCount ();
		
		if (count > 0)
		{
			// endPos is clamped to the last page so that a caller's Integer.MAX_VALUE stops at the
			// page count.
			if (endPos > count - 1)
			{
				endPos = count - 1;
			}
			
			if (reset)
			{
				tempRect.set (viewRect.left, viewRect.top, viewRect.width (), viewRect.height ());
				renderer.setColor (0xFF666666);
				renderer.fillRect (tempRect);
			}
			else
			{
				
				if (startPos != endPos)
				{
					clearStalePages (startX, startY, startPos, endPos);
					
					// clearStalePages replaces the range with the pages whose area it actually
					// cleared, for example whole rows.
					startPos = clearState.firstClearPage;
					endPos = clearState.lastClearPage;
				}
				
			}
			
			int pageIndex = startPos;
			
			while (!exitLoop && pageIndex < count && pageIndex <= endPos)
			{
				computeLayout (pageIndex, pageOffset, null);
				
				int offsetX = startX + pageOffset._x;
				int offsetY = startY + pageOffset._y;
				
				// The loop stops at the first page that starts below maxY; pages further on are
				// not checked.
				if (offsetY > maxY)
				{
					exitLoop = true;
				}
				else
				{
					// Positions are passed relative to the scroll origin in document pixels;
					// drawPage multiplies them by _zoom itself.
					drawPage (renderer, pageDrawer, (offsetX - _scrollX), (offsetY - _scrollY), pageIndex);
				}
				
				pageIndex++;
			}
		}
	}
	
	/**
	 * While layout is still partial, only pages up to the one containing the selection end are
	 * counted, and none when that end is 0. Once layout is full, every row counts.
	 */
	private int getPageCount ()
	{
		int count;
		if (boxZone.isFullLayout ())
		{
			count = _pages.getRowCount ();
		}
		else
		{
			int end = boxZone.getSelectionEnd ();
			count = end > 0 ? _pages.findRowForStart (end) + 1 : 0;
		}
		return count;
	}
	
	/**
	 * Fills the view area behind pages startPage..endPage with gray, converting the page corners
	 * to view pixels. When the pages fall on different rows it clears whole rows, and it writes
	 * the pages it cleared back into clearState.
	 */
	private void clearStalePages (int startX, int startY, int startPage, int endPage)
	{
		boolean clearToTop;
		boolean clearToLeft;

		computeLayout (startPage, pageOffset, clearState);
		int firstPage = clearState.firstClearPage;

		int px0 = pageOffset._x;
		int py0 = pageOffset._y;
		
		clearToTop = clearState.clearToTop;
		clearToLeft = clearState.clearToLeft;
		
		int lastPage = Math.min (endPage, getPageCount () - 1);
		
		computeLayout (lastPage, pageOffset, clearState);
		
		int lastClearPage;

		// Different Y offsets mean the range spans rows. The clear then reaches both side edges
		// and runs to the end of the last page's row, while firstPage stays at the first row's
		// first page as set by computeLayout.
		if (py0 != pageOffset._y)
		{
			// Pages span several rows, clear whole rows
			clearState.clearToRight = true;
			lastClearPage = clearState.lastClearPage;
			clearToLeft = true;
		}
		else
		{
			// On one row, only the requested pages are cleared.
			lastClearPage = lastPage;
			firstPage = startPage;
		}
		
		int px1 = pageOffset._x;
		int py1 = pageOffset._y;
		
		// Where the area stops short of the bottom or right view edge, it is extended by the last
		// page's height or width so that the last page is fully covered.
		if (!clearState.clearToBottom || !clearState.clearToRight)
		{
			// Discover page render dimensions
			SectionPropertiesCache sectionProps1 = sectionProps.get ();
			int sectionIdx = getSectionIndex (lastPage);
			sectionProps1.load (documentModel, textDocument, sectionIdx);
			int pageHeight = sectionProps1.getPageHeight ();
			int pageWidth = sectionProps1.getPageWidth ();
			
			if (!clearState.clearToBottom)
			{
				py1 += renderer.tenthsToPixels (pageHeight);
			}
			
			if (!clearState.clearToRight)
			{
				px1 += renderer.tenthsToPixels (pageWidth);
			}
		}
		
		int clearTop = clearToTop ? 0 : toViewY (py0);
		
		int clearLeft = clearToLeft ? 0 : toViewX (px0, 0, null);
		
		int clearHeight = clearState.clearToBottom ? viewRect.height () : toViewY (py1);
		
		int clearWidth = clearState.clearToRight ? viewRect.width () : toViewX (px1, 0, null);

		if (DebugFlags.DEBUG)
		{
			Log.d (TAG, "Clear pages " + startPage + " - " + lastPage + " " + (clearToTop ? "clearToTop " : "") + (clearToLeft ? "clearToLeft " : "") + (clearState.clearToBottom ? "clearToBottom " : "")
					+ (clearState.clearToRight ? "clearToRight" : ""));
		}
		
		// clearWidth and clearHeight hold right and bottom view coordinates here, and BoxRect.set
		// takes a width and height, so right minus left is passed, plus 2 to cover one pixel on
		// each side.
		tempRect.set (startX + clearLeft - 1, startY + clearTop - 1, clearWidth + startX - clearLeft + 2, clearHeight + startY - clearTop + 2);

		renderer.setColor (0xFF666666);
		renderer.fillRect (tempRect);
		
		clearState.firstClearPage = firstPage;
		clearState.lastClearPage = lastClearPage;
	}

	@Override
	protected void drawCursor ()
	{
		// Nothing can be painted before the base class has created pageDrawer.
		if (pageDrawer == null)
		{
			return;
		}
		
		// The cursor is read under its own lock, the same lock onPointerMove holds while it
		// changes the cursor.
		synchronized (cursor)
		{
			if (cursor.isValid ())
			{
				paintCursor (cursor, useFastDraw ? 4 : drawFlags);
			}
		}
		
	}
	
	/**
	 * A page covering less than half the view area is drawn from a cached bitmap, created on a
	 * miss. Larger pages, and pages whose bitmap could not be made, are drawn directly into the
	 * canvas, clipped to the visible band. For an 800x600 view the cutoff is 240000 pixels, so a
	 * 300x400 zoomed page (120000) is cached.
	 */
	protected void drawPage (CanvasRenderer canvas, BoxDrawer drawer, int x, int y, int page)
	{
		long t0 = 0;
		if (DebugFlags.DEBUG)
		{
			Log.v (TAG, "Draw page " + page);
			t0 = System.currentTimeMillis ();
		}

		int sectionIdx = getSectionIndex (page);

		SectionPropertiesCache sectionProps1 = sectionProps.get ();

		sectionProps1.load (documentModel, textDocument, sectionIdx);

		int pageHeight = sectionProps1.getPageHeight ();
		int pageWidth = sectionProps1.getPageWidth ();

		float pageBitmapHeight = canvas.tenthsToPixels (pageHeight) * _zoom;
		float pageBitmapWidth = canvas.tenthsToPixels (pageWidth) * _zoom;

		Bitmap pageBitmap = null;

		if (pageBitmapHeight * pageBitmapWidth < (viewRect.width () * viewRect.height ()) / 2)
		{
			pageBitmap = getCachedBitmap (canvas, page);

			if (pageBitmap == null)
			{
				// Two tries. An OutOfMemoryError drops the whole page cache before the retry;
				// other errors simply retry once. After two failures the page is drawn directly.
				int attempts = 2;
				while (attempts > 0)
				{
					pageBitmap = null;
					try
					{
						try
						{
							pageBitmap = Bitmap.createBitmap ((int) pageBitmapWidth, (int) pageBitmapHeight, Bitmap.Config.ARGB_4444);
							if (DebugFlags.DEBUG)
							{
								Log.d (TAG, "Created bitmap for page " + page);
								Log.d (TAG, String.format ("On time +%dms", (int) (System.currentTimeMillis () - t0)));
							}
							// A copy of the renderer draws into the bitmap at the current zoom,
							// and the drawer is pointed at it. The finally block points the drawer
							// back at the view canvas on every path.
							CanvasRenderer canvas2 = canvas.copy ();
							canvas2.setCanvas (new Canvas (pageBitmap));
							canvas2.setCanvasScale (_zoom);
							drawer.setCanvas (canvas2);

							// Page origin 0,0 and a 0..100000 band make the whole page render into
							// the bitmap.
							drawPageContent (canvas2, drawer, 0, 0, page, 0, 100000, false);
							if (DebugFlags.DEBUG)
							{
								Log.d (TAG, String.format ("Page drawn in bitmap on +%dms", (int) (System.currentTimeMillis () - t0)));
							}
							cacheBitmap (canvas, page, pageBitmap);
							if (DebugFlags.DEBUG)
							{
								Log.d (TAG, String.format ("Bitmap added in cache on +%dms", (int) (System.currentTimeMillis () - t0)));
							}
							attempts = 0;
						}
						catch (OutOfMemoryError e)
						{
							if (pageBitmap != null)
							{
								pageBitmap.recycle ();
							}
							pageBitmap = null;

							if (DebugFlags.DEBUG)
							{
								Log.d (TAG, "No memory for page bitmap cache.");
							}
							clearBitmapCache (canvas);

							attempts--; // Retry after clearing the cache
						}
						catch (Throwable e)
						{
							e.printStackTrace ();
							if (pageBitmap != null)
							{
								pageBitmap.recycle ();
							}
							pageBitmap = null;

							attempts--;
						}
					}
					finally
					{
						drawer.setCanvas (canvas);
					}

				}
			}

			if (pageBitmap != null)
			{
				if (DebugFlags.DEBUG)
				{
					Log.d (TAG, "Draw page from cache " + page);
				}
				Rect bmpRect = tempSrcRect;
				RectF dstRect = tempDstRect;

				// The source rectangle ends one pixel short of the bitmap's width and height.
				bmpRect.set (0, 0, pageBitmap.getWidth () - 1, pageBitmap.getHeight () - 1);
				// x and y are document offsets from the scroll origin, so multiplying by _zoom
				// gives view pixels. The bitmap is then scaled into the page's zoomed size.
				dstRect.set (x * _zoom, y * _zoom, x * _zoom + pageBitmapWidth, y * _zoom + pageBitmapHeight);
				canvas.drawBitmapRect (pageBitmap, bmpRect, dstRect, null);
			}
		}
		
		if (pageBitmap == null)
		{
			// The visible band in unzoomed document units, with the bottom rounded up. For
			// example, a view with top 0 and bottom 799 at zoom 0.5 gives 0..1599.
			int topVisible = (int) (viewRect.top / _zoom);
			int bottomVisible = (int) (viewRect.bottom / _zoom + .999f);

			// Pages with no overlap with the band are skipped entirely.
			if (y + (pageBitmapHeight / _zoom) >= topVisible && y <= bottomVisible)
			{

				// The save and restore keep the zoom scale set here from reaching later drawing on
				// the shared canvas.
				int save = canvas.save ();
				try
				{
					
					canvas.setCanvasScale (_zoom);
					
					drawPageContent (canvas, drawer, x, y, page, topVisible, bottomVisible, false);
				}
				finally
				{
					canvas.restoreToCount (save);
				}
			}
		}
		
		if (DebugFlags.DEBUG)
		{
			Log.d (TAG, String.format ("Drawn for %dms", (int) (System.currentTimeMillis () - t0)));
		}

	}
	
	/**
	 * Returns null when the page has no key yet or the image manager no longer holds its bitmap.
	 */
	private Bitmap getCachedBitmap (CanvasRenderer canvas, int page)
	{
		if (pageSources.size () > page)
		{
			IImageSource ims = pageSources.get (page);
			if (ims != null)
			{
				Bitmap bmap = canvas.getImageManager ().loadBitmap (ims);
				return bmap;
			}
		}
		return null;
	}
	
	/**
	 * Pads the list with nulls up to the page index and reuses the page's existing key, so each
	 * page keeps one key across stores.
	 */
	private void cacheBitmap (CanvasRenderer canvas, int page, Bitmap bitmap)
	{
		while (page >= pageSources.size ())
		{
			pageSources.add (null);
		}

		PageCacheImageSource ims = pageSources.get (page);
		if (ims == null)
		{
			ims = new PageCacheImageSource ();
			pageSources.set (page, ims);
		}

		canvas.getImageManager ().storeBitmap (ims, bitmap);
	}
	
	/**
	 * Removes every page's bitmap from the image manager but keeps the key objects, so a later
	 * cacheBitmap reuses them. A null renderer makes this do nothing.
	 */
	private void clearBitmapCache (CanvasRenderer canvas)
	{
		if (canvas != null)
		{
			for (PageCacheImageSource ims : pageSources)
			{
				canvas.getImageManager ().removeBitmap (ims);
			}
		}
	}
	
	/**
	 * Serves only as an identity key for the image manager; it gives no stream, MIME type or image
	 * info, so its bitmap exists only while the manager keeps it.
	 */
	static class PageCacheImageSource implements IImageSource
	{
		private static final long serialVersionUID = 1L;
		
		@Override
		public InputStream openInputStream ()
		{
			return null;
		}
		
		@Override
		public String getMimeType ()
		{
			return null;
		}
		
		public ImageInfo getImageInfo ()
		{
			return null;
		}
	}
	
	/**
	 * Paints one page with its origin at x,y in pixels. Unless exporting it draws the background
	 * fill, then clips to the page and draws the header and footer, the behind-text graphics, each
	 * column's lines and float rows, and the in-front graphics. It then removes the clip and,
	 * unless exporting, outlines the page. Content outside minY..maxY is skipped. Margins and
	 * insets stay in tenths until they are converted.
	 */
	protected void drawPageContent (PageCanvas canvas, BoxDrawer drawer, int x, int y, int page, int minY, int maxY, boolean pdfExport)
	{
		int start = getSectionIndex (page);
		ColumnLayout pageBlock = _pages.getRow (page);
		SectionPropertiesCache sectionProps1 = sectionProps.get ();
		sectionProps1.load (documentModel, textDocument, start);

		int pageHeight = sectionProps1.getPageHeight ();
		int pageWidth = sectionProps1.getPageWidth ();

		float pageHeightF = canvas.tenthsToPixels (pageHeight);
		float pageWidthF = canvas.tenthsToPixels (pageWidth);

		// Top and bottom insets are the larger of the section margin and the space the header or
		// footer block needs.
		int topMargin = getTopInset (sectionProps1, pageBlock, page);
		int horizontalMargin = sectionProps1.getLeftMargin ();

		int bottomMargin = getBottomInset (sectionProps1, pageBlock, page);

		int rightMargin = sectionProps1.getRightMargin ();

		// Content bottom in pixels from the page top, rounded up. Float rows are stacked upward
		// from it.
		int contentHeight = (int) (canvas.tenthsToPixels (pageHeight - bottomMargin) + .999);

		BoxRect pageRect = new BoxRect (x, y, (int) (pageWidthF + x), (int) (pageHeightF + y));
		
		if (!pdfExport)
		{
			// -1 stays the fill color when the document properties supply no color.
			int bgcolor = -1;
			
			FillProperties docProps = null;
			
			ElementProperties docElProps = documentModel.getDocumentProperties ();
			
			if (docElProps != null)
			{
				// The color comes from a fill container among the document properties. When that
				// fill also has an int property 2217, the drawer paints the full fill over the
				// page as well.
				ContainerProperty prop = (ContainerProperty) docElProps.getProperty (606);
				if (prop != null)
				{
					docProps = (FillProperties) prop.getProperties ();
					ColorProperty cProp = (ColorProperty) docProps.getProperty (2221);
					
					if (cProp != null)
					{
						bgcolor = cProp.getColor ();
					}
				}
			}
			
			canvas.setColor (bgcolor);
			canvas.fillRect (pageRect);
			
			if (docProps != null)
			{
				IntProperty patternProp = (IntProperty) docProps.getProperty (2217);

				if (patternProp != null)
				{
					drawer.drawFill (docProps, new RectF (pageRect.left, pageRect.top, pageRect.right, pageRect.bottom));
				}
			}
		}
		
		canvas.save ();
		// The clip keeps header, footer, column and floating content inside the page rectangle
		// until the restore near the end.
		canvas.clipBounds (pageRect);

		{
			// Draw page header block
			HeaderFooterBlock block = getHeaderBlock (sectionProps1, pageBlock, page);
			
			if (block != null)
			{
				// Header and footer are painted with canvas alpha 127, and the alpha is set back
				// to 0 afterwards.
				canvas.setAlpha (127);
				int blockX = horizontalMargin;
				
				// The header sits its block offset below the page top.
				int blockY = y + block.getOffset ();
				
				if (blockY + block.getHeight () >= minY && blockY <= maxY)
				{
					drawTextBox (canvas, block.getBoxTree (), x + (int) (canvas.tenthsToPixels (blockX)), blockY, (int) (canvas.tenthsToPixels (sectionProps1.getContentWidth ()) + 0.99f),
							block.getHeight (), pageRect, page);
				}

				if (block.getFloatingObjects () != null)
				{
					// Page markers carry the 1-based page number and the total page count while
					// the block's floating objects are drawn, then are switched off again.
					drawer.setPageMarker (true, page + 1, getPageCountValue ());
					drawFloatingObjects (drawer, block.getFloatingObjects (), x, y, minY, maxY);
					drawer.setPageMarker (false, page + 1, getPageCountValue ());
				}
				
				canvas.setAlpha (0);
			}
		}
		
		{
			// Draw page footer block
			HeaderFooterBlock block = getFooterBlock (sectionProps1, pageBlock, page);
			
			if (block != null)
			{
				canvas.setAlpha (127);
				int blockX = horizontalMargin;
				
				// The footer is measured up from the page bottom. With a page height of 1100 px,
				// an offset of 40 and a height of 60, it starts at y + 1000.
				int blockY = y + (int) canvas.tenthsToPixels (pageHeight) - block.getOffset () - block.getHeight ();
				
				if (blockY + block.getHeight () >= minY && blockY <= maxY)
				{
					drawTextBox (canvas, block.getBoxTree (), x + (int) (canvas.tenthsToPixels (blockX)), blockY, (int) (canvas.tenthsToPixels (sectionProps1.getContentWidth ()) + 0.99f),
							block.getHeight (), pageRect, page);
				}
				
				if (block.getFloatingObjects () != null)
				{
					drawer.setPageMarker (true, page + 1, getPageCountValue ());
					drawFloatingObjects (drawer, block.getFloatingObjects (), x, y, minY, maxY);
					drawer.setPageMarker (false, page + 1, getPageCountValue ());
				}
				
				canvas.setAlpha (0);
			}
		}
		
		// A page may hold columns from several sections. curPageSectionIdx indexes the columns of
		// the current section, and the widths and positions arrays are loaded only when that
		// section has more than one column.
		int pageColumnsCount = pageBlock.getColumnCount ();
		int curPageSectionIdx = 0;
		int curPageSectionColumnCount = sectionProps1.getColumnCount ();
		int[] pageCols = null;
		int[] pageColsPos = null;
		
		if (curPageSectionColumnCount > 1)
		{
			pageCols = sectionProps1.getColumnWidths ();
			pageColsPos = sectionProps1.getColumnPositions ();
		}
		
		// Tallest column height in the current section row
		int y_inc = 0;

		// Draw background floaters
		drawFloatingObjects (drawer, pageBlock.getBehindTextObjects (), x, y, minY, maxY);
		
		BoxRect columnRect = new BoxRect ();
		BoxRect visibleRect = new BoxRect ();
		
		for (int curPageCol = 0; curPageCol < pageColumnsCount; curPageCol++)
		{
			int blockWidth;
			int blockX;
			// Single column: the visible area is the whole page, and the text width is the page
			// width minus both margins, in tenths.
			if (pageCols == null)
			{
				visibleRect.copyFrom (pageRect);
				// Single column
				blockWidth = pageWidth - rightMargin - horizontalMargin;
				blockX = horizontalMargin;
			}
			else
			{
				// Multi-column: each column's visible area reaches halfway into the gaps on either
				// side. With positions 0 and 3000 and a first width of 2800, the gap is 200, so
				// column 0 ends and column 1 begins at 2900 tenths past the left margin.
				blockWidth = pageCols[curPageSectionIdx];
				
				int columnPos = pageColsPos[curPageSectionIdx];
				int visibleLeft = (int) canvas.tenthsToPixels (horizontalMargin);
				int colLeft = 0;
				int colRight = 0;
				if (curPageSectionIdx > 0)
				{
					int prevColWidth = pageCols[curPageSectionIdx - 1];
					
					int spacing = (pageColsPos[curPageSectionIdx] - pageColsPos[curPageSectionIdx - 1]);
					
					spacing -= prevColWidth;
					int prevRight = (columnPos - spacing / 2);
					colLeft = (int) canvas.tenthsToPixels (prevRight) + pageRect.left + visibleLeft;
					
				}
				else
				{
					colLeft = pageRect.left;
				}
				
				if (curPageSectionIdx < pageCols.length - 1)
				{
					int gapWidth = pageColsPos[curPageSectionIdx + 1] - columnPos;
					gapWidth -= blockWidth;
					int nextLeft = columnPos + blockWidth + gapWidth / 2;

					colRight = visibleLeft + pageRect.left + (int) canvas.tenthsToPixels (nextLeft);
				}
				else
				{
					colRight = pageRect.right;
				}
				
				visibleRect.set (colLeft, pageRect.top, colRight - colLeft, pageRect.bottom - pageRect.top);
				
				// Column position is relative to the left margin, so the margin is added to get
				// the page-relative X in tenths.
				blockX = columnPos + horizontalMargin;
			}
			
			int end = pageBlock.getColumnEnd (curPageCol);
			int start2 = pageBlock.getColumnStart (curPageCol);
			
			int areaX = (int) canvas.tenthsToPixels (blockX);
			int areaY = (int) canvas.tenthsToPixels (topMargin);
			
			int areaWidth = (int) (canvas.tenthsToPixels (blockWidth) + .999);
			
			int areaHeight = 0;
			
			// A start of -1 marks a column with no text; its lines are not drawn.
			if (start2 != -1)
			{
				// The value from getColumnWidth is used as the column's drawn height. When it is
				// -1 it is taken from the next page's first column end minus this column's end, or
				// else from the box tree's height to the end of the document.
				areaHeight = pageBlock.getColumnWidth (curPageCol);
				if (areaHeight == -1)
				{
					if (page < getPageCount () - 1)
					{
						ColumnLayout nextPageBlock = _pages.getRow (page + 1);
						
						int nextEnd = nextPageBlock.getColumnEnd (0);
						if (nextEnd != -1)
						{
							areaHeight = nextEnd - end;
						}
					}
					
					if (areaHeight == -1)
					{
						areaHeight = boxTree.getRangeHeight (start2, boxTree.getDocumentLength ());
					}
					
				}
				
				// Lines are drawn only when the column band overlaps minY..maxY, and the visible
				// rectangle is trimmed to that band.
				if (y + areaY <= maxY && y + areaY + areaHeight >= minY)
				{
					columnRect.set (x + areaX, y + areaY, areaWidth, Math.min ((contentHeight - areaY), areaHeight));
					
					if (visibleRect.top < minY)
					{
						visibleRect.top = minY;
					}
					
					if (visibleRect.bottom > maxY)
					{
						visibleRect.bottom = maxY;
					}
					
					if (DebugFlags.DEBUG)
					{
						System.out.println ("columnRect: " + columnRect);
						System.out.println ("visibleRect: " + visibleRect);
					}
					
					drawer.setClipRects (columnRect, visibleRect);
					drawer.drawLines (x + areaX, y + areaY, start2, areaHeight, boxZone.getSelectionEnd (), true);
				}
			}
			
			// With full layout, float rows are always drawn. During partial layout they are drawn
			// only when the layout has reached the next page's start, so the last page is skipped.
			boolean drawFloatsPages;
			if (boxZone.isFullLayout ())
			{
				drawFloatsPages = true;
			}
			else
			{
				if (page < _pages.getRowCount () - 1)
				{
					int nextStart = getSectionIndex (page + 1);
					drawFloatsPages = boxZone.getSelectionEnd () >= nextStart;
				}
				else
				{
					drawFloatsPages = false;
				}
			}
			// Draw float objects
			
			if (drawFloatsPages)
			{
				// 150 tenths of space go before each float row group, with a black separator line
				// drawn halfway into that space.
				int endMargin = (int) renderer.tenthsToPixels (150);
				ArrayList<PageLine> channel = pageBlock.getRegularFloatRow (curPageCol);
				int regularFloatsHeight = ColumnLayout.sumFloatHeights (pageBlock.getRegularFloatRow (curPageCol));
				
				if (regularFloatsHeight != 0)
				{
					regularFloatsHeight += endMargin;
				}
				
				ArrayList<PageLine> channel2 = pageBlock.getFlaggedFloatRow (curPageCol);
				int flaggedFloatsHeight = ColumnLayout.sumFloatHeights (pageBlock.getFlaggedFloatRow (curPageCol));
				
				if (flaggedFloatsHeight != 0)
				{
					flaggedFloatsHeight += endMargin;
				}
				
				if (channel != null)
				{
					assert (channel.size () > 0);
					
					// Regular float rows sit just above the flagged ones at the bottom of the
					// content. With contentHeight 1000, regular rows of 200 and no flagged rows,
					// they start at y + 1000 - (200 + endMargin).
					int flY = y + (contentHeight - regularFloatsHeight - flaggedFloatsHeight);
					
					canvas.pen.setColor (0xFF000000);
					canvas.pen.setStrokeWidth (0);
					
					canvas.drawLine (x + areaX, flY + endMargin / 2, x + areaX + areaWidth, flY + endMargin / 2, canvas.pen);
					flY += endMargin;
					
					for (PageLine line : channel)
					{
						int height = line.getHeight ();
						// Only lines that the box tree reports as detached and that fall inside
						// the band are drawn, but every line's height still advances flY so
						// positions stay stacked.
						if (boxTree.isDetached (line.getTextRange (), 1))
						{
							Log.e (TAG, "_model.isValidRange " + line.getTextRange ());
							if (flY + height >= minY && flY <= maxY)
							{
								// The section mark text is set to the float's text only while its
								// box is drawn, then reset to empty.
								boxRenderer.setSectionMarkText (_pages.getFloatText (line.getId (), line.getTextPosition ()));
								drawTextBoxRange (canvas, line.getBoxTree (), x + areaX, flY, areaWidth, pageRect, page, height);
								boxRenderer.setSectionMarkText (CharClassifier.EMPTY_TEXT);
							}
						}
						flY += height;
					}
				}
				
				if (channel2 != null)
				{
					assert (channel2.size () > 0);
					
					int flY = y + (contentHeight - flaggedFloatsHeight);
					
					canvas.pen.setColor (0xFF000000);
					canvas.pen.setStrokeWidth (0);
					
					canvas.drawLine (x + areaX, flY + endMargin / 2, x + areaX + areaWidth, flY + endMargin / 2, canvas.pen);
					flY += endMargin;
					
					for (PageLine line : channel2)
					{
						int height = line.getHeight ();
						if (boxTree.isDetached (line.getTextRange (), 1) && flY + height >= minY && flY <= maxY)
						{
							boxRenderer.setSectionMarkText (_pages.getFloatText (line.getId (), line.getTextPosition ()));
							drawTextBoxRange (canvas, line.getBoxTree (), x + areaX, flY, areaWidth, pageRect, page, height);
							boxRenderer.setSectionMarkText (CharClassifier.EMPTY_TEXT);
						}
						flY += height;
					}
				}
			}
			
			// At the end of a section's columns, the section properties are reloaded at
			// startPositions for this column index. The next section's columns then start below
			// the tallest column so far, because topMargin grows by y_inc converted back to
			// tenths.
			if (curPageCol < pageColumnsCount - 1)
			{
				// Advance section-based variables here
				int startOffset2 = pageBlock.startPositions[curPageCol];
				y_inc = y_inc > areaHeight ? y_inc : areaHeight;
				
				if (curPageSectionIdx < curPageSectionColumnCount - 1)
				{
					curPageSectionIdx++;
				}
				else
				{
					sectionProps1.load (documentModel, textDocument, startOffset2);
					
					curPageSectionColumnCount = sectionProps1.getColumnCount ();
					
					if (curPageSectionColumnCount > 1)
					{
						pageCols = sectionProps1.getColumnWidths ();
						pageColsPos = sectionProps1.getColumnPositions ();
					}
					else
					{
						pageCols = null;
						pageColsPos = null;
					}
					
					topMargin += canvas.pixelsToTenths (y_inc);
					curPageSectionIdx = 0;
					y_inc = 0;
				}
			}
		}
		
		// Draw foreground floaters
		drawFloatingObjects (drawer, pageBlock.getInFrontObjects (), x, y, minY, maxY);
		
		// Restore clipping
		canvas.restore ();
		
		if (!pdfExport)
		{
			canvas.pen.setStrokeWidth (0);
			canvas.setColor (0xFF000000);
			canvas.strokeRect (pageRect);
		}
	}
	
	/**
	 * Bounds from computeBounds are relative to the page, so y is added before the band test.
	 * In-band objects are drawn at the page origin plus their stored offset.
	 */
	protected void drawFloatingObjects (BoxDrawer drawer, ArrayList<PageGraphicRef> behindObjects, int x, int y, int minY, int maxY)
	{
		if (behindObjects != null)
		{
			for (int k = 0; k < behindObjects.size (); k++)
			{
				PageGraphicRef behindObject = behindObjects.get (k);
				GraphicElement graphicElement = documentModel.getGraphicElement (behindObject._id);
				Rect objectBounds = behindObject.computeBounds (renderer, graphicElement);
				
				if (objectBounds.top + y > maxY || objectBounds.top + y + objectBounds.height () < minY)
				{
					// Shapes of type 4 are drawn even when out of the visible range
					if (!(graphicElement instanceof VectorGraphic && ((VectorGraphic) graphicElement).getShape ().getType () == 4))
						continue;
				}
				
				drawer.drawFloatingGraphic (behindObject.offsetX + x, behindObject.offsetY + y, graphicElement, behindObject._id, behindObject._textPos);
			}
		}
	}
	
	/**
	 * Records where to return after a relayout: the page at the top of the view, or the start of
	 * the next row when the view has scrolled further into the page than its height minus a
	 * quarter of the view height. With a 1100 px page and an 800 px view that threshold is 900.
	 * When the selection is empty, page 0 and section 0 are used.
	 */
	@Override
	protected void updateValidZone ()
	{
		if (boxTree != null)
		{
			int sectionIndex;
			int validPage = 0;
			int validPageY = 0;
			
			scrollTargetPage = 0;
			try
			{
				if (boxZone.getSelectionStart () != boxZone.getSelectionEnd ())
				{
					validPage = findPageAt (0, _scrollY, pageOffset);
					validPageY = pageOffset._y;
					
					float pageHeight = getPageHeightPx (validPage);
					int vh = (getViewBounds ().height () >> 2);
					float validY = pageHeight - vh;
					if (_scrollY - validPageY > validY)
					{
						computeLayout (validPage, pageOffset, clearState);
						scrollTargetPage = clearState.lastClearPage + 1;
						computeLayout (scrollTargetPage, pageOffset, clearState);
						validPageY = pageOffset._y;
					}
					else
					{
						scrollTargetPage = validPage;
					}
					
					// The section comes from the page at the scroll position, even when the target
					// moved to the next row.
					sectionIndex = getSectionIndex (validPage);
				}
				else
				{
					validPageY = 0;
					validPage = 0;
					sectionIndex = 0;
				}
			}
			catch (Exception e)
			{
				if (DebugFlags.DEBUG)
				{
					Log.d (TAG, "Exception at valid zone start: " + boxZone.getSelectionStart () + ", scroll y: " + _scrollY);
					e.printStackTrace ();
				}
				savedScrollY = _scrollY;
				sectionIndex = 0;
			}
			
			validStartSection = sectionIndex;
			firstValidPage = validPage;
			// Offset of the scroll from the target page's top; restoreScrollPosition adds it back
			// to that page's new Y.
			savedScrollY = _scrollY - validPageY;
			boxTree.setViewport (0, viewRect.height ());
		}
	}
	
	@Override
	protected void restoreScrollPosition ()
	{
		if (boxTree != null && textDocument != null)
		{
			// A target page that no longer exists sends the view to the bottom.
			if (scrollTargetPage >= getPageCount ())
				scrollTo (getScrollX (), getMaxScrollY ());
			else
			{
				computeLayout (scrollTargetPage, pageOffset, clearState);
				int px = getScrollX ();
				int py = pageOffset._y + savedScrollY;
				scrollTo (px, py);
			}
		}
	}
	
	/**
	 * Returns the text position at which section properties are loaded for a page. Pages whose
	 * start is -1 take the first column start of the nearest earlier page that has one, and 0 when
	 * none does.
	 */
	private int getSectionIndex (int page)
	{
		ColumnLayout row = _pages.getRow (page);
		int index = row.startPos;
		
		// Empty pages take the start of the nearest preceding page
		while (index == -1 && page > 0)
		{
			page--;
			row = _pages.getRow (page);
			index = row.getColumnStart (0);
		}
		return (index != -1) ? index : 0;
	}
	
	/**
	 * Finds the column under a point given relative to the page's content origin. It walks the
	 * page's sections as horizontal bands stacked by their tallest column. Within a multi-column
	 * band it picks the last column whose left edge lies before pixelX, using the midpoint of each
	 * gap: with positions 0 and 3000 and width 2800 that midpoint is 2900 tenths.
	 */
	private int findColumnAt (int page, int pixelX, int pixelY)
	{
		ColumnLayout pageBlock = _pages.getRow (page);
		int columnCount = pageBlock.getColumnCount ();
		
		if (columnCount == 1 || pageBlock.getColumnStart (0) == -1)
		{
			return 0;
		}
		SectionPropertiesCache sectionProps1 = sectionProps.get ();
		int tenthsX = renderer.pixelsToTenths (pixelX);
		int acc = 0;
		int i = 0;
		while (i < columnCount)
		{
			int start = pageBlock.getColumnStart (i);
			assert (start != -1);
			sectionProps1.load (documentModel, textDocument, start);
			int columnsInSection = sectionProps1.getColumnCount ();
			if (i + columnsInSection > columnCount)
			{
				columnsInSection = columnCount - i;
			}
			int maxWidth;
			if (columnsInSection > 1)
			{
				maxWidth = 0;
				int maxIdx = 0;
				int[] widths = sectionProps1.getColumnWidths ();
				int[] positions = sectionProps1.getColumnPositions ();
				for (int curCol = 0; curCol < columnsInSection; curCol++)
				{
					if (curCol > 0 && (tenthsX > ((positions[curCol] + positions[curCol - 1] + widths[curCol - 1]) / 2)))
					{
						maxIdx = curCol;
					}
					int w = pageBlock.getColumnWidth (i + curCol);
					if (w > maxWidth)
						maxWidth = w;
				}
				// The last multi-column band accepts any Y, so points below all bands land there.
				if (acc <= pixelY && pixelY < acc + maxWidth || i + columnsInSection == columnCount)
				{
					return i + maxIdx;
				}
			}
			else
			{
				maxWidth = pageBlock.getColumnWidth (i);
				if (acc <= pixelY && pixelY < acc + maxWidth)
				{
					return i;
				}
			}
			i += columnsInSection;
			acc += maxWidth;
		}
		return columnCount - 1;
	}
	
	/**
	 * Spacing is a fixed number of density-scaled pixels divided by zoom, so it stays the same on
	 * screen. At density 2 and zoom 0.5, 20 becomes 80 document pixels, which is 40 view pixels.
	 */
	private float getMarginY ()
	{
		return 20 * renderer.getDensity () / _zoom;
	}
	
	private float getPaddingY ()
	{
		return 10 * renderer.getDensity () / _zoom;
	}
	
	private float getPaddingX ()
	{
		return 10 * renderer.getDensity () / _zoom;
	}
	
	private float getGapX ()
	{
		return 20 * renderer.getDensity () / _zoom;
	}
	
	@Override
	public int getScrollX ()
	{
		return _scrollX;
	}
	
	@Override
	protected void scrollToPosition (int x, int y)
	{
		// Clamps both axes to the scroll limits, then records the target page through
		// updateValidZone before notifying listeners.
		prepareScroll ();
		if (x < getMinScrollX ())
			x = getMinScrollX ();
		if (x > getMaxScrollX ())
			x = getMaxScrollX ();
		if (y < getMinScrollY ())
			y = getMinScrollY ();
		if (y > getMaxScrollY ())
			y = getMaxScrollY ();
		_scrollX = x;
		_scrollY = y;
		updateValidZone ();
		notifyScrolled ();
	}
	
	/**
	 * Takes the widest page width and the tallest page height across all sections, stepping from
	 * each section's end to the next. When no section gives a size it falls back to the default
	 * section's int properties 303 and 302. Without a document the result is left unchanged.
	 */
	private void computeMaxPageSize (OffsetPoint result)
	{
		if (textDocument != null)
		{
			int textLength = textDocument.getTextLength ();

			SectionPropertiesCache sectionProps1 = sectionProps.get ();
			
			int pageWidthTenths = 0;
			int pageHeightTenths = 0;
			
			for (int p = 0; p < textLength;)
			{
				sectionProps1.load (documentModel, textDocument, p);
				
				int pageWidth = sectionProps1.getPageWidth ();
				int pageHeight = sectionProps1.getPageHeight ();
				
				if (pageWidth > pageWidthTenths)
				{
					pageWidthTenths = pageWidth;
				}
				
				if (pageHeight > pageHeightTenths)
				{
					pageHeightTenths = pageHeight;
				}
				
				p = sectionProps1.getEndPosition () + 1;
			}
			
			if (pageWidthTenths == 0)
			{
				pageWidthTenths = SectionProperties.defaultSection.getIntProperty (303, 0);
			}

			if (pageHeightTenths == 0)
			{
				pageHeightTenths = SectionProperties.defaultSection.getIntProperty (302, 0);
			}
			
			result._x = pageWidthTenths;
			result._y = pageHeightTenths;
		}
	}
	
	/**
	 * The largest scroll is the widest page plus padding on both sides, minus the view width in
	 * document pixels. A 1200 px page with 20 px padding gives 1241; with a 1080 px view at zoom 1
	 * the limit is 161. Negative results become 0.
	 */
	@Override
	public int getMaxScrollX ()
	{
		int result = 0;
		if (textDocument != null)
		{
			if (cachedMaxScrollX != -1)
			{
				result = cachedMaxScrollX;
			}
			else
			{
				computeMaxPageSize (pageOffset);
				
				int maxWidth = pageOffset._x;
				float paddingX2 = getPaddingX () * 2;
				int docWidth = (int) (renderer.tenthsToPixels (maxWidth) + paddingX2 + 1);
				float winWidth = getViewBounds ().width () / _zoom;
				result = (int) (docWidth - winWidth);
				if (result < 0)
					result = 0;
				cachedMaxScrollX = result;
			}
		}
		return result;
	}
	
	/**
	 * The largest scroll is the bottom of the last page plus bottom padding, minus the view height
	 * in document pixels, and never below 0.
	 */
	@Override
	public int getMaxScrollY ()
	{
		int result = 0;
		if (textDocument != null)
		{
			if (cachedMaxScrollY != -1)
			{
				result = cachedMaxScrollY;
			}
			else
			{
				int pageCount = getPageCount ();
				
				if (pageCount == 0)
				{
					cachedMaxScrollY = 0;
				}
				else
				{
					computeLayout (pageCount - 1, pageOffset, null);
					
					int sectionIdx = getSectionIndex (pageCount - 1);
					SectionPropertiesCache sectionProps1 = sectionProps.get ();
					sectionProps1.load (documentModel, textDocument, sectionIdx);
					
					int pageHeight = sectionProps1.getPageHeight ();
					result = (int) (renderer.tenthsToPixels (pageHeight) + pageOffset._y + getPaddingY () - (getViewBounds ().height () / _zoom));
					
					if (result < 0)
						result = 0;
					
					cachedMaxScrollY = result;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public void setZoom (float requestedZoom)
	{
		setZoomInternal (requestedZoom, true);
	}
	
	/**
	 * Positive zooms near a fit value snap to -1 or -2, so a fit mode survives resizes. The fit
	 * modes are then resolved and the result clamped. When the scale actually changes, layout and
	 * scroll caches are reset, bitmaps are dropped unless clearCache is false, and the scroll is
	 * restored. The listener is told the effective zoom on each call that has a document.
	 */
	public void setZoomInternal (float requestedZoom, boolean clearCache)
	{
		this.requestedZoom = requestedZoom;
		
		if (textDocument != null)
		{
			if (requestedZoom > 0)
			{
				requestedZoom = detectFitZoom (requestedZoom);
				this.requestedZoom = requestedZoom;
			}
			
			// A positive request that was clamped is stored as the clamped value, so getZoom
			// reports what is in effect.
			float zoom = clampZoom (requestedZoom < 0 ? resolveFitZoom (requestedZoom) : requestedZoom);
			
			if (this.requestedZoom > 0)
			{
				this.requestedZoom = zoom;
			}
			
			if (_zoom != zoom)
			{
				_zoom = zoom;
				layoutDirty = true;
				resetValidZone ();
				if (clearCache)
					clearBitmapCache (renderer);
				restoreScrollPosition ();
				refreshZoomDependents ();
				prepareScroll ();
			}

			if (zoomListener != null)
			{
				zoomListener.onZoomChanged (zoom);
			}
		}
	}
	
	/**
	 * Converts the fit modes (-1 fit width, -2 fit page) to a zoom factor.
	 */
	private float resolveFitZoom (float requestedZoom)
	{
		// Padding times _zoom is in view pixels, so it does not depend on the old zoom. A 1080 px
		// view at density 2 loses 40 px, and a page of 1201 px fits at about 0.866.
		if (requestedZoom == -1.0f)
		{
			computeMaxPageSize (pageOffset);
			
			int pageWidth = (int) (renderer.tenthsToPixels (pageOffset._x) + 1);
			requestedZoom = (viewRect.width () - getPaddingX () * 2 * _zoom) / pageWidth;
		}
		else if (requestedZoom == -2.0f)
		{
			computeMaxPageSize (pageOffset);
			
			int pageWidth = (int) (renderer.tenthsToPixels (pageOffset._x) + 1);
			int pageHeight = (int) (renderer.tenthsToPixels (pageOffset._y) + 1);
			
			requestedZoom = Math.min ((viewRect.width () - getPaddingX () * 2 * _zoom) / pageWidth, (viewRect.height () - getMarginY () * 2 * _zoom) / pageHeight);
		}
		return requestedZoom;
	}
	
	/**
	 * Returns the fit mode (-1 fit width, -2 fit page) when the zoom is close to it.
	 */
	private float detectFitZoom (float requestedZoom)
	{
		// A zoom within 0.021 of fit width is reported as -1, otherwise within 0.021 of fit page
		// as -2; any other value is returned unchanged.
		computeMaxPageSize (pageOffset);
		
		int pageWidth = (int) (renderer.tenthsToPixels (pageOffset._x) + 1);
		int pageHeight = (int) (renderer.tenthsToPixels (pageOffset._y) + 1);
		
		float fitWidthZoom = (viewRect.width () - getPaddingX () * 2 * _zoom) / pageWidth;
		
		if (Math.abs (fitWidthZoom - requestedZoom) < 0.021f)
		{
			requestedZoom = -1.0f;
		}
		else if (Math.abs (Math.min (fitWidthZoom, (viewRect.height () - getMarginY () * 2 * _zoom) / pageHeight) - requestedZoom) < 0.021f)
		{
			requestedZoom = -2.0f;
		}
		return requestedZoom;
	}
	
	/**
	 * May return -1 or -2 for a fit mode; getZoomScale gives the numeric scale.
	 */
	@Override
	public float getZoom ()
	{
		return requestedZoom;
	}
	
	@Override
	public float getZoomScale ()
	{
		return _zoom;
	}

	/**
	 * Keeps the document point under x,y fixed while zooming: it remembers that point's offset
	 * inside its page, re-lays out at the new zoom, and scrolls by the distance the point moved in
	 * view pixels. Bitmaps are kept, because setZoomInternal is called with clearCache false.
	 */
	@Override
	public void zoomAt (float requestedZoom, float x, float y)
	{
		synchronized (boxTree.getOwnerBox ())
		{
			int anchorX = toDocX ((int) x);
			int anchorY = toDocY ((int) y);
			int oldPage = findPageAt (anchorX, anchorY, pageOffset);

			int offsetX = anchorX - pageOffset._x;
			int offsetY = anchorY - pageOffset._y;

			setZoomInternal (requestedZoom, false);

			computeLayout (oldPage, pageOffset, clearState);

			int newX = toViewX (pageOffset._x + offsetX, 0, null);
			int newY = toViewY (pageOffset._y + offsetY);

			scrollBy ((int) (newX - x), (int) (newY - y));
		}
	}
	
	@Override
	public void setFrozen (boolean freeze)
	{
		// Only unfreezing does anything: it drops cached bitmaps and redraws.
		if (!freeze)
		{
			clearBitmapCache (renderer);
			invalidate ();
		}
	}

	/**
	 * Maps a view point to a page, a column and an in-column offset. outX gets the X from the
	 * column's text start in pixels, and outY gets the column end plus the Y offset. The return is
	 * true when there is no layout or when the point was clipped above the content or below the
	 * column, and false otherwise.
	 */
	@Override
	public boolean viewToModel (int x, int y, IntHolder outX, IntHolder outY, BoxDrawer drawer_out, IntHolder plainPos)
	{
		synchronized (boxTree.getOwnerBox ())
		{
			boolean accurate;

			if (boxZone.getSelectionStart () == boxZone.getSelectionEnd ())
			{
				outX._value = 0;
				outY._value = 0;
				accurate = true;
			}
			else
			{
				int pagesY = (int) (y / _zoom + _scrollY);
				int pagesX = (int) (x / _zoom + _scrollX);

				Log.d (TAG, "coordViewToModel x = " + x + " y = " + y + " pagesX = " + pagesX + " pagesY = " + pagesY);

				int pageIx = findPageAt (pagesX, pagesY, pageOffset);
				
				// An empty page maps to the end of the nearest preceding page
				if (_pages.getRow (pageIx).getColumnStart (0) == -1)
				{
					if (pageIx > 0)
					{
						do
						{
							pageIx--;
						}
						while (_pages.getRow (pageIx).getColumnStart (0) == -1 && pageIx > 0);

						if (_pages.getRow (pageIx).getColumnStart (0) != -1)
						{
							computeLayout (pageIx, pageOffset, null);
							pagesX = pageOffset._x + toViewWidth ((int) getPageWidth (pageIx));
							pagesY = pageOffset._y + toViewHeight ((int) getPageHeightPx (pageIx));
						}
						else
						{
							assert (false);
						}
					}
					else
					{
						assert (false);
					}
				}

				int validSection = getSectionIndex (pageIx);
				SectionPropertiesCache sectionProps1 = sectionProps.get ();
				sectionProps1.load (documentModel, textDocument, validSection);
				ColumnLayout pageBlock1 = _pages.getRow (pageIx);

				int top = getTopInset (sectionProps1, pageBlock1, pageIx);

				// Y measured from the content top of the page, below the top inset.
				float pixelY = pagesY - pageOffset._y - renderer.tenthsToPixels (top);
				float pixelX;

				if (pixelY < 0)
				{
					// Clip to bounds
					pixelY = 0;
					accurate = true;
				}
				else
				{
					accurate = false;
				}

				pixelX = pagesX - pageOffset._x - renderer.tenthsToPixels (sectionProps1.getLeftMargin ());

				int columnIx = findColumnAt (pageIx, (int) pixelX, (int) pixelY);

				int columnStart = pageBlock1.getColumnStart (columnIx);

				// Some columns may be empty (short text on start)
				while (columnStart == -1 && columnIx > 0)
				{
					columnIx--;
					columnStart = pageBlock1.getColumnStart (columnIx);
				}

				int adj = 0;

				if (columnStart != -1)
				{
					// Column spacing from ColumnLayoutUtils, in tenths, is taken off X so X starts
					// at the column's text.
					adj = ColumnLayoutUtils.getSpacingAt (pageBlock1, columnStart, sectionProps1);
				}

				if (plainPos != null)
				{
					plainPos._value = columnStart;
				}

				int px = (int) (pixelX - renderer.tenthsToPixels (adj) + .5);
				int columnEnd = pageBlock1.getColumnEnd (columnIx);

				int width = pageBlock1.getColumnWidth (columnIx);

				// An unknown column extent of -1 falls back to the distance to the next page's
				// first column end, or to the section's content height when the next page is
				// missing or unset.
				if (width == -1)
				{
					if (pageIx < getPageCount () - 1 && !_pages.getRow (pageIx + 1).isUnset ())
					{
						width = _pages.getRow (pageIx + 1).getColumnEnd (0) - columnEnd;
					}
					else
					{
						width = (int) (renderer.tenthsToPixels (sectionProps1.getContentHeight ()) + .999);
					}
				}

				int py = (int) (pixelY - ColumnLayoutUtils.sumPrecedingWidths (pageBlock1, columnIx, sectionProps1) + .5f);

				if (py >= width)
				{
					// Clip to bounds
					py = width - 1;
					accurate = true;
				}

				int pos = (py < 0 ? 0 : py) + columnEnd;

				outX._value = px;
				outY._value = pos;

				// The caller's drawer is clipped to the column's width, taken from the widths
				// entry after its hidden columns or the full text width, with its top at the
				// column end.
				if (drawer_out != null)
				{
					int hidden = ColumnLayoutUtils.countHiddenColumns (pageBlock1, columnIx, sectionProps1);

					int[] widths = sectionProps1.getColumnWidths ();

					int width2 = widths != null ? widths[hidden] : sectionProps1.getPageWidth () - sectionProps1.getLeftMargin () - sectionProps1.getRightMargin ();

					int w = (int) (renderer.tenthsToPixels (width2) + .999);
					BoxRect rect = new BoxRect (0, columnEnd, w, width + columnEnd);

					drawer_out.setClipRects (rect, rect);
				}

			}

			return accurate;
		}
	}
	
	@Override
	public int toViewWidth (int boxWidth)
	{
		return boxWidth;
	}
	
	@Override
	public int toViewHeight (int boxHeight)
	{
		return boxHeight;
	}
	
	/**
	 * scaleX and scaleY round to the nearest view pixel, and the unscale methods round back to
	 * document pixels.
	 */
	@Override
	public int scaleX (int boxWidth)
	{
		return (int) (boxWidth * _zoom + .5f);
	}
	
	@Override
	public int scaleY (int boxHeight)
	{
		return (int) (boxHeight * _zoom + .5f);
	}
	
	@Override
	public int unscaleX (int viewWidth)
	{
		return (int) (viewWidth / _zoom + .5f);
	}

	@Override
	public int unscaleY (int y)
	{
		return (int) (y / _zoom + .5f);
	}
	
	/**
	 * Converts through document pixels. A document X of 500 with _scrollX 100 at zoom 0.5 gives
	 * (500 - 100) * 0.5 = 200.
	 */
	@Override
	public void modelToView (int plainPos, int len, LayoutElement forElement, IntHolder out_x, IntHolder out_y)
	{
		modelToViewPoint (plainPos, len, out_x, out_y);
		
		out_x._value = (int) ((out_x._value - _scrollX) * _zoom + .5f);
		out_y._value = (int) ((out_y._value - _scrollY) * _zoom + .5f);
	}
	
	/**
	 * The y argument is used as a layout position: it selects the page and column by end position.
	 * Pages with a start of -1 fall back to an earlier page. X is the page left plus spacing and
	 * left margin in pixels plus plainPos. Y is the content top plus y's distance past the column
	 * end plus the heights of the preceding columns.
	 */
	@Override
	public void modelToViewPoint (int plainPos, int y, IntHolder out_x, IntHolder out_y)
	{
		int start = 0;
		int pageNumber = getPageIndexForY (y);

		// Empty pages map to the nearest preceding page
		if (_pages.getRow (pageNumber).getColumnStart (0) == -1)
		{
			if (pageNumber > 0)
			{
				do
				{
					pageNumber--;
					if (_pages.getRow (pageNumber).getColumnStart (0) != -1)
					{
						break;
					}
				}
				while (pageNumber > 0);
			}
			else
			{
				assert (false);
			}
		}

		ColumnLayout pageBlock = _pages.getRow (pageNumber);
		int curPageCol = getBlockIndex (pageNumber, y);
		SectionPropertiesCache sectionProps1 = sectionProps.get ();

		int columnStart = pageBlock.getColumnStart (curPageCol);

		if (columnStart != -1)
		{
			start = columnStart;
		}

		int adj = ColumnLayoutUtils.getSpacingAt (pageBlock, start, sectionProps1);
		computeLayout (pageNumber, pageOffset, null);

		int x = pageOffset._x;
		int y0 = pageOffset._y;
		
		sectionProps1.load (documentModel, textDocument, start);
		out_x._value = (int) (x + renderer.tenthsToPixels (adj + sectionProps1.getLeftMargin ()) + plainPos);

		int widthSum = ColumnLayoutUtils.sumPrecedingWidths (pageBlock, curPageCol, sectionProps1);
		
		// Switches back to the page's own section before the top inset is read, since the earlier
		// load used the column start.
		sectionProps1.refresh (getSectionIndex (pageNumber));
		
		int top = getTopInset (sectionProps1, pageBlock, pageNumber);

		y = y - pageBlock.getColumnEnd (curPageCol) + widthSum + y0;
		out_y._value = (int) (renderer.tenthsToPixels (top) + y);
	}
	
	@Override
	public int toViewX (int x, int step, LayoutElement forElement)
	{
		return (int) ((x - getScrollX ()) * _zoom + 0.5f);
	}
	
	@Override
	public int toViewY (int y)
	{
		return (int) ((y - getScrollY ()) * _zoom + 0.5f);
	}
	
	@Override
	public int toDocX (int viewX)
	{
		return (int) (viewX / _zoom + getScrollX () + 0.5f);
	}
	
	@Override
	public int toDocY (int viewY)
	{
		return (int) (viewY / _zoom + getScrollY () + 0.5f);
	}
	
	private int getPageIndexForY (int y)
	{
		return _pages.findRowForEnd (y);
	}
	
	private int getBlockIndex (int pageNumber, int y)
	{
		return _pages.getRow (pageNumber).findColumnForEnd (y);
	}
	
	@Override
	public int getScrollXOffset (LayoutElement forElement)
	{
		return (int) (_scrollX + .5);
	}
	
	@Override
	public void onScrollChanged (int l, int t)
	{
	}
	
	/**
	 * Scroll deltas arrive in view pixels and are divided by zoom for the base class, which
	 * scrolls in document pixels.
	 */
	@Override
	public void scrollBy (int x, int y)
	{
		super.scrollBy ((int) (x / _zoom), (int) (y / _zoom));
	}
	
	@Override
	public void scrollByView (int x, int y)
	{
		super.scrollByView ((int) (x / _zoom), (int) (y / _zoom));
	}
	
	/**
	 * Keeps the new page drawer in layout mode, re-applies the requested zoom once a model is
	 * present, and drops bitmaps from the previous document.
	 */
	@Override
	public void setDocument (DocumentModelCore core, DocumentModel document)
	{
		super.setDocument (core, document);
		
		if (pageDrawer != null)
		{
			pageDrawer.setLayoutMode (true);
		}
		
		if (core != null)
		{
			setZoom (requestedZoom);
		}
		
		clearBitmapCache (renderer);
	}
	
	@Override
	public PageLayoutModel getPageLayout ()
	{
		return _pages;
	}
	
	/**
	 * Besides resetting the scroll limits, it reports export progress with the layout position and
	 * document length. When layout is complete it notifies the page listener and posts a redraw on
	 * the UI thread.
	 */
	@Override
	public synchronized void onSizeChanged (int w, int h)
	{
		super.onSizeChanged (w, h);
		
		resetValidZone ();
		
		PdfExporter exporter = pdfExporter;
		if (exporter != null)
		{
			exporter.updateExportProgress (boxZone.getSelectionEnd (), boxTree.getDocumentLength ());
		}
		
		if (boxZone.isFullLayout ())
		{
			if (pageListener != null)
			{
				pageListener.onLayoutChanged ();
			}
			if (uiHandler != null)
			{
				uiHandler.runOnUiThread (redrawTask);
			}
		}
	}
	
	/**
	 * Drops page bitmaps, re-applies the requested zoom so fit modes use the final layout, and
	 * fills both scroll-limit caches.
	 */
	protected class RedrawTask implements Runnable
	{
		@Override
		public void run ()
		{
			clearBitmapCache (renderer);
			setZoom (requestedZoom);
			getMaxScrollX ();
			getMaxScrollY ();
		}
	}
	
	protected RedrawTask redrawTask = new RedrawTask ();
	
	/**
	 * Get page top and left offsets.
	 * 
	 * @param page
	 *            page index
	 * @param offset
	 *            result offset point
	 * @param clearState1
	 *            optional result describing the area to clear around the page
	 */
	public void computeLayout (int page, OffsetPoint offset, ClearState clearState1)
	{
		float marginY = getPaddingY ();
		float paddingY = getMarginY ();
		float paddingX = getPaddingX ();
		float gapX = getGapX ();
		
		SectionPropertiesCache sectionProps1 = sectionProps.get ();
		
		int width = (int) (getViewBounds ().width () / _zoom);
		
		int pageCount = getPageCount ();

		boolean clearToLeft = true;
		boolean clearToRight = true;
		boolean clearToTop = true;
		boolean clearToBottom = true;
		
		int clearPage1 = 0;
		int clearPage2 = 0;
		
		int pageIndex = 0;
		float posX = paddingX;
		float posY = marginY;
		
		while (pageIndex <= page)
		{
			int sectionIndex = getSectionIndex (pageIndex);
			sectionProps1.load (documentModel, textDocument, sectionIndex);
			skipSameSizePages (sectionProps1);
			
			int sectionHeight = sectionProps1.getPageHeight ();
			int sectionWidth = sectionProps1.getPageWidth ();
			float pageHeight = renderer.tenthsToPixels (sectionHeight);
			float pageWidth = renderer.tenthsToPixels (sectionWidth);

			// The block's last page is the one holding its end position, extended over following
			// unset rows.
			int pageIx = _pages.findRowForStart (sectionProps1.getEndPosition ());

			if (pageIx < 0)
			{
				pageIx = 0;
			}
			
			while (pageIx + 1 < pageCount && _pages.getRow (pageIx + 1).isUnset ())
			{
				pageIx++;
			}
			
			int columnsCount = (int) ((width - 2 * paddingX + gapX) / (pageWidth + gapX));
			
			if (columnsCount == 0)
			{
				columnsCount = 1;
			}

			// A block never gets more pages per row than it has pages.
			if (columnsCount > (pageIx - pageIndex + 1))
			{
				columnsCount = pageIx - pageIndex + 1;
			}
			
			// A block that ends before the target adds all its rows, rounded up: 5 pages at 2 per
			// row is 2.5 + 0.999, which truncates to 3 rows.
			if (pageIx < page)
			{
				// Skip rows
				clearToTop = false;
				posY += (int) (((pageIx - pageIndex + 1) / (float) (columnsCount) + .999f)) * (pageHeight + paddingY);
				pageIndex = pageIx + 1;
				continue;
			}
			
			int rowIx = pageIndex;

			// Skip whole rows before the page
			int rowsToAdd = (page - rowIx) / columnsCount;
			posY += (pageHeight + paddingY) * rowsToAdd;

			clearPage1 = rowIx + columnsCount * rowsToAdd;
			clearPage2 = clearPage1 + columnsCount - 1;

			if (clearPage2 > pageIx)
			{
				clearPage2 = pageIx;
			}
			
			int columnIx = page - clearPage1;
			
			posX += columnIx * (pageWidth + gapX);
			
			int centerOffset = (int) ((width - 2 * paddingX + gapX - columnsCount * (pageWidth + gapX)) / 2);

			if (centerOffset > 0)
			{
				posX += centerOffset;
			}
			
			if (clearToTop)
			{
				clearToTop = rowsToAdd == 0;
			}

			clearToLeft = columnIx == 0;
			clearToRight = columnIx == columnsCount - 1;
			// Clearing reaches the bottom only on the last row of the document's last block.
			clearToBottom = pageIx == pageCount - 1 && ((rowsToAdd + 1) * columnsCount >= pageIx - rowIx + 1);
			pageIndex = page + 1;
		}
		
		offset._x = (int) posX;
		offset._y = (int) posY;
		
		if (clearState1 != null)
		{
			clearState1.clearToTop = clearToTop;
			clearState1.clearToLeft = clearToLeft;
			clearState1.clearToRight = clearToRight;
			clearState1.clearToBottom = clearToBottom;
			clearState1.firstClearPage = clearPage1;
			clearState1.lastClearPage = clearPage2;
		}
	}
	
	/**
	 * Advances the section properties over the following sections with the same page size.
	 */
	private void skipSameSizePages (SectionPropertiesCache sectionProps1)
	{
		int textLength = textDocument.getTextLength ();
		int sectionHeightTenths = sectionProps1.getPageHeight ();
		int sectionWidthTenths = sectionProps1.getPageWidth ();
		
		int lastSectionStart = sectionProps1.getStartPosition ();
		int p1 = sectionProps1.getEndPosition () + 1;
		
		while (p1 < textLength)
		{
			sectionProps1.refresh (p1);
			
			if (sectionHeightTenths != sectionProps1.getPageHeight () || sectionWidthTenths != sectionProps1.getPageWidth ())
			{
				sectionProps1.refresh (lastSectionStart);
				break;
			}
			
			lastSectionStart = p1;
			p1 = sectionProps1.getEndPosition () + 1;
		}
	}
	
	/**
	 * Inverse of computeLayout: walks blocks until one whose rows reach below y, then picks the
	 * row by division and the column by X, clamped into the row. result receives that page's
	 * offset. The page index is capped at pageCount - 1, which is -1 when there are no pages.
	 */
	public int findPageAt (int x, int y, OffsetPoint result)
	{
		float marginY = getPaddingY ();
		float paddingY = getMarginY ();
		float paddingX = getPaddingX ();
		float gapX = getGapX ();
		
		SectionPropertiesCache sectionProps1 = sectionProps.get ();
		
		int width = (int) (getViewBounds ().width () / _zoom);
		
		int pageCount = getPageCount ();
		
		int page = 0;
		float posX = paddingX;
		float posY = marginY;
		
		while (page < pageCount)
		{
			int sectionIndex = getSectionIndex (page);
			sectionProps1.load (documentModel, textDocument, sectionIndex);
			
			// A section ending at or before position 0 stops the walk; the current page index and
			// offsets are then returned.
			if (sectionProps1.getEndPosition () <= 0)
			{
				break;
			}
			
			skipSameSizePages (sectionProps1);
			
			int sectionHeight = sectionProps1.getPageHeight ();
			int sectionWidth = sectionProps1.getPageWidth ();
			float pageHeight = renderer.tenthsToPixels (sectionHeight);
			float pageWidth = renderer.tenthsToPixels (sectionWidth);
			
			int pageIx = _pages.findRowForStart (sectionProps1.getEndPosition ());
			
			while (pageIx + 1 < pageCount && _pages.getRow (pageIx + 1).isUnset ())
			{
				pageIx++;
			}
			
			int columnsCount = (int) ((width - 2 * paddingX + gapX) / (pageWidth + gapX));
			
			if (columnsCount == 0)
			{
				columnsCount = 1;
			}

			if (columnsCount > (pageIx - page + 1))
			{
				columnsCount = pageIx - page + 1;
			}
			
			float rowHeight = ((int) (((pageIx - page + 1) / (float) (columnsCount) + .999f))) * (pageHeight + paddingY);

			if (!(posY + rowHeight > y))
			{
				// Skip rows
				posY += rowHeight;
				page = pageIx + 1;
				continue;
			}

			// Skip whole rows above the point
			int rowsToAdd = (int) ((y - posY) / (pageHeight + paddingY));
			
			posY += (pageHeight + paddingY) * rowsToAdd;
			
			int centerOffset = (int) ((width - 2 * paddingX + gapX - columnsCount * (pageWidth + gapX)) / 2);

			if (centerOffset > 0)
			{
				posX += centerOffset;
			}
			
			// Points in the gaps or beyond the row's ends go to the nearest page of that row.
			int columnIx = (int) ((x - posX) / (pageWidth + gapX));
			
			if (columnIx >= columnsCount)
			{
				columnIx = columnsCount - 1;
			}
			if (columnIx < 0)
			{
				columnIx = 0;
			}
			
			page = columnIx + columnsCount * rowsToAdd + page;
			
			posX += columnIx * (pageWidth + gapX);
			
			break;
		}
		
		if (result != null)
		{
			result._x = (int) posX;
			result._y = (int) posY;
		}
		
		if (page >= pageCount)
		{
			page = pageCount - 1;
		}
		Log.d (TAG, "findPageIdx result = " + page + " from " + pageCount);
		return page;
	}
	
	/**
	 * A negative offset from the section properties means the page has no header; otherwise the
	 * block is looked up among the left anchors. Footers use the right anchors the same way.
	 */
	private HeaderFooterBlock getHeaderBlock (SectionPropertiesCache sectionProps2, ColumnLayout column, int pageIndex)
	{
		int offset = sectionProps2.getHeaderOffset (pageIndex, ColumnLayoutUtils.isAfterStart (sectionProps2, column));
		return offset >= 0 ? _pages.getLeftAnchor (offset) : null;
	}
	
	private HeaderFooterBlock getFooterBlock (SectionPropertiesCache sectionProps2, ColumnLayout column, int pageIndex)
	{
		int offset = sectionProps2.getFooterOffset (pageIndex, ColumnLayoutUtils.isAfterStart (sectionProps2, column));
		return offset >= 0 ? _pages.getRightAnchor (offset) : null;
	}
	
	/**
	 * The larger of the top margin and the header's bottom (offset plus height, converted to
	 * tenths), so body text starts below a tall header. getBottomInset does the same with the
	 * footer.
	 */
	private int getTopInset (SectionPropertiesCache sectionProps2, ColumnLayout column, int pageIndex)
	{
		int h = 0;

		int offset = sectionProps2.getHeaderOffset (pageIndex, ColumnLayoutUtils.isAfterStart (sectionProps2, column));

		if (offset >= 0)
		{
			HeaderFooterBlock block = _pages.getLeftAnchor (offset);
			if (block != null)
			{
				h = renderer.pixelsToTenths (block.getHeight () + block.getOffset ());
			}
		}

		return Math.max (sectionProps2.getTopMargin (), h);
	}
	
	private int getBottomInset (SectionPropertiesCache sectionProps2, ColumnLayout column, int pageIndex)
	{
		int h = 0;

		int offset = sectionProps2.getFooterOffset (pageIndex, ColumnLayoutUtils.isAfterStart (sectionProps2, column));

		if (offset >= 0)
		{
			HeaderFooterBlock block = _pages.getRightAnchor (offset);
			if (block != null)
			{
				h = renderer.pixelsToTenths (block.getHeight () + block.getOffset ());
			}
		}

		return Math.max (sectionProps2.getBottomMargin (), h);
	}
	
	private void drawTextBox (PageCanvas canvas, DocumentBoxTree boxTree2, int x, int y, int width, int height, BoxRect clipRect, int page)
	{
		drawTextBoxRange (canvas, boxTree2, x, y, width, clipRect, page, boxTree2.getHeight ());
	}

	/**
	 * Draws a header, footer or float box tree clipped to clipRect. A height that covers the whole
	 * tree turns off vertical clipping. The shared boxRenderer is set up, used and destroyed under
	 * its lock, so concurrent draws do not mix state. Trees shorter than their document length are
	 * not drawn.
	 */
	private void drawTextBoxRange (PageCanvas canvas, DocumentBoxTree boxTree2, int x, int y, int width, BoxRect clipRect, int page, int height)
	{
		if (boxTree2.getTextDocument ().getTextLength () >= boxTree2.getDocumentLength ())
		{
			int clipHeight = height >= boxTree2.getHeight () ? Integer.MAX_VALUE : height;

			BoxRect textRect = new BoxRect ();
			textRect.set (x, y, width, height);

			synchronized (boxRenderer)
			{
				boxRenderer.setupBox (null, canvas, boxTree2, boxTree2.getTextDocument (), boxTree2.getWordDocument ());
				boxRenderer.setPageMarker (true, page + 1, getPageCountValue ());
				boxRenderer.setClipRects (textRect, clipRect);
				boxRenderer.setShowFormattingMarks (pageDrawer.isShowFormattingMarks ());
				boxRenderer.drawRange (x, y, 0, clipHeight, boxTree2.getDocumentLength ());
				boxRenderer.onDestroy ();
			}
		}
		else
		{
			assert (false);
		}
	}
	
	private float getPageHeightPx (int pageNumber)
	{
		int sectionIdx = getSectionIndex (pageNumber);
		SectionPropertiesCache sectionProps1 = sectionProps.get ();
		sectionProps1.load (documentModel, textDocument, sectionIdx);
		
		int pageHeightTenths = sectionProps1.getPageHeight ();
		return renderer.tenthsToPixels (pageHeightTenths);
	}

	private float getPageWidth (int pageIx)
	{
		int sectionIdx = getSectionIndex (pageIx);
		SectionPropertiesCache sectionProps1 = sectionProps.get ();
		sectionProps1.load (documentModel, textDocument, sectionIdx);

		int pageWidthTenths = sectionProps1.getPageWidth ();
		return renderer.tenthsToPixels (pageWidthTenths);
	}
	
	/**
	 * Limits the zoom to the same 0.1..1.5 range that getMinZoom and getMaxZoom report.
	 */
	@Override
	public float clampZoom (float zoom)
	{
		float clamped = zoom < 0.1f ? 0.1f : zoom;
		return clamped > 1.5f ? 1.5f : clamped;
	}
	
	@Override
	public float getMinZoom ()
	{
		return 0.1f;
	}
	
	@Override
	public float getMaxZoom ()
	{
		return 1.5f;
	}
	
	@Override
	public void scrollToTop ()
	{
		scrollTo (getScrollX (), 0);
		super.scrollToTop ();
	}
	
	@Override
	public void scrollToBottom ()
	{
		scrollTo (getScrollX (), getMaxScrollY ());
		super.scrollToBottom ();
	}
	
	public int getScrollTargetPage ()
	{
		return scrollTargetPage;
	}
	
	public int getPageCountValue ()
	{
		return _pages.getRowCount ();
	}
	
	/**
	 * For 500 ms after this call, the next onLayout scrolls to the selection.
	 */
	@Override
	public void scheduleScroll ()
	{
		pendingScroll = true;
		uiHandler.postDelayed (new Runnable ()
		{
			@Override
			public void run ()
			{
				pendingScroll = false;
			}
		}, 500);
	}
	
	private boolean pendingScroll;
	
	/**
	 * Does nothing while a graphic is selected. Otherwise, when the cursor height at the current
	 * zoom is under 180 tenths, it zooms so that height becomes 180 and scrolls to the bottom of
	 * the cursor line. For example, 90 tenths at zoom 0.5 asks for zoom 1.0.
	 */
	private void scrollToSelection ()
	{
		if (getSelectedGraphicId () == -1 || getSelectedGraphicIndex () == -1)
		{
			pendingScroll = false;
			resetCursorHitTest ();
			
			int cursorHeightPx = scaleY (cursor.getHeight ());
			int cursorHeightTenths = renderer.pixelsToTenths (cursorHeightPx);
			
			int min = 180;
			if (cursorHeightTenths < min)
			{
				// Zoom in so the cursor line becomes at least the minimal height
				float zoom = getZoomScale () * min / cursorHeightTenths;
				modelToView (cursor.getX (), cursor.getY (), cursor.getCaretElement (), hitX, hitY);
				int cursorX = hitX._value;
				int cursorY = hitY._value;
				LayoutElement element = cursor.getContentBox ();
				if (element instanceof LayoutBox)
					cursorY += scaleY (((LayoutBox) element).getIndent () - cursor.getLineDepth ());
				cursorY += scaleY (cursor.getHeight ());

				zoomAndScroll (zoom, cursorX, cursorY);
			}
			else
				uiHandler.cancelScroll ();
		}
	}
	
	/**
	 * A relayout is requested only for changes before the second page's start, or when there are
	 * fewer than two pages. Bitmaps are always dropped and the view redrawn on the UI thread.
	 */
	@Override
	public void onLayoutUpdated (int textPosition)
	{
		super.onLayoutUpdated (textPosition);
		if (shouldRelayout ())
		{
			if (_pages.getRowCount () < 2 || textPosition < _pages.getRow (1).startPos)
			{
				layoutCounter.incrementAndGet ();
				requestRelayout ();
			}
		}
		
		uiHandler.runOnUiThread (new Runnable ()
		{
			@Override
			public void run ()
			{
				clearBitmapCache (renderer);
				invalidate ();
			}
		});
	}
	
	/**
	 * While dragging with a non-empty selection, hit-tests floating graphics on the page under the
	 * pointer, in-front ones first. Points above the top inset also test behind-text graphics. A
	 * hit selects the graphic and stores its id and text position in the cursor, under the cursor
	 * lock.
	 */
	@Override
	public void onPointerMove (int x, int y, boolean isReversed)
	{
		synchronized (boxTree.getOwnerBox ())
		{
			if (boxZone.getSelectionStart () != boxZone.getSelectionEnd ())
			{
				super.onPointerMove (x, y, isReversed);
				if (dragging)
				{
					clearBitmapCache (renderer);
					
					int docY = (int) (y / _zoom + _scrollY);
					int docX = (int) (x / _zoom + _scrollX);
					
					int pageIx = findPageAt (docX, docY, pageOffset);
					ColumnLayout pageColumn = _pages.getRow (pageIx);
					int relX = docX - pageOffset._x;
					int relY = docY - pageOffset._y;
					boolean behindText = false;
					if (relY < renderer.tenthsToPixels (getTopInset (sectionProps.get (), pageColumn, pageIx)))
					{
						behindText = true;
					}
					
					PageGraphicRef floater = findGraphicAt (pageColumn.getInFrontObjects (), relX, relY, cursor.isNeedsRedraw () && !behindText);
					
					synchronized (cursor)
					{
						if (floater != null)
						{
							selectGraphic (floater._id, floater._textPos);
							cursor.setStartIndex (floater._id);
							cursor.setEndIndex (floater._textPos);
						}
						else
						{
							if (cursor.getStartIndex () == -1)
							{
								if (!cursor.isNeedsRedraw () || behindText)
								{
									floater = findGraphicAt (pageColumn.getBehindTextObjects (), relX, relY, false);
									if (floater != null)
									{
										selectGraphic (floater._id, floater._textPos);
										cursor.setStartIndex (floater._id);
										cursor.setEndIndex (floater._textPos);
									}
								}
							}
							else
							{
								GraphicElement selectedGraphic = documentModel.getGraphicElement (cursor.getStartIndex ());
								if (!selectedGraphic.isVisible ())
									selectGraphic (cursor.getStartIndex (), cursor.getEndIndex ());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Adds floating graphic hits to the base cursor: an in-front graphic under the point wins.
	 * Behind-text graphics are tried only when no start index is set yet.
	 */
	@Override
	public LayoutState getCursor (int x, int y)
	{
		synchronized (boxTree.getOwnerBox ())
		{
			LayoutState lState = super.getCursor (x, y);
			if (boxZone.getSelectionStart () != boxZone.getSelectionEnd ())
			{
				int docY = (int) (y / _zoom + _scrollY);
				int docX = (int) (x / _zoom + _scrollX);
				
				Log.d (TAG, "getCursor x = " + x + " y = " + y + " pagesX = " + docX + " pagesY = " + docY);
				
				int pageIx = findPageAt (docX, docY, pageOffset);
				ColumnLayout pageColumn = _pages.getRow (pageIx);
				int relX = docX - pageOffset._x;
				int relY = docY - pageOffset._y;
				
				// Check paragraph floaters
				
				PageGraphicRef floater = findGraphicAt (pageColumn.getInFrontObjects (), relX, relY, lState.isNeedsRedraw ());
				
				if (floater != null)
				{
					lState.setStartIndex (floater._id);
					lState.setEndIndex (floater._textPos);
				}
				else
				{
					if (lState.getStartIndex () == -1)
					{
						floater = findGraphicAt (pageColumn.getBehindTextObjects (), relX, relY, false);
						if (floater != null)
						{
							lState.setStartIndex (floater._id);
							lState.setEndIndex (floater._textPos);
						}
					}
				}
			}
			return lState;
		}
	}
	
	/**
	 * Searches from the end of the list so later entries win. With onTopOnly set, only graphics of
	 * wrap type 3 are tested. A box test with the hit tester's slop, skipped for special vector
	 * shapes, comes before the hit tester's precise test.
	 */
	private PageGraphicRef findGraphicAt (ArrayList <PageGraphicRef> floaters, int relX, int relY, boolean onTopOnly)
	{
		if (floaters != null)
		{
			// Topmost objects are last in the list
			for (int fIx = floaters.size () - 1; fIx >= 0; fIx--)
			{
				PageGraphicRef floater = floaters.get (fIx);
				GraphicElement graphic = documentModel.getGraphicElement (floater._id);
				
				if (!graphic.isVisible () && (!onTopOnly || graphic.getWrapType () == 3))
				{
					Rect box = floater.computeBounds (renderer, graphic);
					
					int delta = hitTester.getSlop ();
					
					boolean hitTest = graphic instanceof VectorGraphic && ((VectorGraphic) graphic).hasSpecialShape ();
					
					if (relX >= box.left - delta && relY >= box.top - delta && relX <= box.left + box.width () + delta && relY <= box.top + box.height () + delta || hitTest)
					{
						
						if (hitTester.hitTest (relX, relY, floater.offsetX, floater.offsetY, graphic, _zoom))
						{
							return floater;
							
						}
					}
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onLayoutInvalidated ()
	{
		// The cache-clearing overrides drop page bitmaps before the base class handles the change,
		// so later draws do not reuse stale page images.
		clearBitmapCache (renderer);
		super.onLayoutInvalidated ();
	}
	
	@Override
	public void onModelUpdated ()
	{
		clearBitmapCache (renderer);
		super.onModelUpdated ();
	}
	
	@Override
	public void onCaretMoved (int x, int y, boolean isReversed)
	{
		clearBitmapCache (renderer);
		super.onCaretMoved (x, y, isReversed);
	}
	
	@Override
	public void onTextInserted (RangesTree.Range<ElementProperties> range, CharSequence seq, String insertedText)
	{
		clearBitmapCache (renderer);
		super.onTextInserted (range, seq, insertedText);
	}
	
	@Override
	public void selectAll ()
	{
		clearBitmapCache (renderer);
		super.selectAll ();
	}
	
	public PageListener pageListener;
	
	public interface PageListener
	{
		void onLayoutChanged ();
	}
	
	public void setPageListener (PageListener pageListener)
	{
		this.pageListener = pageListener;
	}
	
	public BoxZone getBoxZone ()
	{
		return boxZone;
	}
	
	/**
	 * Computes where a graphic sits in document pixels, returning false when the position is
	 * outside the laid-out zone or the graphic is missing from its page. Wrap type 0 places it at
	 * the text position from modelToViewPoint, adjusted by its bounds and indent. Other types use
	 * the page's origin plus the stored offset.
	 */
	@Override
	public boolean getGraphicOffset (GraphicElement element, int id, int position, OffsetPoint offset, LayoutState lState)
	{
		synchronized (boxTree.getOwnerBox ())
		{
			if (boxZone.containsPosition (position))
			{
				int wrapType = element.getWrapType ();
				if (wrapType == 0)
				{
					sectionProps.get ().refresh (position);
					modelToViewPoint (lState.getX (), lState.getY (), hitX, hitY);
					offset._x = hitX._value;
					offset._y = hitY._value;

					Rect bounds = element.getBounds ();
					offset._x -= (int) (renderer.unitsToPixels (bounds.left - element.getRelativeY ()) * element.getOpacity () + 0.999);
					offset._y -= (int) (renderer.unitsToPixels (bounds.top - element.getHorizontalAlign ()) * element.getOpacity () + 0.999);

					LayoutElement contentBox = lState.getContentBox ();
					if (contentBox instanceof LayoutBox)
					{
						int indent = ((LayoutBox) contentBox).getIndent ();
						offset._y += indent - (int) (renderer.unitsToPixels (element.getRelativeX ()) * element.getOpacity () + 0.999);
					}

					if (lState.isReversed ())
					{
						offset._x -= (int) (renderer.unitsToPixels (element.getVerticalAlign ()) * element.getOpacity ());
					}
				}
				else
				{
					int pageIndex = _pages.findRowForStart (position);

					PageGraphicRef graphic = _pages.getRow (pageIndex).findObjectById (id);

					assert (graphic != null);

					if (graphic == null)
					{
						return false;
					}

					computeLayout (pageIndex, offset, null);
					offset._x = (int) (offset._x + (graphic.offsetX + renderer.unitsToPixels (element.getRelativeY ())));
					offset._y = (int) (offset._y + (graphic.offsetY + renderer.unitsToPixels (element.getHorizontalAlign ())));
				}

				return true;
			}

			return false;
		}
	}
	
	public CharSequence getPageText (int pageNumber, boolean headerFooter)
	{
		CharSequence text = _pages.getFloatText (pageNumber, headerFooter);
		return text == null ? CharClassifier.EMPTY_TEXT : text;
	}
	
	/**
	 * Renders the first page into a white bitmap whose longer side equals size, with viewRect
	 * swapped to the page size while drawing. A 1200x1600 page with size 200 scales by 0.125 to
	 * 150x200. On any failure viewRect is restored and null is returned.
	 */
	@Override
	protected Bitmap renderThumbnail (int size)
	{
		Bitmap thumb = null;
		BoxRect saved = viewRect;
		try
		{
			int sectionIdx = getSectionIndex (0);

			SectionPropertiesCache sectionProps1 = sectionProps.get ();
			sectionProps1.load (documentModel, textDocument, sectionIdx);

			int pageHeightTenths = sectionProps1.getPageHeight ();
			int pageWidthTenths = sectionProps1.getPageWidth ();

			float pageHeight = renderer.tenthsToPixels (pageHeightTenths);
			float pageWidth = renderer.tenthsToPixels (pageWidthTenths);

			viewRect = new BoxRect (0, 0, (int) pageWidth, (int) pageHeight);

			float scale;
			float width;
			float height;
			if (pageWidth > pageHeight)
			{
				// landscape
				scale = size / pageWidth;
				width = size;
				height = pageHeight * scale;
			}
			else
			{
				scale = size / pageHeight;
				width = pageWidth * scale;
				height = size;
			}

			thumb = Bitmap.createBitmap ((int) width, (int) height, RecentFilesList.BITMAP_CONFIG);
			final int defaultDensity = 0;
			thumb.setDensity (defaultDensity);
			thumb.eraseColor (0xFFFFFFFF);

			Canvas canvas = new Canvas (thumb);
			canvas.scale (scale, scale);
			renderer.setCanvas (canvas);

			BoxDrawer drawer = new TableAwareBoxMaster (null, renderer, boxTree, textDocument, documentModel);
			drawer.setLayoutMode (true);
			int pageNumber = 0;
			drawPageContent (renderer, drawer, 0, 0, pageNumber, 0, 100000, false);

			viewRect = saved;

		}
		catch (Throwable e)
		{
			viewRect = saved;
			if (thumb != null)
			{
				thumb.recycle ();
				thumb = null;
			}
			if (DebugFlags.DEBUG)
			{
				e.printStackTrace ();
			}
		}
		return thumb;
	}

	@Override
	protected boolean hasMultiplePages ()
	{
		return _pages.getRowCount () > 1 || boxZone.isFullLayout ();
	}

	/**
	 * Sets the page drawer's clip to the target column before the base class scrolls. If that step
	 * throws, false is returned without scrolling.
	 */
	@Override
	public boolean ensureOffsetVisible (int targetTextPos, LayoutState outCaret)
	{
		boolean result = false;

		try
		{
			ensurePageVisible (targetTextPos);
		}
		catch (Throwable e)
		{
			return result;
		}

		result = super.ensureOffsetVisible (targetTextPos, outCaret);
		return result;
	}

	/**
	 * Clips pageDrawer to the width of the column holding the position: the widths entry after its
	 * hidden columns, or the full text width for one column, rounded up to pixels, with a fixed
	 * height of 1000.
	 */
	private void ensurePageVisible (int targetTextPos)
	{
		int row = _pages.findRowForStart (targetTextPos);
		ColumnLayout column = _pages.getRow (row);
		int columnIx = column.findColumnForStart (targetTextPos);

		SectionPropertiesCache sectionProps1 = sectionProps.get ();

		sectionProps1.load (documentModel, textDocument, targetTextPos);

		int hiddenColumns = ColumnLayoutUtils.countHiddenColumns (column, columnIx, sectionProps1);

		int width = sectionProps1.getPageWidth () - sectionProps1.getLeftMargin () - sectionProps1.getRightMargin ();
		int[] widths = sectionProps1.getColumnWidths ();

		if (widths != null)
		{
			width = widths[hiddenColumns];
		}

		width = (int) (renderer.tenthsToPixels (width) + .999);

		BoxRect rect = new BoxRect (0, 0, width, 1000);

		pageDrawer.setClipRects (rect, rect);
	}

}
