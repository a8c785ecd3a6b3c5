/*
 * Loads one named sheet from a workbook file and reports the result to the listener. It opens the
 * file, reads the workbook structure, and then reads only the requested sheet. A failure at any of
 * these steps is reported as FileCorruptedException, and any thrown error is passed to onError as
 * it is. On success the listener, which must implement SheetLoadListener, receives both the
 * workbook and the sheet data.
 */
package com.fenlerel.office.excel.xlsx;

import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.tempFiles.TempFileManager;

import org.apache.poi.hssf.usermodel.an;

public class SheetLoadTask extends WorkbookLoader {
	protected String filePath;
	protected String sheetName;

	public interface  SheetLoadListener extends LoaderListener {
		public void onSheetLoaded(an book, org.apache.poi.hssf.usermodel.h sheetData);
	}

	public  SheetLoadTask(String path, String name, LoaderListener parent, TempFileManager  tempFileManager) {
		super(parent, tempFileManager);
		filePath = null;
		sheetName = null;
		filePath = path;
		sheetName = name;
	}

	@Override
	public void run() {
		try {
			// A missing name or path returns without notifying the listener.
			if (null==sheetName || null==filePath) {
				return;
			}

			XlsxWorkbookReader wbReader = new XlsxWorkbookReader();
			// The reader gets no load task here, unlike XlsxLoadTask, which passes itself.
			wbReader.setLoadTask(null);
			if (!wbReader.open(filePath, tempFiles)) {
				FileCorruptedException corruptError = new FileCorruptedException();
				listener.onError(corruptError);
			} else if (!wbReader.readStructure()) {
				FileCorruptedException corruptError = new FileCorruptedException();
				listener.onError(corruptError);
			} else {
				org.apache.poi.hssf.usermodel.h resModel = wbReader.readSheet(sheetName);
				if (null==resModel) {
					FileCorruptedException corruptError = new FileCorruptedException();
					listener.onError(corruptError);
				} else {
					// The listener is cast to SheetLoadListener only here, so a listener of
					// another type ends in onError through the catch below.
					an resWorkbook = wbReader.getWorkbook();
					((SheetLoadListener)listener).onSheetLoaded(resWorkbook, resModel);
					System.gc();
				}
			}
		} catch (Throwable e) {
			System.gc();
			listener.onError(e);
		}
	}
}
