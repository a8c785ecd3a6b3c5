/*
 * Loads a whole workbook from the file path of a Uri and forwards progress and the result to the
 * listener. The reader is given this task, whose reportProgress passes values on to onProgress. A
 * failed open is reported as an IOException, and a failed read as FileCorruptedException. On
 * success the stored password, null unless the protected constructor supplied one, is passed to
 * the workbook before onLoaded.
 */
package com.fenlerel.office.excel.xlsx;

import android.net.Uri;

import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.IOException;

import org.apache.poi.hssf.usermodel.an;

public class XlsxLoadTask extends WorkbookLoader {
	protected Uri uri;
	private String password;

	public XlsxLoadTask(Uri uri, LoaderListener parent, TempFileManager tempFileManager) {
		this(uri, parent, tempFileManager, null);
	}

	protected XlsxLoadTask(Uri uri, LoaderListener parent, TempFileManager tempFileManager, String defaultPassword) {
		super(parent, tempFileManager);
		this.uri = uri;
		this.password = defaultPassword;
	}

	@Override
	public void reportProgress(int progress) {
		listener.onProgress(progress);
	}

	@Override
	public void run() {
		try {
			XlsxWorkbookReader wbReader = new XlsxWorkbookReader();
			wbReader.setLoadTask(this);
			if (!wbReader.open(uri.getPath(), tempFiles)) {
				IOException ioError = new IOException("Empty file name");
				listener.onError(ioError);
			} else if (!wbReader.readWorkbook(this)) {
				FileCorruptedException corruptError = new FileCorruptedException();
				listener.onError(corruptError);
			} else {
				an resWorkbook = wbReader.getWorkbook();
				resWorkbook.ky(this.password);
				listener.onLoaded(resWorkbook);
				System.gc();
			}
		} catch (Throwable e) {
			// Any thrown error, including one from the listener callbacks above, is passed to
			// onError.
			System.gc();
			listener.onError(e);
		}
	}
}
