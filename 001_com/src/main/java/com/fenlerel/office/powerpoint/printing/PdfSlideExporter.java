/*
 * Exports a j to a DocumentWriter, one page per slide in array order until the listener is
 * cleared. The constructor calls configure, which makes a ShapeRenderer with a white anti-aliased
 * paint. For a PdfWriter, exportSlides then points that renderer at a PptExportCanvas and gives
 * the writer the temp-file manager. It then runs drawSlides between startDocument and endDocument.
 */
package com.fenlerel.office.powerpoint.printing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.pdfExport.DocumentExporter;
import com.fenlerel.office.pdfExport.DocumentWriter;
import com.fenlerel.office.pdfExport.PdfExportListener;
import com.fenlerel.office.pdfExport.PdfWriter;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.tempFiles.TempFileManager2;

import java.util.HashMap;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.aj;

public class PdfSlideExporter extends DocumentExporter 
{
	public PdfSlideExporter(
			Context context,
			Uri outfile,
			PdfExportListener listener,
			j slideShow, 
			SlideResourceProvider dummyLogger,
			DisplayMetrics metrics,
			TempFileManager2 tempFiles)
	{
		super(context, outfile, listener);
		configure(context, slideShow, dummyLogger, metrics, tempFiles);
	}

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

	private j _slideShow;
	private DisplayMetrics metrics;
	private ShapeRenderer renderState;
	private Context context;
	private TempFileManager2 tempFiles;
	
	protected void exportSlides(DocumentWriter writer) 
	{
		Point sz = _slideShow.bwq();
		if (writer instanceof PdfWriter)
		{
			PptExportCanvas dc = 
				new PptExportCanvas(
						context, (PdfWriter)writer);
			
			renderState.typefaceMap = dc.getTypefaceMap();
			// A fresh cache for each export.
			renderState.cache = new HashMap<>();
			renderState.canvas = dc;
			renderState.exportCanvas = dc;
			// Clips drawing to the slide size, which is also the page size passed to startPage.
			renderState.canvas.clipRect(0, 0, sz.x, sz.y);
			((PdfWriter)writer).setTempFileManager(tempFiles);
			
		}
		// Scale 1 because each page is started at the slide's own size.
		renderState.scale = 1;
		
		aj[] slide = _slideShow.arc();
		
		writer.startDocument();	
		drawSlides(writer, sz, slide);
		writer.endDocument();
	}

	public void drawSlides(DocumentWriter writer,
			Point sz, aj[] slide) 
	{
		for (int i = 0; i < slide.length; i++)
		{
			// stop once the export has been cancelled
			if (listener == null)
				break;
			
			writer.startPage(sz.x, sz.y, 72);
			
			renderState.setSlideNumber(i+1);
			
//			TODO: report errors
			
			try
			{
				// A slide that throws is printed and skipped, and its page is still ended, so
				// later slides keep their page positions.
				slide[i].a(renderState);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			
			// Uses i, not i + 1, rounded by the added 0.5: with 10 slides, i = 3 gives 30.5 and
			// reports 30, and the last slide reports 90, never 100.
			float progres = (float)i / (float)slide.length * 100 + 0.5f;							
			
			reportProgress((int)progres);
			writer.endPage();
		}
	}
}
