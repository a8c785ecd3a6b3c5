/*
 * Loads a spreadsheet document on a worker as a BaseLoader task. run() opens the file with
 * OdsLoader, passing the optional decryption data and password, then loads it and reports the
 * result to the listener. The result is a workbook, a failure, or neither.
 */
package com.fenlerel.office.excel.ods;

import android.net.Uri;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.loader.BaseLoader;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.odf.crypto.ManifestDecryptor;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.IOException;

import org.apache.poi.hssf.usermodel.at;

public class OdsLoadTask extends BaseLoader
{
	protected Uri fileUri;
	private ManifestDecryptor cryptoInfo;
	private String _password;
	private ExcelViewer.LoadProgressListener progressListener;

	public OdsLoadTask(Uri fileUri, BaseLoader.LoadListener listener, TempFileManager2 tempFiles, ManifestDecryptor cryptoInfo, String password, ExcelViewer.LoadProgressListener pl)
	{
		super(listener, tempFiles);

		this.fileUri = fileUri;
		this.cryptoInfo = cryptoInfo;
		this._password = password;
		this.progressListener = pl;
	}

	@Override
	public void reportProgress(int progress)
	{
		listener.setExcelProgress(progress);
	}

	@Override
	public void run()
	{
		try
		{
			OdsLoader loader = new OdsLoader();
			loader.setListener(this);
			
			// A result of -1 from openDocument is reported as an "Empty file name" IOException,
			// and loading is skipped.
			int result = loader.openDocument(fileUri.getPath(), tempFiles, cryptoInfo, _password, progressListener);
			if (result == -1)
			{
				IOException e = new IOException("Empty file name");
				listener.failed(e);
			}
			else
			{
				result = loader.load(this);

				// A load result of 0 calls neither loaded nor failed. Only -1 is reported as a
				// corrupted file, and any other value delivers the workbook.
				if (result == 0)
				{
					System.gc();
				}
				else if (result == -1)
				{
					FileCorruptedException e = new FileCorruptedException();
					listener.failed(e);
				}
				else
				{
					at workbook = loader.getWorkbook();
					// When the document was opened with a password, the password is passed to the
					// workbook's oh method before it is handed to the listener.
					if (_password != null)
						workbook.oh(_password);

					listener.loaded(workbook);

					System.gc();
				}
			}
		}
		catch (Throwable e)
		{
			// Any Throwable, including errors, is reported through failed, so the listener always
			// hears of an exception.
			System.gc();
			listener.failed(e);
		}
	}
}
