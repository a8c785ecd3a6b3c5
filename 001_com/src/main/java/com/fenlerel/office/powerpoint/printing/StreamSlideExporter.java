/*
 * Exports a j to a DocumentWriter over an OutputStream, drawing only the slides named by the page
 * ranges. configure, called from the constructor, makes a ShapeRenderer with a white anti-aliased
 * paint. For a PdfWriter, exportSlides wires the renderer to a PptExportCanvas; for a
 * CanvasDocumentWriter it uses whatever canvas the writer hands over through its CanvasTarget. It
 * then walks the ranges through drawSlideRange. Unlike PdfSlideExporter it reports no progress.
 */
package com.fenlerel.office.powerpoint.printing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.pdfExport.CanvasDocumentWriter;
import com.fenlerel.office.pdfExport.DocumentExporter;
import com.fenlerel.office.pdfExport.DocumentWriter;
import com.fenlerel.office.pdfExport.PdfExportListener;
import com.fenlerel.office.pdfExport.PdfWriter;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.OutputStream;
import java.util.HashMap;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.aj;

public class StreamSlideExporter extends DocumentExporter
{	
	private j _slideShow;
	private DisplayMetrics metrics;
	private ShapeRenderer renderState;
	private Context context;
	private TempFileManager2 tempFiles;
	
	public void configure(
			Context context,
			j slideShow, 
			SlideResourceProvider renderStateProvider, 
			DisplayMetrics metrics,
			TempFileManager2 tempFiles)
	{
		_slideShow = slideShow;
		renderState = new ShapeRenderer(renderStateProvider);
	    this.metrics = metrics;

		this.context = context;
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		paint.setColor(Color.WHITE);
		renderState.paint = paint;
		this.tempFiles = tempFiles;
	}

	public StreamSlideExporter(Context context, OutputStream outfile, 
			PdfExportListener listener, 
			j slideShow, 
			SlideResourceProvider dummyLogger,
			DisplayMetrics metrics,
			TempFileManager2 tempFiles,
			DocumentExporter.PageRangeSource pageRangeSource)
	{
		super(context, outfile, listener, pageRangeSource);
		configure(context, slideShow, dummyLogger, metrics, tempFiles);
	}
	
	protected void exportSlides(DocumentWriter writer)
	{
		Point sz = null;
		sz = _slideShow.bwq();
		if (writer instanceof PdfWriter)
		{
			PdfWriter pdfWriter = (PdfWriter)writer;
			PptExportCanvas dc = 
				new PptExportCanvas(context, pdfWriter);
			
			renderState.typefaceMap = dc.getTypefaceMap();
			renderState.cache = new HashMap<>();
			renderState.canvas = dc;
			renderState.exportCanvas = dc;
			renderState.canvas.clipRect(0, 0, sz.x, sz.y);
			pdfWriter.setTempFileManager(tempFiles);
		}
		else if (writer instanceof CanvasDocumentWriter)
		{
			CanvasDocumentWriter pageWriter = (CanvasDocumentWriter)writer;
			
			// The writer supplies its canvas by calling setCanvas, which swaps the renderer's
			// canvas; the target reports 72 dpi, matching the value passed to startPage.
			pageWriter.setCanvasTarget(new CanvasDocumentWriter.CanvasTarget()
			{
				public void setCanvas(Canvas canvas)
				{
					renderState.canvas = canvas;
				}
				
				public int getDpi()
				{
					return 72;
				}
				
				public Context getContext()
				{
					return context;
				}
			});
		}

		// Pages are the slide's own size, so no scaling is applied.
		renderState.scale = 1;
		aj[] slide = _slideShow.arc();

		writer.startDocument();

		// With no page ranges the document is started and ended with no pages.
		if (pageRanges != null)
		{
			pageRangeLoop:
			for (int i = 0; i < pageRanges.getRangeCount(); i++)
			{
				// An all-pages range draws every slide and ends the loop, so later ranges are
				// ignored while earlier ones have already been drawn.
				if (pageRanges.isAllPages(i))
				{
					drawSlideRange(writer, sz, slide, 0, slide.length);
					break pageRangeLoop;
				}
				else
				{
					drawSlideRange(writer, sz, slide, pageRanges.getRangeStart(i), pageRanges.getRangeEnd(i));
				}
			}
		}
		
		writer.endDocument();
	}

	private void drawSlideRange(DocumentWriter writer, Point sz, aj[] slide, int start, int end)
	{
		// End is inclusive and capped at the slide count: start 2, end 4 with 4 slides draws
		// slides 2 and 3.
		for (int i = start; i <= end && i < slide.length; i++)
		{
			writer.startPage(sz.x, sz.y, 72);
			renderState.setSlideNumber(i + 1); 
			try
			{
				slide[i].a(renderState);
			} 
			catch (Throwable e)
			{
				// A slide that throws is printed, and its page is still ended.
				e.printStackTrace();
			}

			writer.endPage();
		}
	}	
}
