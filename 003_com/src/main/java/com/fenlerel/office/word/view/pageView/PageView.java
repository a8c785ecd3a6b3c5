/*
 * Lays out a document's pages in rows on a scrollable, zoomable surface, draws them, maps
 * positions between screen, page and text layout, and exports the pages to PDF. computePageLayout
 * (page index to position) and findPageAt (position to page index) share one set of grouping
 * rules: consecutive pages of equal size form a group laid out in as many columns as fit the view.
 * Drawing, hit testing, scroll limits and zoom anchoring are all built on those two methods. All
 * of them share the sectionProps cache and the tmpPoint and clearState scratch objects, and each
 * call overwrites them. Read their values before calling the next layout method. Layout
 * coordinates and scroll positions are model pixels. Zoom is applied only when converting to the
 * view and when drawing.
 */
package com.fenlerel.office.word.view.pageView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.pdfExport.PdfExportListener;
import com.fenlerel.office.pdfExport.PdfExportCanvas;
import com.fenlerel.office.pdfExport.PdfExportTask;
import com.fenlerel.office.pdfExport.PdfWriter;
import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.util.OffsetPoint;
import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.implementation.TextDocument;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.implementation.RangesTree;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SectionPropertiesCache;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.BoxMaster.BoxMasterLayout;
import com.fenlerel.office.word.view.BoxMaster.DocumentBoxMaster;
import com.fenlerel.office.word.view.BoxMaster.Drawer;
import com.fenlerel.office.word.view.BoxMaster.TableLayoutBase;
import com.fenlerel.office.word.view.BoxMaster.LayoutState;
import com.fenlerel.office.word.view.BoxMaster.PageLayoutWrapper;
import com.fenlerel.office.word.view.View;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.office.word.view.canvas.RenderContext;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Scroll values and page positions are kept in unzoomed model pixels. Every conversion to or from
 * screen pixels goes through _zoom, as in modelXToView and viewXToModel.
 */
public class PageView extends View 
	{
		/**
		 * Posted to the UI thread by onLayoutChanged once every page is laid out, so that zoom and
		 * scroll limits are recomputed against the final page sizes.
		 */
		protected class RefreshTask implements Runnable
		{								
			public void run ()
			{
				// Pages may have changed, so cached page bitmaps are evicted before anything is
				// redrawn.
				clearCachedBitmaps(drawCanvas);

				// requestedZoom may still be a fit mode (-1 or -2). Applying it again resolves
				// that mode against the page sizes now known.
				applyZoom(requestedZoom);

				// The return values are discarded. The calls refill cachedMaxScrollX and
				// cachedMaxScrollY, which setZoom and onLayoutChanged reset to -1.
				getMaxScrollX();
				getMaxScrollY();
			}
		}

		/**
		 * Filled by computePageLayout for one page. The flags say whether that page's row touches
		 * the top, left, right or bottom edge of the whole layout. The two page indexes span the
		 * row that contains the page. clearPages uses these values to decide how far the
		 * background fill must reach.
		 */
		static class ClearState
		{
	   		boolean clearToTop;	    		
	   		boolean clearToLeft;
	   		boolean clearToRight;
	   		boolean clearToBottom;
	   		int firstClearedPage;	
	   		int lastClearedPage;
		}		
		
		/**
		 * Has no stream or MIME type of its own. Each instance serves only as the image-cache key
		 * for one page index in pageBitmaps, so getCached, cache and evict all find a page's
		 * bitmap by this object's identity.
		 */
		static class PageCacheImageSource implements IImageSource 
		{
			private static final long serialVersionUID = 1L;
			
			public InputStream openStream()
			{				
				return null;
			}
			public String getMimeType()
			{
				return null;
			}
		}
		
		/**
		 * Renders every page into a PdfWriter with its own drawer bound to a PdfExportCanvas, so
		 * the on-screen drawer and canvas are left untouched. The two progress fields are volatile
		 * because reportProgress is called from onLayoutChanged while writeContent reads
		 * progressScale.
		 */
		protected class PdfPageExporter extends PdfExportTask
		{
			/**
			 * -1 until the first reportProgress call records the layout progress at which export
			 * began.
			 */
			private volatile int progressBase = -1;
			/**
			 * Share of the 0..100 range given to waiting for layout. writeContent spreads the rest
			 * of the range over the pages it writes.
			 */
			private volatile int progressScale = 0;
			
			public PdfPageExporter(Uri uri, PdfExportListener listener)
			{
				super(drawCanvas.getContext(), uri, listener);
			}

			@Override
			protected void writeContent(PdfWriter writer)
			{
				final PdfExportCanvas canvas = new PdfExportCanvas(drawCanvas.getContext(), drawCanvas.getDocument(), drawCanvas.getImageCache(), writer);
				// A fresh BoxMasterLayout for the PDF canvas. Path drawing and borders are turned
				// off, and page mode is on, so that only page content is written.
				Drawer draw = new BoxMasterLayout(PageView.this, canvas, docBoxMaster, document, docModel);

				draw.setPathEnabled(false);
				draw.setPageViewMode(true);
				draw.setDrawBorders(false);

				writer.beginDocument();
				
				// Counts every page in the layout model, not getPageCount, which is limited by the
				// visible range. Export therefore covers the whole document.
				final int pageCount = _pages.getSectionCount();
				int page = 0;
				SectionPropertiesCache sectionProps = PageView.this.sectionProps;
				int pageWidth, pageHeight;
				while (page < pageCount)
				{
					// The listener is checked before each page, so the export stops between pages
					// once it has been cleared.
					if (listener == null)
						return;
					
					// getSectionStartPage returns the text position where this page starts.
					// sectionProps is reloaded there, so each page gets its own section's page
					// size.
					int section = getSectionStartPage(page);
					sectionProps.update(docModel, document, section);
					pageHeight = sectionProps.getPageHeight();
					pageWidth = sectionProps.getPageWidth();

					writer.beginPage(drawCanvas.tenthsToPixels(pageWidth), drawCanvas.tenthsToPixels(pageHeight), drawCanvas.getDisplayMetrics().density*144);
					
					// docTop MIN_VALUE and docBottom MAX_VALUE turn off vertical culling.
					// printMode true skips the white page fill and the black border drawn on
					// screen.
					drawPageRegion(canvas, draw, 0, 0, page, Integer.MIN_VALUE, Integer.MAX_VALUE, true);
					
					writer.endPage();

					page++;
					// Page progress runs from progressScale up to 100. With progressScale 30 and 4
					// pages, finishing page 2 reports 30 + 2*70/4 = 65.
					reportProgress(progressScale + page * (100 - progressScale) / pageCount);
				}

				writer.endDocument();
			}

			/**
			 * Maps layout progress (progress out of total text positions) into the first part of
			 * the export bar. The first call fixes progressBase. The bar then moves from 0 toward
			 * progressScale as layout advances from that base to total. When progress reaches
			 * total, start3 is posted on the UI thread, which begins the actual export.
			 */
			private void reportProgress(final int progress, final int total)
			{
				final int pageProgress;
				PdfExportListener listener = this.listener;
				if (listener != null)
				{
					if (progressBase < 0)
					{
						progressBase = progress;
						// Example: the first call with 200 of 1000 gives a scale of 50 -
						// 200*50/1000 = 40. A total of 0 gives a scale of 0.
						progressScale = total > 0 ? 50 - progressBase * 50 / total : 0;
					}

					// Example, continuing from a base of 200 and a scale of 40: progress 600 gives
					// (600-200)*40/(1000-200) = 20. The guard avoids dividing by zero when total
					// is not above the base.
					if (total > progressBase)
						pageProgress = (progress - progressBase) * progressScale / (total - progressBase);
					else
						pageProgress = 0;
					
					listener.runOnUiThread(new Runnable()
					{
						public void run ()
						{
							// The listener is read again on the UI thread, because the export may
							// have been cancelled after this runnable was posted.
							PdfExportListener listener = PdfPageExporter.this.listener;
							if (listener != null)
							{
								listener.onProgress2(pageProgress);
								// Layout has reached the end of the document, so every page can
								// now be written.
								if (progress == total)
								{
									start3();
								}
							}
						}
					});
				}
			}
		}

	    /**
	     * Horizontal scroll in model pixels. setScrollPosition clamps it, and getScrollX returns
	     * it.
	     */
	    int _scrollX;

	    /**
	     * First page found at the current scroll position.
	     */
	    int firstVisiblePage;
	    /**
	     * Page that restoreScrollPosition brings back into view after a zoom or layout change. It
	     * is set by updateVisiblePages.
	     */
	    int currentPage;

	    /**
	     * Non-null from startPdfExport until cancelPdfExport. While it is set, isInteractive
	     * returns false.
	     */
	    private volatile PdfPageExporter pdfExporter;

	    /**
	     * Set for a short time after scrolling starts.
	     */
	    private boolean scrolling;

		/**
		 * Indexed by page index. Holes are null until cacheBitmap fills them. Entries are kept
		 * after eviction, so each page keeps one key object.
		 */
		private ArrayList<PageCacheImageSource> pageBitmaps = new ArrayList<PageCacheImageSource>();
	    
	    /**
	     * Per-page column grids and header and footer frames produced by the layout.
	     * getSectionCount here is the number of pages.
	     */
	    LayoutModel _pages = new LayoutModel();
	    
	    /**
	     * Cached max scrolling positions.
	     */
	    int cachedMaxScrollX = -1;
	    /**
	     * -1 means not computed. resetPageCache sets both back to -1 whenever zoom or layout
	     * changes.
	     */
	    int cachedMaxScrollY = -1;
	    
	    /**
	     * Shared scratch point. findPageAt, computePageLayout and computeMaxPageSize all write
	     * into it, so callers copy its values before the next such call.
	     */
	    OffsetPoint tmpPoint = new OffsetPoint();
	    
	    ClearState clearState = new ClearState();
	    
	    BoxRect tmpRect = new BoxRect();
	    
	    /**
	     * One cache reused by almost every method. Each method reloads it with update or
	     * updateSection before reading page sizes or margins. A helper such as getPageWidth
	     * therefore leaves it pointing at another section.
	     */
	    SectionPropertiesCache sectionProps = new SectionPropertiesCache();
	    
	    /**
	     * Current scale from model pixels to view pixels, kept within 0.1..1.5 by clampZoom.
	     */
	    private float _zoom = 0.25f;

	    /**
	     * Positive values are explicit zooms. -1 means fit the widest page's width and -2 means
	     * fit the whole largest page, as resolved by resolveFitZoom. The initial -1 makes a newly
	     * opened document fit its width.
	     */
	    private float requestedZoom = -1f;    
	    
	    /**
	     * Task instance which applies last zoom on document changed.
	     */
	    protected RefreshTask refreshTask = new RefreshTask();

	    /**
	     * Temp rects for drawing cached page bitmaps.
	     */
		private Rect sourceRect = new Rect();
	    private RectF destRect = new RectF();

	    /**
	     * Second renderer used for header and footer frames and note objects. drawPageBoxInRect
	     * attaches it, uses it and destroys it under a lock on this object.
	     */
	    protected Drawer boxRenderer = new BoxMasterLayout();

	    /**
	     * The canvas scale is set to 1 here because drawPage applies zoom per page through
	     * setCanvasScale. The transparent background leaves the gap fill to drawPagesRange.
	     */
	    public PageView(View.Host activity, RenderContext canvas, boolean useLongClick)
	    {		
	    	super(activity, canvas, useLongClick);
	    	
	    	boxRenderer.setPageViewMode(true);
	    	
	    	drawCanvas.setScale(1f);
	    	backgroundPaint.setColor(Color.TRANSPARENT);
	    }
	    
	    @Override
	    protected TableLayoutBase createBoxMaster()
	    {
	    	// The box master reads page geometry from _pages through this wrapper, so layout
	    	// results land in the same model that this view draws.
	    	PageLayoutWrapper wrapper = new PageLayoutWrapper(_pages);
	    	wrapper.setRenderContext(drawCanvas.createCanvas());
	    	return wrapper;
	    }	  
	    
	    @Override
	    protected boolean isMultiPage()
	    {
	    	// True when more than one page exists or when the whole document is laid out.
	    	return _pages.getSectionCount() > 1 || visibleRange.isAllPages();
	    }
 
	    /**
	     * Margins and gaps are divided by zoom so they keep a constant size on screen. With
	     * density 2 and zoom 0.5, this gives 40 model pixels, which is 20 screen pixels.
	     */
	    private float getLeftMargin()
	    {
	    	return 10 * drawCanvas.getDensity()/_zoom;
	    }
	    
	    private float getPageHorizontalGap ()
		{
	    	return 20 * drawCanvas.getDensity() / _zoom;
		}
	    
	    private float getTopMargin()
	    {
	    	return 10 * drawCanvas.getDensity()/_zoom;
	    }
	    
	    private float getPageVerticalGap()
	    {
	    	return 20 * drawCanvas.getDensity() / _zoom;
	    }
	    
		public int getTotalPageCount()
	    {
			return _pages.getSectionCount();
	    }

	    /**
	     * Returns the text position where a page begins. A page whose startPos is -1 borrows the
	     * first column start of the nearest earlier page. If none is found, the result is 0. The
	     * result is always usable with sectionProps.update.
	     */
	    private int getSectionStartPage(int pageIndex)
	    {	    	
	    	int startPos = _pages.getSection(pageIndex).startPos;
	    	while (startPos == -1 && pageIndex>0)
	    	{
	    		startPos = _pages.getSection(--pageIndex).getColumnStart(0);
	    	}
	    	return startPos==-1 ? 0 : startPos;	    	
	    }
	    
	    private int getPageCount()
	    {
	    	// With all pages laid out, this counts every page. Otherwise it counts the pages up to
	    	// and including the one holding the visible range's end. An end of 0 or less gives 0
	    	// pages.
	    	return visibleRange.isAllPages() ? _pages.getSectionCount() : visibleRange.getEnd() > 0 ? _pages.findSectionIndex(visibleRange.getEnd()) + 1 : 0;
	    }

		/**
		 * Distance from the page top to the text area, in section units. It is the larger of the
		 * section's top margin and the bottom of the header frame, so a tall header pushes the
		 * text down.
		 */
		private int getSectionTopOffset(SectionPropertiesCache sectionProps, ColumnGrid grid, int section) 
	    {
	        int pageIdx = sectionProps.getHeaderReference(section, ColumnUtils.startsAtOrAfter(sectionProps, grid));
	        int pageTop = 0;
	    
	        if (pageIdx >= 0)
	        {
	            PageFrame frame = _pages.getHeaderRegion(pageIdx);
	    
	            if (frame != null)
	            {
	                // The frame's offset and height are in pixels and are converted back to
	                // section units so they can be compared with the margin.
	                pageTop = drawCanvas.pixelsToTenths(frame.getOffset() + frame.getHeight());
	            }
	        }
	    
	        pageTop = Math.max(sectionProps.getTopMargin(), pageTop);
	        
	        return pageTop;
	    }
	    
		/**
		 * Same rule for the bottom: the larger of the bottom margin and the footer frame's offset
		 * plus height, measured up from the page bottom.
		 */
		private int getSectionBottomOffset(SectionPropertiesCache sectionProps, ColumnGrid grid, int section) 
	    {
	        int pageIdx = sectionProps.getFooterReference(section, ColumnUtils.startsAtOrAfter(sectionProps, grid));
	        int pageBottom = 0;
	    
	        if (pageIdx >= 0)
	        {
	            PageFrame frame = _pages.getFooterRegion(pageIdx);
	    
	            if (frame != null)
	            {
	                pageBottom = drawCanvas.pixelsToTenths(frame.getOffset() + frame.getHeight());
	            }
	        }
	    
	        pageBottom = Math.max(sectionProps.getBottomMargin(), pageBottom);
	        
	        return pageBottom;
	    }

	    /**
	     * Returns the grid index that findWidthIndex gives for layout y within page startPage.
	     * modelToView uses it as the row holding that y.
	     */
	    private int getColumnOffset(int startPage, int y)
	    {
	        return _pages.getSection(startPage).findWidthIndex(y);
	    }	    
	    
	    /**
	     * Footer frame for the page, or null when the section has no footer for it.
	     */
	    private PageFrame findPageForSectionEnd(SectionPropertiesCache sectionProps, ColumnGrid grid, int section)
	    {
	        int pageIdx = sectionProps.getFooterReference(section, ColumnUtils.startsAtOrAfter(sectionProps, grid));
	        PageFrame frame = pageIdx >= 0 ? _pages.getFooterRegion(pageIdx) : null;
	        
	        return frame;
	    }
	    
	    /**
	     * Header frame for the page, or null when the section has no header for it.
	     */
	    private PageFrame findPageForSection(SectionPropertiesCache sectionProps, ColumnGrid grid, int section)
	    {
	        int pageIdx = sectionProps.getHeaderReference(section, ColumnUtils.startsAtOrAfter(sectionProps, grid));
	        PageFrame frame = pageIdx >= 0 ? _pages.getHeaderRegion(pageIdx) : null;
	        
	        return frame;
	    }

	    /**
	     * Reloads sectionProps for the page's start, so any caller that was reading sectionProps
	     * must reload it afterwards.
	     */
	    private float getPageWidth(int page)
	    {
	    	int pageStart = getSectionStartPage(page);
	    	sectionProps.update(docModel, document, pageStart);
	    	int pageWidth = sectionProps.getPageWidth();
	    	return drawCanvas.tenthsToPixels(pageWidth);
	    }
	    
	    private float getPageHeight(int page)
	    {
	    	int pageStart = getSectionStartPage(page);
	    	sectionProps.update(docModel, document, pageStart);
	    	int pageHeight = sectionProps.getPageHeight();
	    	return drawCanvas.tenthsToPixels(pageHeight);
	    }
	    
		public CharSequence getPageText(int pageIndex, boolean notes)
	    {
	    	CharSequence cs = _pages.getObjectText(pageIndex, notes);
	    	
	    	// Callers never receive null. Missing text becomes the empty text constant.
	    	if (cs == null) cs = CharClassifier.EMPTY_TEXT;
	    	
	    	return cs;
	    }
	    
	    /**
	     * Maps a layout y position to the index of the page that holds it.
	     */
	    private int getPageStartIndex(int page)
	    {
	    	return _pages.findSectionIndexForWidth(page);
	    }
	   
	    /**
	     * Returns the grid index of the column under (x, y), relative to the text area.
	     * Consecutive grid entries belonging to one multi-column section form a band whose height
	     * is the tallest of its columns. y picks the band by adding up band heights. Within a
	     * band, x picks the column whose gap midpoint lies to its left. Single-column pages return
	     * 0 at once.
	     */
	    private int columnIndexAt(int start, int x, int y)
	    {
	        ColumnGrid grid = _pages.getSection(start);
	        int count = grid.getColumnCount();
	        int index = 0;
	        
	        if (count != 1 && grid.getColumnStart(0) != -1)
	        {
	            SectionPropertiesCache sectionProps = this.sectionProps;
	            int left = 0;
	            int pageX = drawCanvas.pixelsToTenths(x);
	            int i = 0; 
	            
	            for (i = 0; i < count; ++i)
	            {
	                int sectionPos = grid.getColumnStart(i);
	                int sectionCount;
	                int iWidth;
	                
	                assert sectionPos != -1;
	                
	                sectionProps.update(docModel, document, sectionPos);
	    
	                sectionCount = sectionProps.getColumnCount();
	                
	                // A section can claim more columns than remain in this grid. The band is cut
	                // at the grid's end.
	                if (i + sectionCount > count)
	                    sectionCount = count - i;
	    
	                if (sectionCount > 1)
	                {
	                    int dWidth;
	                    int offset = 0;
	                    int[] widths = sectionProps.getColumnWidths();
	                    int[] offsets = sectionProps.getColumnOffsets();
	                    int k;
	                    
	                    iWidth = 0;
	                    
	                    for (k = 0; k < sectionCount; ++k)
	                    {
	                        if (k > 0)
	                        {
	                            // The midpoint of the gap before column k. With the previous
	                            // column at offset 0 and width 300 and this one at offset 340, the
	                            // midpoint is 320, so an x of 330 selects column k.
	                            if (pageX > (offsets[k] + offsets[k - 1] + widths[k - 1])/2)
	                                offset = k;
	                        }
	                        
	                        dWidth = grid.getColumnExtent(i + k);
	                        
	                        if (dWidth > iWidth)
	                            iWidth = dWidth;
	                    }
	        
	                    // The last band accepts any y, so positions below the text still map to a
	                    // column in it.
	                    if ((left <= y && y < left + iWidth) || i + sectionCount == count)
	                    {
	                        index += offset;
	                        break;
	                    }
	                }
	                else
	                {
	                	iWidth = grid.getColumnExtent(i); 
	                	if (left <= y && y < left + iWidth)
	                		break;
	                }
	                
	                // Skips the rest of the band. The loop's own ++i then steps past its last
	                // column.
	                i += sectionCount - 1;
	                left += iWidth;
	            }
	            
	            // In case the index is out of range clip it.
	            if (i == count)
	            {
	            	i = count - 1;
	            }
	            
	            index += i;
	        }
	        
	        return index;
	    }
		
		/**
		 * Inverse of computePageLayout: finds the page index at model point (x, y) and writes that
		 * page's top-left corner into position. It walks groups of equal-size pages, adding each
		 * group's row heights to verticalMargin, until the group containing y is found. The row
		 * and column inside that group then pick the page. The result is clamped to the last page,
		 * so it is -1 when there are no pages.
		 */
		public int findPageAt(int x, int y, OffsetPoint position)
		{
			float verticalMargin = getTopMargin();
			float verticalPageGap = getPageVerticalGap();
			
			float leftMargin = getLeftMargin();
			float horizontalPageGap = getPageHorizontalGap();
			
			SectionPropertiesCache sectionProps = this.sectionProps;
			// View width in model pixels, so it can be compared with page widths that do not
			// include zoom.
			int viewWidth = (int)(getVisibleRect().width()/_zoom);
	
			int i = 0;
			
			int pageCount = getPageCount();
			
			while (i<pageCount)
		    {
				int pageStart = getSectionStartPage(i);
		    	sectionProps.update(docModel, document, pageStart);

		    	// Stops when the loaded section range has no last section, leaving i at the page
		    	// reached so far.
		    	if (sectionProps.getLastSection() <= 0)
		    	{
		    		break;
		    	}
	            
		    	// Widens the loaded range over following sections of the same page size, so the
		    	// whole run is laid out as one group.
		    	mergeSameSizeSections(sectionProps);

		    	int pageHeight = sectionProps.getPageHeight();
		    	int pageWidth = sectionProps.getPageWidth();
		    	int lastPage;
		    	
		    	float displayHeight = drawCanvas.tenthsToPixels(pageHeight);
				float displayWidth = drawCanvas.tenthsToPixels(pageWidth);
				
				int pageSectionEnd = _pages.findSectionIndex(sectionProps.getLastSection());
				
				lastPage = pageSectionEnd;
				
				// Following pages whose grid is unset join the current group.
				while (lastPage+1<pageCount)
				{
					if (_pages.getSection(lastPage+1).isUnset())
					{
						pageSectionEnd = ++lastPage;
					}
					else
					{
						break;
					}
				}
				
				// Number of pages that fit side by side. With a view of 2000, a margin of 40, a
				// gap of 80 and a page of 600: (2000 - 80 + 80) / 680 = 2.94, so 2 columns.
				int colCount = (int)((viewWidth - 2*leftMargin + horizontalPageGap)/(displayWidth + horizontalPageGap));
				
				if (colCount==0) colCount = 1;
				
				// A group never gets more columns than it has pages, which keeps a short group
				// centred.
				if (colCount>lastPage - i + 1) colCount = lastPage - i + 1;
				
				// Rounds up to whole rows. 5 pages in 2 columns gives 3.499, so 3 rows. 4 pages
				// gives 2.999, so 2 rows.
				int pageSectionCount = (int)((float)(lastPage - i + 1)/colCount + 0.999f);
				
				float sectionHeight = pageSectionCount * (displayHeight + verticalPageGap);
				
				if (verticalMargin + sectionHeight>y)
				{
					int yOffset = (int)((y - verticalMargin)/(displayHeight + verticalPageGap));
					
					verticalMargin += yOffset*(displayHeight + verticalPageGap);
					
					// Half of the unused row width is added to the left, which centres the row.
					// computePageLayout applies the same rule, so both methods agree on page
					// positions.
					int extraSpace = (int)((viewWidth - 2*leftMargin + horizontalPageGap - colCount*(displayWidth + horizontalPageGap))/2);
					
					if (extraSpace>0)
					{
						leftMargin += extraSpace;
					}
					
					int xOffset = (int)((x - leftMargin)/(displayWidth + horizontalPageGap));
					
					// Points left of the first page or right of the last page snap to the nearest
					// column.
					if (xOffset>=colCount) xOffset = colCount - 1;
					if (xOffset<0) xOffset = 0;
					
					i += yOffset*colCount + xOffset;
					
					leftMargin += xOffset*(displayWidth + horizontalPageGap);
					
					break;
				}
				
				// y lies below this group, so the search moves on to the next group.
				i = pageSectionEnd + 1;
				
				verticalMargin += sectionHeight;
		    }
			
			if (position!=null)
			{
				position._x = (int)leftMargin;
				position._y = (int)verticalMargin;
			}
			
			if (i >= pageCount)
			{
				i = pageCount - 1;
			}

			Log.d("PageView", "findPageIdx result = " + i + " from " + pageCount);
			
			return i;
		}
	    	    
	    /**
	     * Extends the loaded section range over the following sections with the same page size.
	     */
	    private void mergeSameSizeSections(SectionPropertiesCache sectionProps)
	    {
	    	int lastSectionIdx = document.getLength();
	    	int pageHeight = sectionProps.getPageHeight();
	    	int pageWidth = sectionProps.getPageWidth();
	    	int prevSection = sectionProps.getFirstSection();
	    	int sectionNo = sectionProps.getLastSection() + 1;
	    	
	    	while (sectionNo < lastSectionIdx)
	    	{
	    		sectionProps.updateSection(sectionNo);
	    		
	    		if (pageHeight != sectionProps.getPageHeight() || pageWidth != sectionProps.getPageWidth())
	    		{
	    			sectionProps.updateSection(prevSection);
	    			break;
	    		}
	    		
	    		prevSection = sectionNo;
	    		sectionNo = sectionProps.getLastSection() + 1;
	    	}    	
	    }		
		
		/**
		 * Computes the top-left model position of page pageIdx and, if asked, the ClearState of
		 * its row. Groups before the page's group add their full height. Inside the group, the
		 * page's row and column come from its index and the column count. It must group and centre
		 * pages exactly as findPageAt does, or drawing and hit testing will disagree.
		 */
		public void computePageLayout(int pageIdx, OffsetPoint position, PageView.ClearState clearState)
		{
			boolean clearToTop = true;	    		
	   		boolean clearToLeft = true;
	   		boolean clearToRight = true;
	   		boolean clearToBottom = true;
	   		int firstClearedPage = 0;	
	   		int lastClearedPage = 0;
			
			float verticalMargin = getTopMargin();
			float verticalPageGap = getPageVerticalGap();
			
			float leftMargin = getLeftMargin();
			float horizontalPageGap = getPageHorizontalGap();
			
			SectionPropertiesCache sectionProps = this.sectionProps;
			int viewWidth = (int)(getVisibleRect().width()/_zoom);
	
			int curPageIdx = 0;
			int lastSection = 0;
			float pageLeft = leftMargin;
			
			int pageCount = getPageCount();
			
			while (lastSection<=pageIdx)
		    {
				int pageStart = getSectionStartPage(lastSection);
		    	sectionProps.update(docModel, document, pageStart);
		    	
		    	mergeSameSizeSections(sectionProps);
	            
		    	int pageHeight = sectionProps.getPageHeight();
		    	int pageWidth = sectionProps.getPageWidth();
		    	int lastPage;
		    	
		    	float displayHeight = drawCanvas.tenthsToPixels(pageHeight);
				float displayWidth = drawCanvas.tenthsToPixels(pageWidth);
				
				int pageSectionEnd = _pages.findSectionIndex(sectionProps.getLastSection());
				
				// A negative index from findSectionIndex is treated as page 0, so the loop always
				// makes progress.
				if (pageSectionEnd<0) pageSectionEnd = 0;
				
				lastPage = pageSectionEnd;
				
				while (lastPage+1<pageCount)
				{
					if (_pages.getSection(lastPage+1).isUnset())
					{
						pageSectionEnd = ++lastPage;
					}
					else
					{
						break;
					}
				}
				
				int colCount = (int)((viewWidth - 2*leftMargin + horizontalPageGap)/(displayWidth + horizontalPageGap));
				
				if (colCount==0) colCount = 1;
				
				if (colCount>lastPage - lastSection + 1) colCount = lastPage - lastSection + 1;
				
				// The target lies in a later group. This whole group is skipped, and the target
				// can no longer touch the layout's top edge.
				if (pageSectionEnd<pageIdx)
				{
					int pageSectionCount = (int)((float)(lastPage - lastSection + 1)/colCount + 0.999f);
					
					float sectionHeight = pageSectionCount * (displayHeight + verticalPageGap);
					verticalMargin += sectionHeight;
					
					lastSection = pageSectionEnd + 1;
					
					clearToTop = false;
					
					continue;
				}
				
				// Row of the target within its group. Example: group start 4, target 9, 2 columns
				// gives row 2, and the row begins at page 8.
				int yOffset = (pageIdx-lastSection)/colCount;
				
				verticalMargin += yOffset*(displayHeight + verticalPageGap);
				
				curPageIdx = lastSection + yOffset*colCount;
				
				firstClearedPage = curPageIdx;
				
				lastClearedPage = curPageIdx + colCount - 1;
				
				// The last row of a group may hold fewer pages than there are columns.
				if (lastClearedPage>lastPage) lastClearedPage = lastPage;
				
				int xOffset = pageIdx - curPageIdx;
				
				pageLeft += xOffset*(displayWidth + horizontalPageGap);
				
				int extraSpace = (int)((viewWidth - 2*leftMargin + horizontalPageGap - colCount*(displayWidth + horizontalPageGap))/2);
				
				if (extraSpace>0)
				{
					pageLeft += extraSpace;
				}
				
				// Only a page in the first row of the first group keeps clearToTop.
				if (clearToTop) //not first
				{
					clearToTop = yOffset==0;
				}
				
				clearToLeft = xOffset==0;
				clearToRight = xOffset==colCount-1;
				// True only when this group is the last one and the page sits in its final row.
				// With 5 pages in 2 columns, row 2 holds page 5, and (2+1)*2 >= 5.
				clearToBottom = pageSectionEnd==pageCount-1 && (yOffset+1)*colCount>=lastPage - lastSection + 1;
				
				// Moves past the target so the loop ends after handling its group.
				lastSection = pageIdx + 1;
		    }
			
			position._x = (int)pageLeft;
			position._y = (int)verticalMargin;
			
			if (clearState!=null)
			{
				clearState.clearToTop = clearToTop;
				clearState.clearToLeft = clearToLeft;
				clearState.clearToRight = clearToRight;
				clearState.clearToBottom = clearToBottom;
				clearState.firstClearedPage = firstClearedPage;
				clearState.lastClearedPage = lastClearedPage;
			}
		}
			    	    
	    /**
	     * When the whole document is already laid out, the export starts at once. Otherwise
	     * onLayoutChanged feeds reportProgress, which calls start3 when layout reaches the end.
	     */
	    public void startPdfExport(Uri uri, PdfExportListener listener)
		{
			pdfExporter = new PdfPageExporter(uri, listener);
            
            if (visibleRange.isAllPages())
            {
            	pdfExporter.start3();
            }
		}
	    
	    @Override
	    public void onModelChanged(ElementRangeSink doc, DocumentModel model)
	    {
	    	super.onModelChanged(doc, model);

	    	if (layoutDrawer != null)
	    	{
	    		layoutDrawer.setPageViewMode(true);
	    	}	    	

	    	// Zoom is reapplied only when a document is attached, so fit modes resolve against its
	    	// page sizes.
	    	if (doc != null)
	    	{
	    		applyZoom(requestedZoom);
	    	}
	    	
			clearCachedBitmaps(drawCanvas);
	    }

		@Override
		public void onTextChanged(RangesTree.Range<ElementProperties> range, CharSequence replacedText, String who)
		{
			// Evicts cached page bitmaps before the base view handles the edit, so no page is
			// redrawn from a stale image.
			clearCachedBitmaps(drawCanvas);
			
			super.onTextChanged(range, replacedText, who);
		}
		
		/**
		 * Draws floating objects positioned relative to the page origin (x, y). Any object lying
		 * entirely above docTop or below docBottom is skipped without drawing.
		 */
		protected void drawPageObjects(Drawer draw, ArrayList<PositionedObject> objects, int x, int y, int docTop, int docBottom)
		{
			if (objects != null)
			{
	            for (int i = 0; i < objects.size(); ++i)
	            {
	            	PositionedObject element = objects.get(i);
	    			DrawingLayout pd = docModel.getGraphic(element._id);

	    			Rect objectRect = element.computeRect(drawCanvas, pd);
	    			
	            	if (objectRect.top + y > docBottom || objectRect.top + y + objectRect.height() < docTop)
	            	{
	           			continue;
	            	}

    				draw.drawGraphic(x + element.offsetX, y + element.offsetY, pd, element._id, element._textPos);
	            }
			}
			
		}
		
	    /**
	     * Draws one page with its top-left at (x, y) model pixels, relative to the scroll. Pages
	     * whose zoomed area is below half the view area are rendered once into an ARGB_4444 bitmap
	     * at the current zoom, cached by page index and then blitted. Larger pages, or pages whose
	     * bitmap could not be made, are drawn directly and clipped to the visible band. Example: a
	     * 1000x800 view allows up to 400000 px², so a 600x800 zoomed page is drawn directly.
	     */
	    protected void drawPage(final RenderContext canvas, final Drawer drawer, int x, int y, final int pageIdx)
	    {
	    	long t = 0;
	    	if (DebugFlags.DEBUG)
	    	{
	    		Log.v("PageView", "Draw page " + pageIdx);
	    		t = System.currentTimeMillis();
	    	}
	    	
	    	int pageStart = getSectionStartPage(pageIdx);
	    	SectionPropertiesCache sectionProps = PageView.this.sectionProps;
	    	sectionProps.update(docModel, document, pageStart);
	    	int pageHeight = sectionProps.getPageHeight();
	    	int pageWidth = sectionProps.getPageWidth();
	    	float pageViewHeight = canvas.tenthsToPixels(pageHeight)*_zoom;
	    	float pageViewWidth = canvas.tenthsToPixels(pageWidth)*_zoom;
	    	
	    	Bitmap bitmap = null;
	    	
	    	if ((pageViewHeight*pageViewWidth)<viewRect.width() * viewRect.height()/2)
	    	{
		    	bitmap = getCachedBitmap(canvas, pageIdx);

		    	if (bitmap == null)
		    	{
			    	// At most two tries. After an OutOfMemoryError the whole page cache is evicted
			    	// and the bitmap is attempted again.
			    	for (int i = 2; i > 0; i--)
			    	{
				    	try
				    	{
					    	bitmap = Bitmap.createBitmap((int)pageViewWidth, (int)pageViewHeight, Bitmap.Config.ARGB_4444);
					    	
					    	if (DebugFlags.DEBUG)
					    	{
					    		Log.d("PageView", "Created bitmap for page " + pageIdx);
					    		Log.d("PageView", String.format("On time +%dms", (int)(System.currentTimeMillis() - t)));
					    	}
					    	
				    		RenderContext canvasBitmap = canvas.createCanvas();
		    				
		    				canvasBitmap.attachCanvas(new Canvas(bitmap));
		    				// The bitmap is already at zoom size, so the bitmap canvas scales
		    				// model pixels by _zoom while the page is drawn at origin 0, 0.
		    				canvasBitmap.setCanvasScale(_zoom);
		    				
		    				drawer.setCanvas(canvasBitmap);

		    				// A docBottom of 100000 keeps vertical culling from cutting off any
		    				// part of a page drawn at the bitmap's origin.
		    				drawPageRegion(canvasBitmap, drawer, 0, 0, pageIdx, 0, 100000, false);
		    				
		    				if (DebugFlags.DEBUG)
		    				{
		    					Log.d("PageView", String.format("Page drawn in bitmap on +%dms", (int)(System.currentTimeMillis() - t)));
		    				}

			    			cacheBitmap(canvas, pageIdx, bitmap);
			    			
		    				if (DebugFlags.DEBUG)
		    				{
		    					Log.d("PageView", String.format("Bitmap added in cache on +%dms", (int)(System.currentTimeMillis() - t)));
		    				}
					    	
					    	break;
				    	}
				      	catch (OutOfMemoryError e) 
				        {
				    		if (bitmap != null)
				    		{
				    			bitmap.recycle();
				    		}
				    		
				    		if (DebugFlags.DEBUG)
				    		{
				    			Log.d("PageView", "No memory for page bitmap cache.");
				    		}
				    		
				    		clearCachedBitmaps(canvas);
				    		bitmap = null;
				        } 
				    	catch (Throwable e) 
				        {
				    		e.printStackTrace();
				    		
				    		if (bitmap != null)
				    		{
				    			bitmap.recycle();
				    		}
				    		bitmap = null;
				        }
				    	finally
				    	{
							// Runs after success or failure, so the shared drawer always targets
							// the view canvas again before later pages are drawn.
							drawer.setCanvas(canvas);
				    	}
			    	}
		    	}

		    	if (bitmap != null)
		    	{
		    		if (DebugFlags.DEBUG)
		    		{
		    			Log.d("PageView", "Draw page from cache " + pageIdx);
		    		}
		    		
		    		Rect sourceRect = this.sourceRect;
		    		RectF destRect = this.destRect;
		    		
		    		sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		    		// The bitmap already matches the zoomed page size, so only the position is
		    		// scaled and the blit is one to one.
		    		destRect.set(
			    		x*_zoom,
			    		y*_zoom,
			    		x*_zoom + pageViewWidth,
			    		y*_zoom + pageViewHeight
			    	);
		    				    		
					canvas.drawBitmapRegion(bitmap, sourceRect, destRect, null);
		    	}
	    	}

	    	if (bitmap == null)
	    	{
	    		// The visible band in model pixels. Its bottom is rounded up so a partly visible
	    		// last row is still drawn.
	    		int docTop = (int)(viewRect.top/_zoom);
	    		int docBottom = (int)(viewRect.bottom/_zoom + 0.999f);
	    		
		        // The page is drawn only when its vertical extent overlaps the visible band.
		        if (y + pageViewHeight/_zoom >= docTop && y <= docBottom)
		        {
		            int save = canvas.save();

		            try
		            {
			            canvas.setCanvasScale(_zoom);
			            
		            	drawPageRegion(canvas, drawer, x, y, pageIdx, docTop, docBottom, false);
		            }
		            finally
		            {
		            	// Restores the canvas state saved before setCanvasScale, even if drawing
		            	// fails.
		            	canvas.restoreToCount(save);
		            }
		        }
	    	}
	    	
			if (DebugFlags.DEBUG)
			{
				Log.d("PageView", String.format("Drawn for %dms", (int)(System.currentTimeMillis() - t)));
			}
	    }
	    
	    /**
	     * Draws one page at (x, y). The order is: the white fill, a clip to the page, the header
	     * frame and its objects, then the footer, front floats, the text of each grid column with
	     * its note objects, back floats, and last the black border. docTop and docBottom cull
	     * parts outside the visible band. printMode skips the fill and the border. sectionProps is
	     * reloaded when the columns move into a following section.
	     */
	    protected void drawPageRegion(final DrawingCanvas canvas, final Drawer drawer, int x, int y, final int pageIdx, int docTop, int docBottom, boolean printMode)
	    {
	        final BoxRect pageRect;
	        int start = getSectionStartPage(pageIdx);
	        int pageWidth;
	        int pageHeight;
	        final int marginLeft;
	        final int marginRight;
	        final int marginBottom;
	        int marginTop;
	        final ColumnGrid grid = _pages.getSection(pageIdx);
	        SectionPropertiesCache sectionProps = PageView.this.sectionProps;
	        
	        sectionProps.update(docModel, document, start);
	        
	        pageHeight = sectionProps.getPageHeight();
	        pageWidth = sectionProps.getPageWidth();
	        
	        float fPageHeight = canvas.tenthsToPixels(pageHeight);
	        float fPageWidth = canvas.tenthsToPixels(pageWidth);
	        
	        // Top and bottom offsets include header and footer heights. Margins left and right
	        // come straight from the section.
	        marginTop = getSectionTopOffset(sectionProps, grid, pageIdx);
	        
	        marginLeft = sectionProps.getLeftMargin();
	        marginBottom = getSectionBottomOffset(sectionProps, grid, pageIdx);
	        marginRight = sectionProps.getRightMargin();
	        
	        // Bottom of the text area in pixels, relative to the page top.
			final int textBottom = (int)(canvas.tenthsToPixels(pageHeight - marginBottom) + 0.999);
	    	
	        pageRect = new BoxRect(x, y, (int)(fPageWidth + x), (int)(fPageHeight + y));
	        
	        Drawer draw = drawer;
	        
	        if (!printMode)
	        {
		        canvas.setColor(Color.WHITE);
		        canvas.fillRectBounds(pageRect);
	        }
	        
	        canvas.save();
	        
	        canvas.clipRect(pageRect);
	        
	        PageFrame pageFrame = findPageForSection(sectionProps, grid, pageIdx);
	
	        if (pageFrame != null)
	        {
	        	// Alpha is set to 127 while the header is drawn and set to 0 once the header is
	        	// done.
	        	canvas.setAlpha(127);

	        	int frameTop = pageFrame.getOffset();

	        	// The header frame is laid out only when it overlaps the visible band. Its objects
	        	// are culled one by one in drawPageObjects.
	        	if (pageFrame.getHeight()+(y+frameTop) >= docTop && y+frameTop <= docBottom)
	        	{
		        	drawPageBox(canvas, pageFrame.getBox(), x + (int)canvas.tenthsToPixels(marginLeft),
			        		y + frameTop, (int)(canvas.tenthsToPixels(sectionProps.getTextWidth()) + 0.99f),
			        		pageFrame.getHeight(), pageRect, pageIdx);	        		
	        	}
	        	
				if (pageFrame.getObjects() != null)
				{	            	
	            	// setPageNumbering brackets the frame's objects, passing the page total and the
	            	// 1-based page number.
	            	draw.setPageNumbering(true, getTotalPageCount(), pageIdx + 1);

					drawPageObjects(draw, pageFrame.getObjects(), x, y, docTop, docBottom);

	            	draw.setPageNumbering(false, getTotalPageCount(), pageIdx + 1);
				}
				
	        	canvas.setAlpha(0);
	        }
	        
	        PageFrame footerFrame = findPageForSectionEnd(sectionProps, grid, pageIdx);
	
	        if (footerFrame != null)
	        {
	        	canvas.setAlpha(127);

	        	// The footer's offset is measured up from the page bottom. It is turned into a top
	        	// coordinate here.
	        	int frameTop = (int)canvas.tenthsToPixels(pageHeight) - footerFrame.getOffset() - footerFrame.getHeight();
	
	        	if (footerFrame.getHeight()+(y+frameTop) >= docTop && y+frameTop <= docBottom)
	        	{
		        	drawPageBox(canvas, footerFrame.getBox(), x + (int)canvas.tenthsToPixels(marginLeft),
		        		y + frameTop, (int)(canvas.tenthsToPixels(sectionProps.getTextWidth()) + 0.99f),
		        		footerFrame.getHeight(), pageRect, pageIdx);	        		
	        	}
	        	
				if (footerFrame.getObjects() != null)
				{	            	
	            	draw.setPageNumbering(true, getTotalPageCount(), pageIdx + 1);

					drawPageObjects(draw, footerFrame.getObjects(), x, y, docTop, docBottom);

	            	draw.setPageNumbering(false, getTotalPageCount(), pageIdx + 1);
				}
				
	        	canvas.setAlpha(0);
	        }

	        // Each grid entry is one column of text on the page. currentColumn counts columns
	        // within the current section's layout. When that section's columns are used up, the
	        // next grid entry starts a new section lower on the page.
	        int columnCount = grid.getColumnCount();
	        int currentColumn = 0;
	        int sectionColumnCount = sectionProps.getColumnCount();
	        int columnHeight = 0;
	        int[] columnWidths;
	        int[] columnOffsets;

	        if (sectionColumnCount > 1) 
	        {
	            columnWidths = sectionProps.getColumnWidths();
	            columnOffsets = sectionProps.getColumnOffsets();
	        }
	        else
	        {
	        	columnWidths = null;
	        	columnOffsets = null;
	        }
	        
			drawPageObjects(draw, grid.getFrontFloats(), x, y, docTop, docBottom);

	        BoxRect columnRect = new BoxRect();
	        BoxRect clipRect = new BoxRect();
	        
	        for (int i = 0; i < columnCount; ++i)
	        {
	            int columnX;
	            int dWidth;

	            if (columnWidths != null) 
	            {
	            	dWidth = columnWidths[currentColumn];
	            	int dx = columnOffsets[currentColumn];
	            	
	                int dp = (int)canvas.tenthsToPixels(marginLeft);
	                int columnPos;
	                int rectRight;

	                // The column rectangle starts in the middle of the gap before the column.
	                if (currentColumn > 0)
	                {
	                    // Example: previous column at offset 0, width 300; this column at 340. The
	                    // gap is 40, so the column rectangle starts at 320, in section units
	                    // before conversion.
	                    int gap = dx - columnOffsets[currentColumn - 1] - columnWidths[currentColumn - 1];

	                    columnPos = (int)canvas.tenthsToPixels(dx - gap/2) + pageRect.left + dp; 
	                }
	                else
	                {
	                	columnPos = pageRect.left;
	                }

	                // The column rectangle ends in the middle of the gap after the column.
	                if (currentColumn < columnWidths.length - 1)
	                {
	                    int gap = columnOffsets[currentColumn + 1] - dx - dWidth;
	                    
	                    rectRight = dp + pageRect.left + (int)canvas.tenthsToPixels(gap/2 + (dx + dWidth));
	                }
	                else
	                {
	                    rectRight = pageRect.right;
	                }
	                
	                columnRect.set(columnPos, pageRect.top, rectRight - columnPos, pageRect.bottom - pageRect.top);
	                
	                // The x of the column's text in section units: the column offset plus the
	                // page's left margin.
	                columnX = dx + marginLeft;
	            }
	            else
	            {
	            	columnRect.copyFrom(pageRect);
	                dWidth = pageWidth - marginRight - marginLeft;
	                columnX = marginLeft;
	            }
	            
	            int dHeight = 0;
	            // The layout y where this entry starts. It is used only to derive a height when
	            // the grid has none.
	            int start1 = grid.getColumnWidth(i);
	            int pos = grid.getColumnStart(i);
	            int x1 = (int)canvas.tenthsToPixels(columnX);
	            int y1 = (int)canvas.tenthsToPixels(marginTop);
	            int x2 = (int)(canvas.tenthsToPixels(dWidth) + 0.999);

				if (pos != -1)
	            {
	                dHeight = grid.getColumnExtent(i);

	                // A height of -1 means unknown. The next page's first start minus this start
	                // is used when that exists. Otherwise the height is whatever the document
	                // needs from pos to its end.
	                if (dHeight == -1)
	                {
	                    if (pageIdx<getPageCount()-1)
	                    {
	                    	int nextColStart = _pages.getSection(pageIdx+1).getColumnWidth(0);
	                    	if (nextColStart!=-1) dHeight = nextColStart - start1;
	                    }
	                    
	                    if (dHeight == -1)
	                    {
	                        dHeight = docBoxMaster.getRangeHeight(pos, docBoxMaster.getDocumentLength());
	                    }
	                }
	                
	                int absY = y + y1;

					if (absY <= docBottom && absY + dHeight >= docTop)
	                {
	                	int absX = x + x1;
	                	
	                    // The clip height never runs past the text area's bottom, so text cannot
	                    // spill into the footer area.
	                    clipRect.set(absX, absY, x2, Math.min(textBottom - y1, dHeight));

	                    if (columnRect.top < docTop) columnRect.top = docTop;
	                    if (columnRect.bottom > docBottom) columnRect.bottom = docBottom;

						if (DebugFlags.DEBUG)
	                    {
	                        System.out.println("columnRect: " + clipRect);
	                        System.out.println("visibleRect: " + columnRect);
	                    }
					
				        draw.setBounds(clipRect, columnRect);
						draw.layoutRange(absX, absY, pos, dHeight, visibleRange.getEnd(), absY == y + y1);
					}
	            }
				
				// Note objects are drawn only once the page's text is completely laid out: either
				// all pages are done, or the visible range reaches the next page's start.
				boolean drawObjects = visibleRange.isAllPages();
				
				if (!drawObjects)
				{
					if (pageIdx < _pages.getSectionCount()-1)
					{
						int nextStart = getSectionStartPage(pageIdx+1);
						
						if (visibleRange.getEnd()>=nextStart)
						{
							drawObjects = true;
						}
					}
				}
				
				if (drawObjects)
				{
					// Height of the band holding the separator line, added once to each non-empty
					// block of note objects.
					final int separatorHeight = (int)(drawCanvas.tenthsToPixels(150));
					
					ArrayList<TextEntry> beginObjects = grid.getRowObjects(i);
					int beginObjectsHeight = ColumnGrid.sumHeights(grid.getRowObjects(i));
					if (beginObjectsHeight!=0) beginObjectsHeight += separatorHeight;
					
					ArrayList<TextEntry> endObjects = grid.getPageRowObjects(i);
					int endObjectsHeight = ColumnGrid.sumHeights(grid.getPageRowObjects(i));
					if (endObjectsHeight!=0) endObjectsHeight += separatorHeight;
					
					if (beginObjects!=null)
					{
						assert beginObjects.size()>0;
						
						// The begin block sits directly above the end block, and both sit at the
						// bottom of the text area. With textBottom 1000, a begin block of 200 and
						// an end block of 150, the begin block starts at 650.
						int y0 = y + (textBottom - beginObjectsHeight - endObjectsHeight);
						
						canvas.paint.setColor(Color.BLACK);
						canvas.paint.setStrokeWidth(0);
						canvas.drawLine(x + x1, separatorHeight/2  + y0, x + x1 + x2, separatorHeight/2  + y0, canvas.paint);					
						
						y0 += separatorHeight;
						
						for (TextEntry object: beginObjects)
						{
							int dh = object.getHeight();
							
							// Only entries that isDetached reports for their position are drawn.
							// Their text is shown as placeholder text on boxRenderer and reset
							// afterwards, so later boxes show no stale text.
							if (docBoxMaster.isDetached(object.getPosition(), 1))
							{
								Log.e("PageView", "_model.isValidRange " + object.getPosition());
								
								if (y0 + dh >= docTop && y0 <= docBottom)
								{
									CharSequence text = _pages.getObjectText(object.getId(), object.isFlagged()); 
									
									boxRenderer.setPlaceholderText(text);
									
									drawPageBoxInRect(canvas, object.getBox(), x + x1,
											y0, x2, pageRect, pageIdx, dh);
									
									boxRenderer.setPlaceholderText(CharClassifier.EMPTY_TEXT);
								}
							}
							y0 += dh;
						}
					}
					
					if (endObjects!=null)
					{
						assert endObjects.size()>0;
						
						int y0 = y + (textBottom - endObjectsHeight);
						
						canvas.paint.setColor(Color.BLACK);
						canvas.paint.setStrokeWidth(0);
						canvas.drawLine(x + x1, separatorHeight/2  + y0, x + x1 + x2, separatorHeight/2  + y0, canvas.paint);					
						
						y0 += separatorHeight;
						
						for (TextEntry object: endObjects)
						{
							int dh = object.getHeight();
							
							if (docBoxMaster.isDetached(object.getPosition(), 1))
							{
								if (y0 + dh >= docTop && y0 <= docBottom)
								{
									CharSequence text = _pages.getObjectText(object.getId(), object.isFlagged()); 
									
									boxRenderer.setPlaceholderText(text);
									
									drawPageBoxInRect(canvas, object.getBox(), x + x1,
											y0, x2, pageRect, pageIdx, dh);
									
									boxRenderer.setPlaceholderText(CharClassifier.EMPTY_TEXT);
								}
							}
							y0 += dh;
						}
					}
				}
				
	            if (i < columnCount - 1)
	            {
	                int columnSectionNo = grid.columnStarts[i];

	                // Keeps the tallest column in the band. When the section changes, marginTop
	                // moves down by that height.
	                if (columnHeight >= dHeight)
	                    dHeight = columnHeight;
	                
	                if (currentColumn < sectionColumnCount - 1)
	                {
	                    ++currentColumn;
	                }
	                else
	                {
	                    // Get the next section properties.
	                    sectionProps.update(docModel, document, columnSectionNo);
	                    sectionColumnCount = sectionProps.getColumnCount();
	    
	                    if (sectionColumnCount > 1) 
	                    {
	                        columnWidths = sectionProps.getColumnWidths();
	                        columnOffsets = sectionProps.getColumnOffsets();
	                    }
	                    else
	                    {
	                        columnWidths = null;
	                    	columnOffsets = null;
	                    }
	    
	                    // The next section's columns start below the tallest column of this band.
	                    marginTop += canvas.pixelsToTenths(dHeight);

	                    currentColumn = 0;
	                    dHeight = 0;
	                }
	            }
	            else
	            {
	            	dHeight = columnHeight;
	            }
	            
	            columnHeight = dHeight;
	        }
	        
			drawPageObjects(draw, grid.getBackFloats(), x, y, docTop, docBottom);
	        
	        // Ends the page clip started before the header, so the border is drawn unclipped.
	        canvas.restore();
	        
	        if (!printMode)
	        {	        
		        canvas.paint.setStrokeWidth(0);
				canvas.setColor(Color.BLACK);
				canvas.drawBounds(pageRect);
	        }
	    }
	    
	    @Override
	    public void setScrollPositionScaled(int x, int y)
	    {
	    	// Converts view pixels to model pixels before the base class stores the scroll.
	    	super.setScrollPositionScaled((int)(x/_zoom), (int)(y/_zoom));
	    }

		@Override
		public int getScrollX()
		{
			return _scrollX;
		}
		
		/**
		 * Resolves zoom and applies it. An explicit zoom within 0.021 of a fit value becomes that
		 * fit mode, so it keeps fitting after the view resizes. Fit modes are resolved, the result
		 * is clamped, and explicit zooms are stored clamped. Only a real change resets the scroll
		 * cache, optionally evicts bitmaps and restores scroll to currentPage. Without a document,
		 * only requestedZoom is recorded. A request of 0 is treated as explicit and clamped to
		 * 0.1.
		 */
		public void setZoom(float zoom, boolean clearCache)
		{
			requestedZoom = zoom;
			
			if (document!=null)
			{				
				if (requestedZoom>0)
				{
					requestedZoom = detectFitZoomMode(requestedZoom);
				}

				if (requestedZoom<0)
				{	
					zoom = resolveFitZoom(requestedZoom);
				}
				else
				{
					zoom = requestedZoom;
				}

				zoom = clampZoom(zoom);
				
				if (requestedZoom>0)
				{
					requestedZoom = zoom;
				}
				
				if (_zoom != zoom)
				{
					_zoom = zoom;
					
					needsRelayout = true;

					// Max scroll depends on zoom through margins and view width, so the cached
					// values are dropped before scrolling.
					resetPageCache();

					if (clearCache)
					{
						clearCachedBitmaps(drawCanvas);
					}

					// Keeps the same page and offset in view after the page positions change.
					restoreScrollPosition();
					
					notifyLayoutChanged();
					
					updateScrollBounds();
				}
				
				// The listener is told the resolved zoom even when it did not change.
				if (zoomListener!=null)
				{
					zoomListener.onZoomChanged(zoom);
				}
			}
		}
	    
	    @Override
		public void applyZoom(float zoom)
	    {
	    	// Evicts cached bitmaps, because they were rendered at the old zoom.
	    	setZoom(zoom, true);
	    }
	    
	    @Override
	    public float clampZoom(float zoom)
	    {
	    	zoom = zoom < 0.1f ? 0.1f : zoom;
	    	zoom = zoom > 1.5f ? 1.5f : zoom;
	    	
	    	return zoom;
	    }

		@Override
		public void layoutPages(int left, int top, int right, int bottom, boolean changed, int animate)
		{
			// The new view size changes column counts and scroll limits, so cached limits are
			// dropped first.
			resetPageCache();
			
			// viewRect is set before zoom is applied, so fit modes measure the new size.
			viewRect.set(left, top, right, bottom);
			
			super.layoutPages(left, top, right, bottom, changed, animate);
			
		    applyZoom(requestedZoom);
		    
			// A layout during the short scroll window set by onScrollStarted may zoom in on a
			// cursor that is too small to see.
			if (scrolling)
			{
		    	autoFitZoom();
			}
		}
		
		@Override
		public float getZoom()
		{
			return _zoom;
		}

		/**
		 * Converts a layout position (pX, pY) into model-pixel coordinates on the page surface. It
		 * finds the page holding pY, stepping back to the nearest page that has a column start. It
		 * then adds the page origin from computePageLayout, the column's cell offset and left
		 * margin, the page's top offset, the column top, and pY's distance below the row start.
		 */
		@Override
		public void modelToView(int pX, int pY, IntRef x, IntRef y)
	    {
			int col = 0;
			int start = getPageStartIndex(pY);
			
			if (_pages.getSection(start).getColumnStart(0) == -1)
			{
				if (start > 0)
				{
					do
					{
						--start;
					}
					while (_pages.getSection(start).getColumnStart(0) == -1 && start > 0);
				}
				else
				{
					assert false;
				}
			}
			
			ColumnGrid grid = _pages.getSection(start);
			int row = getColumnOffset(start, pY);
			
			SectionPropertiesCache sectionProps = this.sectionProps;
			
			int start1 = grid.getColumnStart(row);
			if (start1 != -1) col = start1;
			int dColumnOffset = ColumnUtils.getCellOffset(grid, col, sectionProps);
			
			// computePageLayout overwrites tmpPoint, so the page origin is copied into locals
			// right after.
			this.computePageLayout(start, tmpPoint, null);
			
			int pageLeft = tmpPoint._x;
			int pageTop = tmpPoint._y;
			
			sectionProps.update(docModel, document, col);
			
			x._value = (int)(pageLeft + drawCanvas.tenthsToPixels(dColumnOffset + sectionProps.getLeftMargin()) + pX);
			
			int columnTop = ColumnUtils.computeColumnWidth(grid, row, sectionProps);
			
			// Reloads the page's own section before reading its header offset, because the
			// column's section may differ.
			sectionProps.updateSection(getSectionStartPage(start));
			
			int topOffset = getSectionTopOffset(sectionProps, grid, start);
			
			float columnY = columnTop + pageTop + (pY - grid.getColumnWidth(row));
			
			y._value = (int)(drawCanvas.tenthsToPixels(topOffset) + columnY);
	    }

		@Override
		public void modelToViewArea(int start, int end, LayoutNode box, IntRef x, IntRef y)
		{
	    	modelToView(start, end, x, y);
	    	
	    	// Applies scroll, then zoom, rounding half up. With x 500, scroll 100 and zoom 0.5,
	    	// the result is 200 view pixels.
	    	x._value = (int)((x._value - _scrollX) * _zoom + 0.5f);
	    	y._value = (int)((y._value - _scrollY) * _zoom + 0.5f);
		}
		
		/**
		 * After the base hit test, floating objects are checked on the page under (x, y). Back
		 * floats are tried first, preferring text-wrapped ones when the cursor is laid out. Front
		 * floats are tried only when no text position was found. A hit sets the cursor start to
		 * the object id and the end to its text position.
		 */
		@Override
		public LayoutState getCursorAt(int x, int y)
		{
			// Holds the box master's lock so the layout cannot change during the lookup.
			synchronized (docBoxMaster.getBoxMaster())
			{
				LayoutState cursorState = super.getCursorAt(x, y);

				if(visibleRange.getStart()!=visibleRange.getEnd())
				{				
					// View pixels become model pixels: divide by zoom, then add scroll.
					int pagesY = (int)(y/_zoom + _scrollY);
					int pagesX = (int)(x/_zoom + _scrollX);
					
					Log.d("PageView", "getCursor x = " + x + " y = " + y + " pagesX = " + pagesX + " pagesY = " + pagesY);
					
					int page = findPageAt(pagesX, pagesY, tmpPoint);
					
					ColumnGrid grid = _pages.getSection(page);
					
					PositionedObject po;
					
					int localX = pagesX - tmpPoint._x;
					int localY = pagesY - tmpPoint._y;
					
					po = findObjectAt(grid.getBackFloats(), localX, localY, cursorState.isLaidOut());
					
					if (po!=null)
					{
						cursorState.setStartPos(po._id);
						cursorState.setEndPos(po._textPos);
					}
					else if (cursorState.getStartPos()==-1)
					{
						po = findObjectAt(grid.getFrontFloats(), localX, localY, false);
						
						if (po!=null)
						{
							cursorState.setStartPos(po._id);
							cursorState.setEndPos(po._textPos);
						}
					}
				}
				
				return cursorState;
			}
		}

		/**
		 * Maps a view point to a position inside a text column. modelX is x within the column and
		 * modelY is a layout y. It returns true when the point was clamped: above the text, below
		 * the column's last line, or when nothing is laid out. If drawer is given, its bounds are
		 * set to the column's box.
		 */
		@Override
		public boolean coordViewToModel(int x, int y, IntRef modelX, IntRef modelY, Drawer drawer, IntRef columnPos)
		{
			synchronized (docBoxMaster.getBoxMaster())
			{
				boolean clipped;
				
				if (visibleRange.getStart()==visibleRange.getEnd())
				{
					modelX._value = 0;
					modelY._value = 0;
					clipped = true;
				}
				else
				{
					int pagesY = (int)(y/_zoom + _scrollY);
					int pagesX = (int)(x/_zoom + _scrollX);
					
					Log.d("PageView", "coordViewToModel x = " + x + " y = " + y + " pagesX = " + pagesX + " pagesY = " + pagesY);
					
					int page = findPageAt(pagesX, pagesY, tmpPoint);
					
					// The page under the point has no text yet. The point moves to the
					// bottom-right corner of the last page that does, so it maps to the end of the
					// laid-out text.
					if (_pages.getSection(page).getColumnStart(0) == -1)
					{
						if (page > 0)
						{
							do
							{
								--page;
							}
							while (_pages.getSection(page).getColumnStart(0) == -1 && page > 0);
							
							if (_pages.getSection(page).getColumnStart(0) != -1)
							{
								// Use the bottom right corner of the previous laid out page.
								computePageLayout(page, tmpPoint, null);
								pagesX = tmpPoint._x + unscaledX((int)getPageWidth(page));
								pagesY = tmpPoint._y + unscaledY((int)getPageHeight(page));
							}
							else
							{
								assert false;
							}
						}
						else
						{
							assert false;
						}
					}
					
					int start = getSectionStartPage(page);
					SectionPropertiesCache sectionProps = this.sectionProps;
					sectionProps.update(docModel, document, start);
					
					ColumnGrid grid = _pages.getSection(page);
					
					int topOffset = getSectionTopOffset(sectionProps, grid, page);
					
					// y relative to the top of the text area. Points in the header area clamp to 0
					// and count as clipped.
					float localY = pagesY - tmpPoint._y - drawCanvas.tenthsToPixels(topOffset);
					
					if (localY < 0)
					{
						localY = 0;
						clipped = true;
					}
					else
					{
						clipped = false;
					}
					
					float localX = pagesX - tmpPoint._x - drawCanvas.tenthsToPixels(sectionProps.getLeftMargin());
					
					int column = columnIndexAt(page, (int)localX, (int)localY);
					int pos = grid.getColumnStart(column);
					
					// Steps back to the nearest column that has a start position.
					while (pos == -1 && column > 0)
					{
						column--;
						pos = grid.getColumnStart(column);
					}
					
					int cellOffset = pos == -1 ? 0 : ColumnUtils.getCellOffset(grid, pos, sectionProps);
					
					if (columnPos != null)
					{
						columnPos._value = pos;
					}
					
					int resultX = (int)(localX - drawCanvas.tenthsToPixels(cellOffset) + 0.5);
					
					int layoutY = grid.getColumnWidth(column);
					int columnHeight = grid.getColumnExtent(column);
					
					// Unknown column height: use the distance to the next page's first start, or
					// else the section's full text height.
					if (columnHeight == -1)
					{
						if (page < getPageCount() - 1 && !_pages.getSection(page + 1).isUnset())
						{
							columnHeight = _pages.getSection(page + 1).getColumnWidth(0) - layoutY;
						}
						else
						{
							columnHeight = (int)(drawCanvas.tenthsToPixels(sectionProps.getTextHeight()) + 0.999);
						}
					}
					
					int columnY = (int)(localY - ColumnUtils.computeColumnWidth(grid, column, sectionProps) + 0.5f);
					
					// Points below the column clamp to its last pixel row.
					if (columnY >= columnHeight)
					{
						columnY = columnHeight - 1;
						clipped = true;
					}
					
					int resultY = (columnY < 0 ? 0 : columnY) + layoutY;
					
					modelX._value = resultX;
					modelY._value = resultY;
					
					if (drawer != null)
					{
						// countHiddenColumns maps the grid column to an index into the section's
						// column widths. Single-column sections use the full text width.
						int index = ColumnUtils.countHiddenColumns(grid, column, sectionProps);
						
						int[] columnWidths = sectionProps.getColumnWidths();
						int width2 = columnWidths != null ? columnWidths[index] : sectionProps.getPageWidth() - sectionProps.getLeftMargin() - sectionProps.getRightMargin();
						
						int columnWidth = (int)(drawCanvas.tenthsToPixels(width2) + 0.999);
						
						BoxRect cliprect = new BoxRect(0, layoutY, columnWidth, columnHeight + layoutY);
						
						drawer.setBounds(cliprect, cliprect);
					}
				}
				
				return clipped;
			}
		}

		/**
		 * Returns the float hit by (x2, y2) in page coordinates, or null. The list is searched
		 * from its end, so an object later in the list wins over one earlier in it. Objects
		 * without a shape id and vector shapes of type 4 are never hit. When preferedText is set,
		 * only wrap type 3 qualifies. The edges of the rectangle count as inside.
		 */
		private PositionedObject findObjectAt(ArrayList<PositionedObject> floats, int x2, int y2, boolean preferedText)
		{			
			PositionedObject po = null;
			
			if (floats!=null)
			{
				for (int i=floats.size()-1;i>=0;i--)
				{
					po = floats.get(i);
					
					DrawingLayout graphics = docModel.getGraphic(po._id);
				
					if (!graphics.lacksShapeId() && !(graphics instanceof VectorGraphic && ((VectorGraphic)graphics).getShape().getType() == 4))
					{
						if (!preferedText || graphics.getWrapType()==3)
						{
							Rect r = po.computeRect(drawCanvas, graphics);
							
							if (x2>=r.left && y2>=r.top && x2<=r.left + r.width() && y2<=r.top + r.height())
							{
								break;
							}
						}
					}
					
					// Reached only on a miss. This clears po, so the method returns null unless
					// the loop broke on a hit.
					po = null;
				}
			}
			
			return po;
		}

		/**
		 * While a selection is being made, this also picks floating objects under the point, as
		 * getCursorAt does. It evicts cached page bitmaps so the changed selection is drawn.
		 */
		@Override
		public void updateSelectionAt(int x, int y, boolean hilight)
		{
			synchronized (docBoxMaster.getBoxMaster())
			{
				if(visibleRange.getStart()!=visibleRange.getEnd())
				{				
					super.updateSelectionAt(x, y, hilight);
					
					if (selecting)
					{
						clearCachedBitmaps(drawCanvas);
						
						y = (int)(y/_zoom + _scrollY);
						x = (int)(x/_zoom + _scrollX);
						
						int page = findPageAt(x, y, tmpPoint);
						
						ColumnGrid grid = _pages.getSection(page);
						
						PositionedObject po;
						
						int localX = x - tmpPoint._x;
						int localY = y - tmpPoint._y;
						
						// True when the point lies above the text area, in the header. Such points
						// may pick front floats even if the cursor is laid out.
						boolean notesShape = localY < drawCanvas.tenthsToPixels(getSectionTopOffset(sectionProps, grid, page));
						
						po = findObjectAt(grid.getBackFloats(), localX, localY, cursorState.isLaidOut() && !notesShape);
					
						synchronized (cursorState)
						{
							if (po!=null)
							{
								updateCursor(po._id, po._textPos);
								
								cursorState.setStartPos(po._id);
								cursorState.setEndPos(po._textPos);
							}
							else if (cursorState.getStartPos()==-1)
							{
								if (!cursorState.isLaidOut() || notesShape)
								{
									po = findObjectAt(grid.getFrontFloats(), localX, localY, false);
									
									if (po!=null)
									{
										updateCursor(po._id, po._textPos);
										
										cursorState.setStartPos(po._id);
										cursorState.setEndPos(po._textPos);
									}
								}
							}
							else 
							{
								DrawingLayout graphics = docModel.getGraphic(cursorState.getStartPos());
								if (!graphics.lacksShapeId())
								{
									updateCursor(cursorState.getStartPos(), cursorState.getEndPos());
								}
							}
						}
					}				
				}
			}
		}
		
		public int getCurrentPage()
		{
			return currentPage;
		}
		
		/**
		 * Forces getMaxScrollX and getMaxScrollY to recompute on their next call.
		 */
		protected void resetPageCache()
		{
			cachedMaxScrollX = -1;
			cachedMaxScrollY = -1;
		}

		/**
		 * Works out the page at the top of the view and how far into it the view is scrolled. Once
		 * the view has passed more than (page height minus a quarter of the view height) of a
		 * page, currentPage becomes the first page of the next row. Example: page 1000, view 800,
		 * margin 200; being 850 into the page moves on. pendingScrollY keeps the offset from that
		 * page's top for restoreScrollPosition.
		 */
		@Override
		protected void updateVisiblePages()
		{
			if (docBoxMaster != null)
			{		
				int _startSection;
				int cachedPageY = 0;
				int start = 0;

				currentPage = 0;
				
				try
				{
					if (visibleRange.getStart()!=visibleRange.getEnd())
					{
						// x 0 is enough: only the row matters for the page at the top.
						start = findPageAt(0, _scrollY, tmpPoint);
						
						cachedPageY = tmpPoint._y;
						
						float pageHeight = getPageHeight(start);
						
						int margin = getVisibleRect().height()>>2;
						
						if (_scrollY - cachedPageY > pageHeight - margin)
						{
							computePageLayout(start, tmpPoint, clearState);
							
							// The first page after the current row.
							currentPage = clearState.lastClearedPage + 1;

							computePageLayout(currentPage, tmpPoint, clearState);
							
							cachedPageY = tmpPoint._y;
						}
						else
						{
							currentPage = start;
						}
						
						_startSection = getSectionStartPage(start);
					}
					else
					{
						cachedPageY = 0;
						start = 0;
						_startSection = 0;
					}
				}
				catch (Exception x)
				{
					if (DebugFlags.DEBUG)
					{					
						Log.d("PageView", "Exception at valid zone start: " + visibleRange.getStart() + ", scroll y: " + _scrollY);
						x.printStackTrace();
					}
					
					pendingScrollY = _scrollY;

					_startSection = 0;
				}
				
				startSection = _startSection;
				firstVisiblePage = start;
				pendingScrollY = _scrollY - cachedPageY;
				
				// The box master wraps within one view height starting at 0.
				docBoxMaster.setWrappingPosition(0, viewRect.height());
			}
		}
		
		/**
		 * Scrolls back to currentPage's top plus the offset saved by updateVisiblePages. If that
		 * page no longer exists, it scrolls to the bottom instead.
		 */
		@Override
		protected void restoreScrollPosition()
		{
			if (docBoxMaster != null && document!=null)
			{				
				if (currentPage>=getPageCount())
				{
					scrollToBottom();
				}
				else
				{
					computePageLayout(currentPage, tmpPoint, clearState);
					scrollTo(getScrollX(), tmpPoint._y + pendingScrollY);
				}
			}		
		}
		
		@Override
		protected void repaintVisible(int minWidth, int minHeight)
		{
			// Bottom of the view in model pixels. Pages starting below it are not drawn.
			int scrollBottom = _scrollY + (int)(viewRect.height()/_zoom);
			drawPagesRange(minWidth, minHeight, firstVisiblePage, Integer.MAX_VALUE, scrollBottom, true);
			
			tableSelection.clearSelection();
			tableSelection.setActive(false);
		}

		/**
		 * Draws pages from startPage to endPage that begin above docBottom, shifted by (width,
		 * height). With invalidate, the whole view is filled with the gap color first. Otherwise
		 * only the area of those pages' rows is cleared, and the range grows to whole rows so
		 * cleared neighbours are drawn again.
		 */
		private void drawPagesRange (int width, int height, int startPage, int endPage, int docBottom, boolean invalidate)
		{
			int pageCount = getPageCount();
			boolean stop = false;

			if (pageCount>0)
			{
				if (endPage>pageCount-1)
				{
					endPage = pageCount-1;
				}
				
				int start = startPage;

				if (invalidate)
				{
					BoxRect r = tmpRect;
					
					r.set(viewRect.left, viewRect.top, viewRect.width(), viewRect.height());
					
					drawCanvas.setColor(0xff666666);
					drawCanvas.fillRectBounds(r);
				}
				else if (start!=endPage)
				{
					clearPages(width, height, start, endPage);
					start = clearState.firstClearedPage;
					endPage = clearState.lastClearedPage;
				}
				
				int i = start;

				while (!stop && i<pageCount && i<=endPage)
				{
					OffsetPoint point2 = tmpPoint;
					
					computePageLayout(i, point2, null);
					
					int x = point2._x + width;
					int y = point2._y + height;
					
					// Pages are laid out top to bottom, so the first page starting below the view
					// ends the loop.
					if (y>docBottom)
					{
						stop = true;
						
						break;
					}

					// Model position minus scroll gives the position relative to the view.
					// drawPage applies zoom.
					drawPage(drawCanvas, layoutDrawer, x - _scrollX, y - _scrollY, i);
					
					i++;
				}
			}
		}

		@Override
		protected void refreshCursor()
		{
			if (layoutDrawer != null)
			{		
				synchronized (cursorState)
				{
					if (cursorState.isValid())
					{
						// The pass runs in the text's flow: the drawer takes the bounds of the
						// cursor's column, not those of the page drawn last.
						scrollPageIntoView(getCursorEnd());
						drawCursor(cursorState, highlightCursor?4:cursorMode);
					}
				}
			}
		}
		
		@Override
		public synchronized void onLayoutChanged(int startY, int endY)
		{
			// Every layout change can change page count and sizes, so the cached scroll limits are
			// dropped.
			super.onLayoutChanged(startY, endY);
			
			resetPageCache();
			
			PdfPageExporter exporter = pdfExporter;
			
			if (exporter != null)
			{
				// Drives the PDF export's progress. The export starts when the visible end reaches
				// the document length.
				exporter.reportProgress(visibleRange.getEnd(), docBoxMaster.getDocumentLength());
			}
			
			if (visibleRange.isAllPages() && uiHandler!=null)
			{	
				uiHandler.runOnUiThread(refreshTask);
			}
		}
		
		@Override
		public void onVisibilityChanged(boolean visible)
		{
			if (!visible)
			{
				// A hidden view gives up its page bitmaps. They are rebuilt on the next draw.
				clearCachedBitmaps(drawCanvas);
				invalidate();
			}
		}

		@Override
		public int getScrollOriginX(LayoutNode box)
		{
			// Rounds the model scroll to whole pixels.
			return (int)(_scrollX + 0.5);
		}
				
		@Override
		public void onScrollRequest(int x, int y)
		{
		}
		
		@Override
		public int getMaxScrollX()
		{
			if (document == null)
				return 0;
			if (cachedMaxScrollX != -1)
			    return cachedMaxScrollX;
		
			int maxLayoutX = 0;
			
			OffsetPoint point = tmpPoint;
			
			// computeMaxPageSize returns section units. They are converted to pixels below.
			computeMaxPageSize(point);
			
			maxLayoutX = point._x;
			
			// ElementRangeSink width is the widest page plus a margin on each side plus one. A 1200 px
			// page with margin 20 in an 800 px view at zoom 0.5 (1600 model px) gives 1241 - 1600
			// < 0, so 0.
			int documentWidth = (int)(drawCanvas.tenthsToPixels(maxLayoutX) + getLeftMargin() * 2 + 1);
			                                                          
			int maxScrollX = (int)(documentWidth - getVisibleRect().width()/_zoom);
			
			maxScrollX = maxScrollX > 0 ? maxScrollX : 0;
			
			cachedMaxScrollX = maxScrollX;
			
			return maxScrollX;
		}
		
		@Override
		protected void setScrollPosition(int x, int y)
		{
			// Bounds are refreshed before clamping, so a new zoom or layout is taken into account.
			updateScrollBounds();
			
			if(x < getMinScrollX()) x = getMinScrollX();
			if(x > getMaxScrollX()) x = getMaxScrollX();
			if(y < getMinScrollY()) y = getMinScrollY();
			if(y > getMaxScrollY()) y = getMaxScrollY();
			
            _scrollX = x;
			_scrollY = y;
			
			// Recomputes currentPage and pendingScrollY for the new scroll before listeners are
			// told.
			updateVisiblePages();
			
			notifyScrollChanged();
		}
	    
	    /**
	     * Evicts each page's bitmap but keeps its key object in pageBitmaps, so a later
	     * cacheBitmap reuses it.
	     */
	    private void clearCachedBitmaps(RenderContext canvas)
	    {
	    	if (canvas!=null)
	    	{
				for (PageCacheImageSource source : pageBitmaps)
				{
					canvas.getImageCache().evict(source);
				}
	    	}
	    }
		    
		/**
		 * Fills the view area behind pages start..end with the gap color. The corners come from
		 * computePageLayout. If the two pages are on different rows, the fill spans the full
		 * width. Edges that touch the layout's border reach the view's border. On return,
		 * clearState holds the page range that must be redrawn: the full rows when the rows
		 * differ, otherwise start..end.
		 */
		private void clearPages(int width, int height, int start, int end)
		{
			computePageLayout(start, tmpPoint, clearState);

			int firstClearedPage = clearState.firstClearedPage;

			int x = tmpPoint._x;
			int y = tmpPoint._y;

			boolean clearToTop = clearState.clearToTop;
			boolean clearToLeft = clearState.clearToLeft; 

			end = Math.min(end, getPageCount() - 1);

			computePageLayout(end, tmpPoint, clearState);
			
			int lastClearedPage;

			// The pages lie on different rows, so every page of those rows must be cleared from
			// edge to edge.
			if (y != tmpPoint._y)
			{
				clearToLeft = true;
				clearState.clearToRight = true;
				
				lastClearedPage = clearState.lastClearedPage;
			}
			else
			{
				lastClearedPage = end;
				
				firstClearedPage = start;
			}
				
			int x2 = tmpPoint._x;
			int y2 = tmpPoint._y;

			// An edge not on the layout border ends at the far side of the last page, not at its
			// top-left corner.
			if (!clearState.clearToBottom || !clearState.clearToRight)
			{
				SectionPropertiesCache sectionProps = this.sectionProps;
				int pageStart = getSectionStartPage(end);
				sectionProps.update(docModel, document, pageStart);
				int pageHeight = sectionProps.getPageHeight();
				int pageWidth = sectionProps.getPageWidth();

				if (!clearState.clearToBottom)
				{
					y2 += drawCanvas.tenthsToPixels(pageHeight);
				}

				if (!clearState.clearToRight)
				{
					x2 += drawCanvas.tenthsToPixels(pageWidth);
				}
			}
				
			int yClearStart = clearToTop ? 0 : modelYToView(y);
			int xClearStart = clearToLeft ? 0 : modelXToView(x, 0, null);
			int yClearEnd = clearState.clearToBottom ? viewRect.height() : modelYToView(y2);
			int xClearEnd = clearState.clearToRight ? viewRect.width() : modelXToView(x2, 0, null);

			if (DebugFlags.DEBUG)
			{
				Log.d("PageView", "Clear pages " + start + " - " + end + " " + 
						(clearToTop ? "clearToTop " : "") +
						(clearToLeft ? "clearToLeft " : "") +
						(clearState.clearToBottom ? "clearToBottom " : "") +
						(clearState.clearToRight ? "clearToRight" : ""));
			}

			BoxRect r = tmpRect;
			
			// The rectangle grows by one pixel on each side so anti-aliased page borders are
			// covered.
			r.set(
					width + xClearStart - 1,
					height + yClearStart - 1,
					xClearEnd + width - xClearStart + 2,
					yClearEnd + height - yClearStart + 2				
			);
			
			drawCanvas.setColor(0xff666666);
			drawCanvas.fillRectBounds(r);
			
			clearState.firstClearedPage = firstClearedPage;
			clearState.lastClearedPage = lastClearedPage;
		}

		@Override
		protected void clearBitmapCache()
		{
			clearCachedBitmaps(drawCanvas);
			super.clearBitmapCache();	
		}

		/**
		 * Writes into point the largest page width and height over all sections, in section units,
		 * visiting one run of sections at a time via getLastSection. When the values are 0,
		 * defaults from defaultSection are used. With no document, point is left unchanged.
		 */
		private void computeMaxPageSize(OffsetPoint point)
		{
		 	if (document!=null)
		 	{			
				int maxWidth = 0;
				int maxHeight = 0;
				int totalSectionCount = document.getLength();
				
				SectionPropertiesCache sectionProps = this.sectionProps;
				int i = 0;
				while (i < totalSectionCount)
				{
					sectionProps.update(docModel, document, i);
					
					int pageWidth = sectionProps.getPageWidth();
					int pageHeight = sectionProps.getPageHeight();
					
					if (pageWidth > maxWidth) maxWidth = pageWidth;
					if (pageHeight > maxHeight) maxHeight = pageHeight;
				    
					i = sectionProps.getLastSection()+1;
				}
				
				if (maxWidth==0) maxWidth = SectionProperties.defaultSection.getIntProperty(303, 0);
				if (maxHeight==0) maxHeight = SectionProperties.defaultSection.getIntProperty(302, 0);
				
				point._x = maxWidth;
				point._y = maxHeight;
		 	}
		}
		
		@Override
		public int getMaxScrollY()
		{
			if (document == null)
				return 0;
			
			if (cachedMaxScrollY != -1)
			    return cachedMaxScrollY;
			
			// The last page's top plus its height plus a top margin, minus the view height in
			// model pixels, floored at 0.
			int maxScrollY = 0;
			int pageCount = getPageCount();
			
			if (pageCount == 0) 
			{
				cachedMaxScrollY = 0;
				return 0;
			}
			
			OffsetPoint point2 = tmpPoint;
			
			int pageNo = pageCount - 1;
			
			computePageLayout(pageNo, point2, null);

			int pageStart = getSectionStartPage(pageNo);
			
			SectionPropertiesCache sectionProps = PageView.this.sectionProps;
			
			sectionProps.update(docModel, document, pageStart);
			
			int pageHeight = sectionProps.getPageHeight();
			
			maxScrollY = (int)(drawCanvas.tenthsToPixels(pageHeight) + point2._y + getTopMargin() - getVisibleRect().height()/_zoom);
			
			maxScrollY = maxScrollY > 0 ? maxScrollY : 0;
			
			cachedMaxScrollY = maxScrollY;
			
			return maxScrollY;
		}

		/**
		 * Sets the drawer's bounds for the cursor's column before the base class locates it. Any
		 * failure there returns false without calling the base class.
		 */
		@Override
		public boolean locateCursor(int pageStart, LayoutState cursorState)
		{
			boolean result = false;
		
			try
			{
				scrollPageIntoView(pageStart);
			}
			catch (Throwable e)
			{			
				return result;
			}

			result = super.locateCursor(pageStart, cursorState);
			
			return result;
		}

		/**
		 * Despite its name, this does not scroll. It sets layoutDrawer's bounds to the width of
		 * the column holding text position pageStart, with a fixed height of 1000. The width comes
		 * from the section's column widths, or from the text width for single-column sections.
		 */
		private void scrollPageIntoView(int pageStart)
		{
			int section = _pages.findSectionIndex(pageStart);
			ColumnGrid grid = _pages.getSection(section);
			int pageNo = grid.findColumnIndex(pageStart);

			SectionPropertiesCache sectionProps = this.sectionProps;
			sectionProps.update(docModel, document, pageStart);

			int index = ColumnUtils.countHiddenColumns(grid, pageNo, sectionProps);
			
			int[] columnWidths = sectionProps.getColumnWidths();
			int width2 = columnWidths != null ? columnWidths[index] : sectionProps.getPageWidth() - sectionProps.getLeftMargin() - sectionProps.getRightMargin();  
			
			int columnWidth = (int)(drawCanvas.tenthsToPixels(width2) + 0.999);

			BoxRect cliprect = new BoxRect(0, 0, columnWidth, 1000);
			
			layoutDrawer.setBounds(cliprect, cliprect);
		}
		
	    @Override
	    public void onScrollStarted()
	    {
	    	// Marks a 500 ms window. A layoutPages call inside it runs autoFitZoom.
	    	scrolling = true;
	    	
	    	uiHandler.postDelayed(new Runnable() {
				public void run()
				{
					scrolling = false;
				}
			}, 500);
	    }

		@Override
		public void onPagesLoaded(int endPos)
		{
			super.onPagesLoaded(endPos);

			// While loading, more pages are requested until the layout has a second page and
			// endPos has reached its start. pendingLoads is counted before the request goes out.
			if (isLoadingPages())
			{
		        int count = _pages.getSectionCount();
		        if (count < 2
		        		|| endPos < _pages.getSection(1).startPos)
		        {
		        	pendingLoads.incrementAndGet();
		        	requestMorePages();
		        }
			}
			
			// Cached bitmaps may show pages laid out before this load, so they are evicted and the
			// view is redrawn on the UI thread.
			uiHandler.runOnUiThread(new Runnable() {
				public void run()
				{
					clearCachedBitmaps(drawCanvas);
					invalidate();
				}
			});
		}
		
		/**
		 * Zooms in around the cursor when it is too small to be seen.
		 */
		private void autoFitZoom()
		{
			// Runs only when the cursor has both a start and an end.
			if ((getCursorStart()!=-1 && getCursorEnd()!=-1))
			{
				// Cleared so a second layout in the same scroll window does not zoom again.
				scrolling = false;

				relayout();
				
				// Cursor height on screen, converted to section units. Below 180 units, zoom grows
				// so that the cursor reaches 180. Otherwise editing stops.
				int cursorHeight = scaleYToView(cursorState.getHeight());
				int cursorHeightTenths = drawCanvas.pixelsToTenths(cursorHeight);

				if (cursorHeightTenths < 180)
				{
					// Example: zoom 0.5 and a cursor of 120 units give 0.5 * 180 / 120 = 0.75.
					float newZoom = getZoom() * 180 / cursorHeightTenths;
	    				
					modelToViewArea(cursorState.getX(), cursorState.getY(), cursorState.getCurrent(), tmpX, tmpY);
					int x = tmpX._value;
					int y1 = tmpY._value;
					
					LayoutNode box = cursorState.getBox();
					
					// For a SimpleLayoutNode, the box start index minus the cursor width is added
					// to y before zooming.
					if (box instanceof SimpleLayoutNode)
					{
						int pos = ((SimpleLayoutNode)box).getStartIndex();
						
						int y2 = scaleYToView(pos - cursorState.getWidth());
						
						y1 += y2;
					}

					int y = y1;

					int height = scaleYToView(cursorState.getHeight());

					// Zooms around the cursor's bottom edge, so it stays in place on screen.
					adjustZoomAt(newZoom, x, y + height);
				}
				else
				{
					uiHandler.stopEditing();
				}
			}
		}

		/**
		 * Page layout coordinates are already model pixels, so no conversion is needed.
		 */
		@Override
		public int unscaledX(int xValue)
		{
			return xValue;
		}

		@Override
		public int unscaledY(int yValue)
		{
			return yValue;
		}
		
		@Override
		public int modelXToView(int xValue, int yValue, LayoutNode layoutNode)
		{
			// Example: x 500, scroll 100, zoom 0.5 gives (500-100)*0.5 + 0.5, which is 200.
			return (int)((xValue - getScrollX()) * _zoom + 0.5f);
		}
		
		@Override
		public int modelYToView(int yValue)
		{
			return (int)((yValue - getScrollY()) * _zoom + 0.5f);
		}		

		@Override
		public int viewXToModel(int xValue)
		{
			// Inverse of modelXToView. Example: view x 200 at zoom 0.5 and scroll 100 gives 500.
			return (int)(xValue/_zoom + getScrollX() + 0.5f);
		}

		@Override
		public int viewYToModel(int yValue)
		{
			return (int)(yValue/_zoom + getScrollY() + 0.5f);
		}
		
		@Override
		public int scaleXToView(int delta)
		{
			return (int)(delta*_zoom + 0.5f);
		}

		@Override
		public int scaleYToView(int delta)
		{
			return (int)(delta*_zoom + 0.5f);
		}	
		
		@Override
		public int scaleXToModel(int delta)
		{
			return (int)(delta/_zoom + 0.5f);
		}

		@Override
		public int scaleYToModel(int delta)
		{
			return (int)(delta/_zoom + 0.5f);
		}

		/**
		 * Draws the first page into a bitmap whose longer side is size pixels. viewRect is
		 * temporarily set to the page so culling covers the whole page, and the finally block
		 * restores it. Example: an 800x1000 page with size 200 gives scale 0.2 and a 160x200
		 * bitmap. Any failure returns null.
		 */
		@Override
		protected Bitmap renderThumbnail(int size)
		{
			Bitmap bitmap = null;
			BoxRect oldRect = viewRect;
			
			try
			{	            
				int start = getSectionStartPage(0);
		    	SectionPropertiesCache sectionProps = this.sectionProps;
		    	sectionProps.update(docModel, document, start);
		    	
		    	int pageHeight = sectionProps.getPageHeight();
		    	int pageWidth = sectionProps.getPageWidth();
		    	
		    	float displayHeight = drawCanvas.tenthsToPixels(pageHeight);
				float displayWidth = drawCanvas.tenthsToPixels(pageWidth);

				float scale;
				float dx, dy;
				

			    
			    viewRect = new BoxRect(0, 0, (int)displayWidth, (int)displayHeight);

				if (displayWidth > displayHeight)
				{
					scale = size/displayWidth;
					dy = displayHeight*scale; dx = size;
				}
				else
				{
					scale = size/displayHeight;
					dx = displayWidth*scale; dy = size;
				}
				
		        // The scale is applied on the Canvas, so the page is drawn in unscaled pixels.
		        bitmap = Bitmap.createBitmap((int)dx, (int)dy, RecentFilesClient.THUMB_CONFIG);
		        
		        bitmap.setDensity(0);
	        
		        bitmap.eraseColor(Color.WHITE);

		        Canvas as = new Canvas(bitmap);

		        as.scale(scale, scale);
		        
		        drawCanvas.attachCanvas(as);
				
				// A separate drawer with no view host, so the on-screen drawer's state is left
				// untouched.
				Drawer drawer = new BoxMasterLayout(null, drawCanvas, docBoxMaster, document, docModel);
				
				drawer.setPageViewMode(true);
				
				drawPageRegion(drawCanvas, drawer, 0, 0, 0, 0, 100000, false);
				
			    viewRect = oldRect;
			}
			catch (Throwable e)
			{
				if (bitmap!=null)
				{
					bitmap.recycle();
					bitmap = null;
				}
				
				if (DebugFlags.DEBUG)
				{
					e.printStackTrace();
				}
			}
			finally
			{
				viewRect = oldRect;
			}

			return bitmap;
		}

		/**
		 * Returns the page's bitmap, or null when the page never had one or it was evicted.
		 */
		private Bitmap getCachedBitmap(RenderContext canvas, int pageIdx)
	    {
	    	Bitmap bitmap = null;
	    	
	    	int count = pageBitmaps.size();
			
			if (count>pageIdx)
			{
	    		PageCacheImageSource source = pageBitmaps.get(pageIdx);
	    		if (source!=null) bitmap = canvas.getImageCache().getCached(source);
			}

			return bitmap;
	    }

		private void cacheBitmap(RenderContext canvas, int pageIdx, Bitmap bitmap)
		{
	       	int count = pageBitmaps.size();
	    	PageCacheImageSource source;

	    	// Grows the key list with null holes up to pageIdx.
	    	while (pageIdx>=count)
	    	{
	    		pageBitmaps.add(null);
	    		count++;
	    	}
	    		    	
	    	source = pageBitmaps.get(pageIdx);
	    	
	    	if (source==null)
	    	{
	    		source = new PageCacheImageSource();
	        	pageBitmaps.set(pageIdx, source);
	    	}
	    	
			canvas.getImageCache().cache(source, bitmap);
		}
		
		/**
		 * Draws a header or footer box over its full document height.
		 */
		private void drawPageBox(DrawingCanvas canvas, DocumentBoxMaster sub,
				int partOffsetX, int partOffsetY, int width, int height, BoxRect clipRect, int anchor)
		{
			drawPageBoxInRect(canvas, sub, partOffsetX, partOffsetY, width, clipRect, anchor, sub.getDocumentHeight());
		}
		
		/**
		 * Lays out a sub-document, such as a header or note, inside the given box. Drawing happens
		 * only once the sub-document is fully laid out. A height that covers the whole
		 * sub-document lifts the range limit. boxRenderer is shared, so attaching, using and
		 * destroying it all happen under its lock.
		 */
		private void drawPageBoxInRect(DrawingCanvas canvas, DocumentBoxMaster sub,
				int partOffsetX, int partOffsetY, int width, BoxRect clipRect, int anchor, int height)
		{
			if (sub.getDocument().getLength() >= sub.getDocumentLength())
			{
				int rangeHeight = (height < sub.getDocumentHeight()) ? height : Integer.MAX_VALUE;
				
				BoxRect boxRect = new BoxRect();
				boxRect.set(partOffsetX, partOffsetY, width, height);

				synchronized (boxRenderer)
				{
			    boxRenderer.attach(null, canvas, sub, sub.getDocument(), sub.getWordDocument());

				boxRenderer.setPageNumbering(true, getTotalPageCount(), anchor + 1);
				boxRenderer.setBounds(boxRect, clipRect);

				boxRenderer.setShowFormatting(layoutDrawer.isShowingFormatting());

			    boxRenderer.layoutRange(partOffsetX, partOffsetY, 0, rangeHeight, sub.getDocumentLength());
			    
			    boxRenderer.onDestroy();
				}
			} 
			else
			{
				assert false;
			}
		}

		/**
		 * Finds the model position of an image's top-left corner. Inline images (wrap type 0) are
		 * placed from the cursor's position, minus the image's bounds offset and, when underlined,
		 * its frame width. Other images take their page's origin plus the float's stored offset.
		 * It returns false when the position is outside the visible range or the float is missing.
		 */
		@Override
		public boolean computeImagePosition(DrawingLayout pd, int elementPos, final int absStartPos, OffsetPoint imagePos, LayoutState cursor)
		{
			boolean result = false;

			synchronized (docBoxMaster.getBoxMaster())
			{
				if (visibleRange.containsPosition(absStartPos))
				{
					if (pd.getWrapType() == 0)
					{
						sectionProps.updateSection(absStartPos);

						modelToView(cursor.getX(), cursor.getY(), tmpX, tmpY);
						imagePos._x = tmpX._value;
						imagePos._y = tmpY._value;

						Rect r = pd.getBoundingRect();
					
						imagePos._x -= (int)(drawCanvas.emuToPixels(r.left - pd.getOffsetX()) * pd.getDrawScale() + 0.999);
						imagePos._y -= (int)(drawCanvas.emuToPixels(r.top - pd.getOffsetY()) * pd.getDrawScale() + 0.999);
	
						LayoutNode node = cursor.getBox();
						
						if (node instanceof SimpleLayoutNode)
						{
							int y0 = imagePos._y;
							int pos2 = ((SimpleLayoutNode)node).getStartIndex();
						
							// For a SimpleLayoutNode, the image is placed so that its bottom sits
							// at the box's start index.
							imagePos._y = pos2 - (int)(drawCanvas.emuToPixels(pd.getBoundsHeight()) * pd.getDrawScale() + 0.999) + y0;
						}
					
						if (cursor.isUnderlined())
						{
							int dx1 = (int)(drawCanvas.emuToPixels(pd.getFrameWidth()) * pd.getDrawScale());
							
							imagePos._x -= dx1;
						}
					}
					else
					{
						int page = _pages.findSectionIndex(absStartPos);
						PositionedObject po;
						
						po = _pages.getSection(page).findFloatById(elementPos);
						
						assert po!=null;
						
						if (po==null)
						{
							return result;
						}
						
						computePageLayout(page, imagePos, null);

						imagePos._x = (int)(imagePos._x + (po.offsetX + drawCanvas.emuToPixels(pd.getOffsetX())));
						imagePos._y = (int)(imagePos._y + (po.offsetY + drawCanvas.emuToPixels(pd.getOffsetY())));
					}
					result = true;
				}
			}
			
			return result;
		}
		
		public LayoutModel getPages()
		{
			return _pages;
		}

		@Override
		public boolean hasPrevPage()
		{
			// Looks up the page holding the selection start.
			return _pages.findSectionIndex(getSelectionStart()) > 0;
		}

		@Override
		public boolean hasNextPage()
		{
			return _pages.findSectionIndex(getSelectionStart()) < getPageCount() - 1;
		}
		
		@Override
		public boolean isInteractive()
		{
			// The view accepts no interaction while a PDF export is set up.
			return pdfExporter == null && super.isInteractive();
		}
		
		@Override
		public void scrollToTop()
		{
			scrollTo(getScrollX(), 0);
		}
		
		@Override
		public void scrollToBottom()
		{			
			scrollTo(getScrollX(), getMaxScrollY());
		}
		
		public void cancelPdfExport()
		{
			if (pdfExporter!=null)
			{
				// Cancels the task and drops it, so isInteractive becomes true again.
				pdfExporter.cancel();
				pdfExporter = null;
			}
		}

		@Override
		public void onViewportChanged(int width, int height, boolean keepFocus)
		{
			// Cached bitmaps were sized for the old viewport.
			clearCachedBitmaps(drawCanvas);
			
			super.onViewportChanged(width, height, keepFocus);
		}

		@Override
		public void scrollBy(int startX, int startY)
		{
			// Converts view pixels to model pixels before scrolling.
			super.scrollBy((int)(startX/_zoom), (int)(startY/_zoom));
		}
		
		@Override
		public float getRequestedZoom()
		{
			return requestedZoom;
		}
		
		/**
		 * Resolves the fit to page width (-1) and fit to page (-2) modes to a zoom value.
		 */
		private float resolveFitZoom(float zoom)
		{
			// -1: (view width minus two screen margins) divided by the widest page in pixels.
			// getLeftMargin()*_zoom is the margin in screen pixels. Example: density 2, view 1080,
			// widest page 2000: (1080 - 40) / 2001 ≈ 0.52. -2 also fits the height and takes the
			// smaller of the two. Any other value is returned unchanged.
			OffsetPoint point = tmpPoint;

			if (zoom==-1f)
			{				
				computeMaxPageSize(point);

				int displayWidth = (int)(drawCanvas.tenthsToPixels(point._x)+1);
				
				zoom = (viewRect.width() - getLeftMargin()*2*_zoom)/displayWidth;
			}
			else if (zoom==-2f)
			{
				computeMaxPageSize(point);

				int displayWidth = (int)(drawCanvas.tenthsToPixels(point._x)+1);
				int displayHeight = (int)(drawCanvas.tenthsToPixels(point._y)+1);
							
				float scale1 = (viewRect.width() - getLeftMargin()*2*_zoom)/displayWidth;
				float scale2 = (viewRect.height() - getPageVerticalGap()*2*_zoom)/displayHeight;
				
				zoom = Math.min(scale1, scale2);
			}
			
			return zoom;
		}
		
		/**
		 * Turns an explicit zoom into fit mode -1 or -2 when it is within 0.021 of that mode's
		 * value. Example: with fit width at 0.52, a zoom of 0.51 becomes -1.
		 */
		private float detectFitZoomMode(float zoom)
		{
			OffsetPoint point = tmpPoint;
			float dZoom = 0.021f;
			
			computeMaxPageSize(point);

			int displayWidth = (int)(drawCanvas.tenthsToPixels(point._x)+1);
			int displayHeight = (int)(drawCanvas.tenthsToPixels(point._y)+1);
			
			float scale1 = (viewRect.width() - getLeftMargin()*2*_zoom)/displayWidth;
			
			if (Math.abs(scale1 - zoom)<dZoom)
			{
				zoom = -1f;
			}
			else
			{
			
				float scale2 = (viewRect.height() - getPageVerticalGap()*2*_zoom)/displayHeight;
				
				if (Math.abs(Math.min(scale1, scale2) - zoom)<dZoom)
				{
					zoom = -2f;
				}
			}
			
			return zoom;
		}

		@Override
		public void selectAll()
		{
			clearCachedBitmaps(drawCanvas);
			
			super.selectAll();
		}

		@Override
		public void refresh()
		{
			clearCachedBitmaps(drawCanvas);
			
			super.refresh();
		}
		
		@Override
		public void zoomAt(final float newZoom, final float x, final float y)
		{
			// Keeps the model point under view (x, y) fixed while zooming. The point is turned
			// into page-relative coordinates, the zoom is applied without evicting bitmaps, the
			// page's new origin is found, and the view scrolls by the difference between the new
			// view position and (x, y).
			synchronized (docBoxMaster.getBoxMaster())
			{
				int x1 = viewXToModel((int)x);
				int y1 = viewYToModel((int)y);
				
				// The offset inside the page is kept, because page origins move when column counts
				// change with zoom.
				int page = findPageAt(x1, y1, tmpPoint);
				
				x1 -= tmpPoint._x;
				y1 -= tmpPoint._y;
				
				setZoom(newZoom, false);
	
				computePageLayout(page, tmpPoint, clearState);
				
				int x2 = modelXToView(x1 + tmpPoint._x, 0, null);
				int y2 = modelYToView(y1 + tmpPoint._y);
					
				// scrollBy divides by the new zoom, so the view-pixel difference becomes a model
				// scroll.
				scrollBy((int)(x2 - x), (int)(y2 - y));
			}
		}
	}
