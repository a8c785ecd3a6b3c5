/*
 * Renders the chart of a binary spreadsheet file in a background service. onHandleIntent reads the
 * file path and target size from the intent, opens the file for random access and starts a
 * WorkbookLoader whose callbacks carry the outcome. onLoaded scans the loaded sheets, draws the
 * chosen chart into a transparent bitmap and saves it as a PNG next to the source file. A null
 * input, a missing chart, onError or any thrown error all lead to a failure broadcast, and each
 * broadcast also clears the shared temp-file cache.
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
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;

public class DrawChartIntentXls extends IntentService implements
	WorkbookLoader.LoaderListener
{
	private String dataPath = null;
	protected TempFileManager chartCache;
	/**
	 * Null means failure; sendResultBroadcast maps it to BoolResultString false, otherwise to true
	 * with FileResultString.
	 */
	private String resultPath = null;
	protected an _workBook = null;
	private Rect chartBounds = null;

	public DrawChartIntentXls()
	{
		super("OfficeSuite_ChartXls");
	}
	
	private void sendResultBroadcast()
	{
		try
		{
			Intent intent = new Intent();
			intent.setAction(ExcelChartIntentManager.getResponseAction(DrawChartIntentXls.this));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			if (resultPath == null)
				intent.putExtra("BoolResultString", false);
			else
			{
				intent.putExtra("BoolResultString", true);
				intent.putExtra("FileResultString", resultPath);
			}
			
			sendBroadcast(intent);
			
			// Cleared only after the broadcast, so temp files used while loading remain until the
			// result has been sent.
			if (chartCache != null)
				chartCache.clear();
		}
		catch (Throwable e)
		{
		}
	}
	
	/**
	 * Created on first use and kept for later calls; sendResultBroadcast clears its contents
	 * without resetting the field.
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
		// A null input has nothing to draw, so failure is broadcast at once.
		if (workbook == null)
		{
			resultPath = null;
			sendResultBroadcast();				
		}
		else
		{
			try
			{
				// find the chart of the first chart sheet in the file
				h chart = null;
				
				int wkCount = workbook.bmh();				

				// The loop stops at the first index whose sheet answers Bq() true, even when that
				// sheet has no charts, in which case chart stays null and failure is reported.
				for (int wkNum = 0; wkNum < wkCount; wkNum++) 
				{
					aj wkSheet = workbook.FP(wkNum);
					if (wkSheet != null && wkSheet.Bq()) 
					{
						if (wkSheet.getChartCount() > 0)
						{
							// Only the first chart of that sheet is drawn; any later charts are
							// ignored.
							chart = wkSheet.Bu(0);
						}
						break;
					}					
				}
				
				if (chart != null)
				{			
					// Size comes from chartBounds; zero width or height makes createBitmap throw,
					// which the catch turns into failure.
					Bitmap bitmap = Bitmap.createBitmap(this.chartBounds.width(), this.chartBounds.height(), Bitmap.Config.ARGB_8888);
	        		bitmap.setDensity(0);// prevent bitmap from scaling
	        		// Transparent background, so only what the chart paints shows in the PNG.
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
				else
				{
					resultPath = null;
				}
			}
			catch (Throwable e)
			{
				resultPath = null;
			}
				
			// Sent once for success, missing chart or exception alike, since resultPath has been
			// set on every branch above.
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
			
			dataPath = intent.getStringExtra("DataXls");		
			chartBounds.top = 0;
			chartBounds.left = 0;
			// left and top stay 0, so bottom and right equal the requested height and width, each
			// defaulting to 0.
			chartBounds.bottom = intent.getIntExtra("rct_height", 0); 
			chartBounds.right = intent.getIntExtra("rct_width", 0);
			
			File xlsFile;
			RandomAccessFile xlsStream;
			
			xlsFile = new File(dataPath);		
			// A null or missing path makes File or RandomAccessFile throw; the catch below reports
			// failure before any loading starts.
			xlsStream = new RandomAccessFile(xlsFile, "r");
			
			// start returns at once; onLoaded or onError delivers the result later.
			WorkbookLoader loadTask = new WorkbookLoader(xlsStream, null, this, obtainCache());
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
	 * Derives the PNG path from the data file's folder, e.g. "/d/book.xls" at uptime 9100 gives
	 * "/d/chart_9100.png".
	 */
	protected String buildOutputPath()
	{
		String path = dataPath;
		int index = path.lastIndexOf('/');
		if (index >= 0)
		{
			path = path.substring(0, index + 1);
		}
		
		path = path + "chart_" + SystemClock.uptimeMillis() + ".png";		
		return path;
	}
}
