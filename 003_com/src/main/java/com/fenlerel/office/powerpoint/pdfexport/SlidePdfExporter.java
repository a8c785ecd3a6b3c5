/*
 * Exports a slide show to PDF by drawing each slide through a ShapeRenderer onto a PdfCanvas. The
 * constructor gives the renderer a white paint with anti-aliasing and bitmap filtering.
 * writeContent then points the renderer at the canvas, clips to the page size and loops over the
 * slides. For each slide it opens a page, draws the slide, reports progress and closes the page.
 */
package com.fenlerel.office.powerpoint.pdfexport;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.pdfExport.PdfExportListener;
import com.fenlerel.office.pdfExport.PdfExportTask;
import com.fenlerel.office.pdfExport.PdfWriter;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.tempFiles.TempFileManager;

import java.util.HashMap;

import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.c.d;

/**
 * Writes one PDF page per slide. Every page gets the size from getPageSize() and is drawn at scale 1.
 */
public class SlidePdfExporter extends PdfExportTask
{
	private d _slideShow;
	private ShapeRenderer drawContext;
	private DisplayMetrics metrics;
	private Context context;
	private TempFileManager tempFiles;

	public SlidePdfExporter(Context context, Uri destFile,
		PdfExportListener listener, d slideShow, AnimationContext ac, DisplayMetrics metrics, TempFileManager tempFiles)
	{
		super(context, destFile, listener);

		this._slideShow = slideShow;
		this.drawContext = new ShapeRenderer(ac);

		this.metrics = metrics;
		this.context = context;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setColor(Color.WHITE);
		drawContext.paint = paint;
		
		this.tempFiles = tempFiles;
	}

	@Override
	protected void writeContent(PdfWriter pdf)
	{
		PdfCanvas canvas = new PdfCanvas(context, pdf);
		// The renderer takes its typeface map from the PDF canvas and starts with an empty size
		// map for this export.
		drawContext.typefaceNames = canvas.getTypefaceMap();
		drawContext.sizes = new HashMap<>();
		drawContext.canvas = canvas;
		drawContext.exportCanvas = canvas;

		Point pagesize = _slideShow.getPageSize();
		drawContext.canvas.clipRect(0, 0, pagesize.x, pagesize.y);
		drawContext.scale = 1.0f;
		
		ai[] slides = _slideShow.SF();
		pdf.setTempFileManager(tempFiles);
		pdf.beginDocument();
		for (int i = 0; i < slides.length; i++)
		{
			pdf.beginPage(pagesize.x, pagesize.y, 72.0f);
			// The renderer receives the one-based slide number.
			drawContext.setAuxValue(i + 1);

			// don't stop if some shapes on the slide
			// cannot be rendered
			try
			{
				slides[i].a(drawContext);
			}
			catch (Throwable e)
			{
				// A slide that fails still gets its page, possibly only partly drawn, and the loop
				// goes on.
				e.printStackTrace();
			}

			// report progress
			final int progress = (int)(float)(((float)i / slides.length) * 100 + 0.5);
			reportProgress(progress);
			
			pdf.endPage();
		}

		pdf.endDocument();
	}

}
