/*
 * Renders one chart from a spreadsheet into a PNG file and broadcasts the outcome on behalf of an
 * IntentService. onHandleIntent reads the sheet path, chart XML path and target size from the
 * intent extras, then starts an XlsxSheetLoadTask, passing itself as the listener. The task
 * answers through failed or one of the two loaded callbacks; the two-argument loaded draws with
 * ChartSeriesBuilder into a transparent bitmap, saves it beside the chart XML and records the
 * path. Every one of these callbacks, and a setup failure, ends in sendResultBroadcast, which
 * reports success with the file path or failure, then clears the temp cache.
 */
package com.fenlerel.office.excel;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;

import com.fenlerel.office.BaseDrawService;
import com.fenlerel.office.IntentActions;
import com.fenlerel.office.excel.chart.ChartSeriesBuilder;
import com.fenlerel.office.excel.xlsx.XlsxSheetLoadTask;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.FileOutputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;

public class DrawChartIntent implements BaseDrawService.DocumentListener, XlsxSheetLoadTask.LoadListener {

	protected TempFileManager2 tempCache;
	private IntentService service;
	private String sheetXlsxPath = null;
	private String chartXmlPath = null;
	private String resultFilePath = null;
	protected at _workBook = null;

	private Rect chartRect = null;

	public DrawChartIntent() {

	}

	public void onHandleIntent(Intent intent, IntentService service) {

		this.service = service;

		try {

			resultFilePath = null;

			// The bitmap size comes from rct_width and rct_height with origin 0,0; a missing extra
			// gives 0, and Bitmap.createBitmap rejects a zero size, which loaded catches and
			// reports as failure.
			chartRect = new Rect();

			sheetXlsxPath = intent.getStringExtra("SheetXlsx");
			chartXmlPath = intent.getStringExtra("ChartXML");

			chartRect.top = 0;
			chartRect.left = 0;
			chartRect.bottom = intent.getIntExtra("rct_height", 0);
			chartRect.right = intent.getIntExtra("rct_width", 0);

			new XlsxSheetLoadTask(sheetXlsxPath, chartXmlPath, this,
					getTempCache()).start();

		} catch (Throwable e) {
			// A setup failure is reported at once; otherwise the load task's callbacks send the
			// broadcast.
			resultFilePath = null;
			sendResultBroadcast();
		}
	}

	/**
	 * Sends a DEFAULT-category broadcast on the chart result action with BoolResultString and, on
	 * success, FileResultString; the temp cache is cleared only after sending, and exceptions are
	 * swallowed.
	 */
	private void sendResultBroadcast() {
		try {
			final Intent intent = new Intent();
			intent.setAction(IntentActions
					.getChartResultAction(service));
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			if (resultFilePath == null) {
				intent.putExtra("BoolResultString", false);
			} else {
				intent.putExtra("BoolResultString", true);
				intent.putExtra("FileResultString", resultFilePath);
			}

			service.sendBroadcast(intent);

			if (tempCache != null) {
				tempCache.clear();
			}

		} catch (Throwable e) {

		}
	}

	/**
	 * Created lazily with service as its context, so it must be called after onHandleIntent stores
	 * service.
	 */
	private TempFileManager2 getTempCache() {
		if (tempCache == null) {
			tempCache = TempFileManager.create(service,
					"excelChart", false);
		}
		return tempCache;
	}

	@Override
	public void loaded(at book) {

		// This callback carries no chart, so it always reports failure.
		resultFilePath = null;
		sendResultBroadcast();
	}

	@Override
	public void failed(Throwable th) {

		resultFilePath = null;
		sendResultBroadcast();

	}

	@Override
	public void setExcelProgress(int value) {

	}

	public void errorsOnOff(boolean errorsOff) {

	}

	@Override
	public void loaded(at book, l chartModel) {

		Bitmap chartBitmap = null;
		try {
			if (book != null && chartModel != null) {

				// ARGB_8888 keeps an alpha channel, so the transparent fill below stays
				// transparent in the saved PNG.
				chartBitmap = Bitmap.createBitmap(chartRect.width(),
						chartRect.height(), Bitmap.Config.ARGB_8888);

				// Need to eliminate the problems with density
				// set density to 0 and eliminate system scale will return
				// real pixel size of the image
				chartBitmap.setDensity(0);
				// fill with fully transparent white
				chartBitmap.eraseColor(0x00FFFFFF);

				Canvas chartCanvas = new Canvas(chartBitmap);

				ChartSeriesBuilder csb = new ChartSeriesBuilder(true);

				csb.setSource(book, chartModel, 0, false);
				csb.setBounds(chartRect);
				csb.setOffset(0, 0);
				csb.draw(chartCanvas, false);

				String newChartPath = buildChartFilePath();
				saveBitmap(newChartPath, chartBitmap);
				resultFilePath = newChartPath;
			} else {
				resultFilePath = null;
			}
		} catch (Throwable e) {
			resultFilePath = null;
		}
		sendResultBroadcast();
	}

	/**
	 * Keeps the chart XML's directory with its trailing slash and appends a name built from
	 * uptime, e.g. "/d/x/chart1.xml" at 5000 ms gives "/d/x/chart_5000.png"; without a slash the
	 * whole path becomes the prefix.
	 */
	protected String buildChartFilePath() {
		String inDocPath = chartXmlPath;
		String path;
		int pos = inDocPath.lastIndexOf('/');
		if (pos >= 0) {
			path = inDocPath.substring(0, pos + 1);
		} else {
			path = inDocPath;
		}

		final long ts = SystemClock.uptimeMillis();
		path += "chart_" + ts + ".png";

		return path;
	}

	/**
	 * SneakyThrows lets a FileNotFoundException from opening the stream escape unchecked to
	 * loaded's catch; the stream is closed even if compress throws. PNG is lossless, so the
	 * quality value has no effect.
	 */
	@SneakyThrows
	protected void saveBitmap(String path, Bitmap bitmap) {
		OutputStream fos = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			fos.close();
		}
	}

}
