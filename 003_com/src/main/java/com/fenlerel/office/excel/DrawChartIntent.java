/*
 * Renders one chart image in a background service. onHandleIntent reads a sheet path, a chart XML
 * path and a target size from the intent, then starts a SheetLoadTask whose callbacks deliver the
 * outcome. onSheetLoaded draws the chart into a transparent bitmap of that size and writes it as a
 * PNG next to the chart XML; onLoaded, onError and every caught failure report failure instead.
 * Each path ends in sendResultBroadcast, which reads the shared resultPath field and then clears
 * the temp-file cache.
 */
package com.fenlerel.office.excel;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;

import com.fenlerel.office.ExcelChartIntentManager;
import com.fenlerel.office.excel.chart.ChartDataLoader;
import com.fenlerel.office.excel.xlsx.SheetLoadTask;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;

public class DrawChartIntent extends IntentService implements
	SheetLoadTask.SheetLoadListener 
{
	private String sheetPath = null;
	private String chartXmlPath = null;
	protected TempFileManager chartCache;
	/**
	 * Null means failure: sendResultBroadcast turns it into BoolResultString false, and a non-null
	 * value into true plus FileResultString.
	 */
	private String resultPath = null;
	protected an _workBook = null;
	private Rect chartBounds = null;

	public DrawChartIntent()
	{
		super("OfficeSuite_Chart");
	}
	
	private void sendResultBroadcast()
	{
		try
		{
			Intent intent = new Intent();
			// The action string comes from ExcelChartIntentManager for this service, so the
			// broadcast only reaches receivers registered for that response action.
			intent.setAction(ExcelChartIntentManager.getResponseAction(DrawChartIntent.this));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			if (resultPath == null)
				intent.putExtra("BoolResultString", false);
			else
			{
				intent.putExtra("BoolResultString", true);
				intent.putExtra("FileResultString", resultPath);
			}
			
			sendBroadcast(intent);
			
			// Clearing happens after the broadcast, so the load task's temp files last until the
			// outcome has been reported.
			if (chartCache != null)
				chartCache.clear();
		}
		catch (Throwable e)
		{
		}
	}
	
	/**
	 * Creates the cache on first use and reuses it afterwards; sendResultBroadcast only clears it
	 * and never drops the reference.
	 */
	private TempFileManager obtainCache()
	{
		if (chartCache == null)
		{
			chartCache = TempFileFactory.createTempFileManager(this, "excelChart", false);
		}
		
		return chartCache;
	}
	
	protected void saveBitmap(String resultFilename, Bitmap bitmap) throws IOException	
	{
		OutputStream bos = new FileOutputStream(resultFilename);
		try
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		}
		finally
		{
			bos.close();
		}
	}
	
	@Override
	public void onLoaded(an workbook)
	{
		// This callback carries no chart, so reaching it counts as failure.
		resultPath = null;
		sendResultBroadcast();				
	}

	@Override
	public void onSheetLoaded(an workbook, h chart)
	{
		if (workbook != null && chart != null)
		{			
			try
			{
				// Width and height come from chartBounds set in onHandleIntent; a zero size makes
				// createBitmap throw, and the catch below turns that into a failure broadcast.
				Bitmap bitmap = Bitmap.createBitmap(this.chartBounds.width(), this.chartBounds.height(), Bitmap.Config.ARGB_8888);
        		bitmap.setDensity(0);// prevent bitmap from scaling
        		// Starts fully transparent, so areas the chart does not paint stay clear in the
        		// PNG.
        		bitmap.eraseColor(0x00FFFFFF);

        		Canvas canvas = new Canvas(bitmap);

    			ChartDataLoader chartLoader = new ChartDataLoader(true);
    			chartLoader.setSourceData(workbook, chart, 0, false);
    			chartLoader.setBounds(this.chartBounds);
    			chartLoader.setPosition(0, 0);
    			chartLoader.drawOnCanvas(canvas, false);
    			
    			String resultFilename = buildOutputPath();    			
    			saveBitmap(resultFilename, bitmap);
    			
    			resultPath = resultFilename;
			}
			catch (Throwable e)
			{
				resultPath = null;
			}
				
			sendResultBroadcast();				
		}
		else
		{
			resultPath = null;
			sendResultBroadcast();				
		}
	}

	@Override
	public void onProgress(int progress)
	{
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			resultPath = null;
			chartBounds = new Rect();
			
			sheetPath = intent.getStringExtra("SheetXlsx");
			chartXmlPath = intent.getStringExtra("ChartXML");			
			chartBounds.top = 0;
			chartBounds.left = 0;
			// With left and top fixed at 0, bottom and right equal the height and width; a missing
			// extra leaves them at 0.
			chartBounds.bottom = intent.getIntExtra("rct_height", 0); 
			chartBounds.right = intent.getIntExtra("rct_width", 0);
			
			// start returns before loading ends; the outcome arrives later through this object's
			// listener callbacks.
			SheetLoadTask loadTask = new SheetLoadTask(this.sheetPath, this.chartXmlPath, this, obtainCache());
			loadTask.start();						
		}
		catch (Throwable e)
		{
			resultPath = null;
			sendResultBroadcast();		
		}		
	}

	@Override
	public void onError(Throwable e)
	{
		resultPath = null;
		sendResultBroadcast();		
	}

	/**
	 * Puts the PNG in the chart XML's folder, for example "/x/y/c1.xml" at uptime 52340 gives
	 * "/x/y/chart_52340.png"; a null chartXmlPath throws, and onSheetLoaded's catch reports
	 * failure.
	 */
	protected String buildOutputPath()
	{
		String path = chartXmlPath;
		int index = path.lastIndexOf('/');
		if (index >= 0)
		{
			path = path.substring(0, index + 1);
		}
		
		path = path + "chart_" + SystemClock.uptimeMillis() + ".png";		
		return path;
	}

}
