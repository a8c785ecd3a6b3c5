/*
 * Runs as a loader task that fetches one drawing by sheet name and passes it, together with a
 * workbook, to the listener's two-argument loaded callback. With no file path it asks a fresh
 * loader for the drawing directly and pairs it with a newly built workbook. With a path it opens
 * the file, loads it quietly and returns the loader's own workbook. Each failed step reports a
 * FileCorruptedException through failed, and any Throwable raised on the way is caught and
 * reported the same way.
 */
package com.fenlerel.office.excel.xlsx;

import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.excel.loader.BaseLoader;
import com.fenlerel.tempFiles.TempFileManager2;

import org.apache.poi.hssf.usermodel.at;

public class XlsxSheetLoadTask extends BaseLoader {
	public interface LoadListener extends BaseLoader.LoadListener {
		public void loaded(at workbook, org.apache.poi.hssf.usermodel.l chartModel);
	}
	
	protected String _xlsxFile = null;
	protected String sheetName = null;

	public XlsxSheetLoadTask(final String xlsxFile,
			final String sheetName,
			final BaseLoader.LoadListener listener,
			final TempFileManager2 tempFiles) {

		super(listener, tempFiles);
		this._xlsxFile = xlsxFile;
		this.sheetName = sheetName;
	}

	@Override
	public void run() {
		try {
			// A null sheet name ends the task without calling the listener at all.
			if( sheetName==null )
				return;
			
			if( _xlsxFile == null ) {
				final XlsxWorkbookLoader loader = new XlsxWorkbookLoader();
				loader.setListener(null);
				
				org.apache.poi.hssf.usermodel.l chart = loader.loadDrawingByName(sheetName);
				
				if( chart==null ) {
					final FileCorruptedException e = new FileCorruptedException();
					listener.failed(e);
					return;					
				}
				
				// This workbook is built from the temp-file manager rather than read from a file,
				// because no file was opened on this path.
				at workbook = new at(tempFiles, true);
				workbook.ja(false);
				
				
				((LoadListener) listener).loaded(workbook,chart);
			}
			else {
				final XlsxWorkbookLoader loader = new XlsxWorkbookLoader();
				loader.setListener(null);
	
				// open and then loadQuietly must both succeed before the drawing can be looked up
				// by name.
				if (!loader.open(_xlsxFile, tempFiles)) {
					final FileCorruptedException e = new FileCorruptedException();
					listener.failed(e);
					return;
				}
	
				if (!loader.loadQuietly()) {
					final FileCorruptedException e = new FileCorruptedException();
					listener.failed(e);
					return;
				}
	
				org.apache.poi.hssf.usermodel.l chart = loader.loadDrawingByName(sheetName);
	
				if (chart == null) {
					final FileCorruptedException e = new FileCorruptedException();
					listener.failed(e);
					return;
				}
	
				// The cast of listener to LoadListener throws ClassCastException for any other
				// listener type, and the catch block below reports that through failed.
				at workbook = loader.getWorkbook();
	
				((LoadListener) listener).loaded(workbook, chart);
			}
			
			System.gc();
		} catch (final Throwable e) {
			// The collector is requested after both success and failure.
			System.gc();
			listener.failed(e);
		}
	}
}
