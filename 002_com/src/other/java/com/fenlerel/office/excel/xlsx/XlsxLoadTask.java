/*
 * Loads a whole xlsx workbook on run, using the path of the stored Uri. It forwards progress to
 * the listener, hands the password to the loaded workbook, calls bTg and delivers the result
 * through loaded. A failed open reports an IOException, a failed load reports a
 * FileCorruptedException, and any Throwable is caught and passed to failed.
 */
package com.fenlerel.office.excel.xlsx;

import android.net.Uri;

import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.excel.loader.BaseLoader;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.IOException;

import org.apache.poi.hssf.usermodel.at;

/**
 * Loads Excel .xlsx files.
 */
public class XlsxLoadTask extends BaseLoader {
    protected Uri uri = null;
    private String _password;

    public XlsxLoadTask(final Uri tempFile, final LoadListener listener, TempFileManager2 tempFiles) {
        // The public constructor passes a null password.
        this(tempFile, listener, tempFiles,null);
    }
    
    protected XlsxLoadTask(final Uri tempFile, final LoadListener listener, TempFileManager2 tempFiles,String password) {
    	super(listener, tempFiles);
    	uri = tempFile;
    	_password=password;
    }

    @Override
    public void reportProgress(final int percent) {
        listener.setExcelProgress(percent);
    }

    @Override
    public void run() {
        try {
            final XlsxWorkbookLoader loader = new XlsxWorkbookLoader();
            // The loader reports back to this task, and reportProgress forwards each percent to
            // setExcelProgress.
            loader.setListener(this);

            if (!loader.open(uri.getPath(), tempFiles)) {
                final IOException e = new IOException("Empty file name");
                listener.failed(e);
                return;
            }

            if (!loader.load(this)) {
                final FileCorruptedException e = new FileCorruptedException();
                listener.failed(e);
                return;
            }

            at workbook = loader.getWorkbook();
            // The password is applied only after loading has succeeded.
            workbook.oh(_password);
            workbook.bTg();
            listener.loaded(workbook);
            // The collector is requested on both the success path and the failure path.
            System.gc();
        } catch (final Throwable e) {
            System.gc();

            listener.failed(e);
        }
    }
}
