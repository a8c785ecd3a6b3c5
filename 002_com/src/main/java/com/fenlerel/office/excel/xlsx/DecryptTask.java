/*
 * Decrypts an OOXML workbook to a temporary file, then runs the inherited xlsx load on that file.
 * The decrypt copy reports progress from 0 to 1000 through the listener. The overridden
 * reportProgress shifts the later load progress to start above that. Any failure goes to
 * listener.failed, after which open streams are closed and the temp file is deleted.
 */
package com.fenlerel.office.excel.xlsx;

import android.graphics.Bitmap;
import android.net.Uri;

import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.excel.loader.LoadListener;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DecryptTask extends XlsxLoadTask
{
	private OOXMLDecrypter decrypter;
	
	public DecryptTask(OOXMLDecrypter decrypter, LoadListener listener, TempFileManager2 tempFiles, String tempFolder)
	{
		// No location is known yet, so null is passed up. run sets uri once the decrypted copy
		// exists.
		super(null, listener, tempFiles, tempFolder);
		this.decrypter = decrypter;
	}

	@Override
	public void reportProgress(int progress)
	{
		// Progress from the load is rescaled: 0 becomes 1000, 5000 becomes 5500 and 10000 becomes
		// 10000.
		super.reportProgress(1000 + progress * 9000 / 10000);
	}

	@Override
	public void run()
	{
		File tmpFile = null;
		FileOutputStream fos = null;
		InputStream is = null;
		
		try {
			Bitmap bitmap = null;
			try {					
				// A failed allocation is swallowed and leaves bitmap null. Whether it succeeds or
				// not, the finally block recycles only a non-null bitmap.
				bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_4444);
			} catch (Throwable ignore) { // for the case where the allocation of a bitmap fails
			}
				
			try
			{
				tmpFile = tempFiles.createTempFile();
				fos = new FileOutputStream(tmpFile);
				
				long totalBytes = decrypter.size();
				long writenBytes = 0;
				
				is = decrypter.getInputStream();
				
				byte[] buffer = new byte[1024];
				int nBytesRead = 0;
				while (true) {					
					nBytesRead = is.read(buffer);						
					if (nBytesRead > 0) {
						fos.write(buffer, 0, nBytesRead);
						writenBytes += nBytesRead;
						// Fraction copied, scaled to 0..1000. With 2048 of 4096 bytes written,
						// this gives 500.
						int progress = (int)(1000 * writenBytes / totalBytes);						
						listener.setExcelProgress(progress);
					} else {							
						break;
					}
				}
				// Both streams are closed before loading, so the file is complete when super.run
				// reads from it.
				is.close();
				fos.close();
	
				uri = Uri.fromFile(tmpFile);				
				super.run();
				
				tmpFile.delete();
			}
			finally
			{
				if (bitmap != null)
					bitmap.recycle();
			}
		}
		catch (Throwable t)
		{
			// This also catches failures thrown by super.run. Cleanup in the finally runs even if
			// listener.failed throws.
			try {				
				System.gc();
				listener.failed(t);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ignore) {						
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception ignore) {						
					}
				}
				if (tmpFile != null)
					tmpFile.delete();
			}
		}
	}
}
