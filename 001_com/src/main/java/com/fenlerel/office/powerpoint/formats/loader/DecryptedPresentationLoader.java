/*
 * Loads an encrypted presentation by copying the decrypted stream into a temporary file, opening
 * that file as a ZIP package and importing it into a new slide context, whose slide show becomes
 * the result. The loader is also the import's progress listener: it turns progress into tenths of
 * a percent and passes cancellation checks to checkAbort. On any failure, the open streams and the
 * ZIP are closed, the temporary file is deleted and the original Throwable is rethrown unchanged.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.documentLoader.LoadListener;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.office.powerpoint.drawing.SlideShowLoader;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.cache.j;

public class DecryptedPresentationLoader extends SlideShowLoader implements ProgressListener2
{
	private OOXMLDecrypter decrypter;
	private j _slideShow;
	private boolean slideshowDetected;
	TempFileManager2 tempFiles;
	private SlideResourceProvider context;
	private String _password;

	public DecryptedPresentationLoader(OOXMLDecrypter dec, TempFileManager2 tmpFiles, SlideResourceProvider context, LoadListener listener, String pass)
	{
		super(listener);
		decrypter = dec;
		tempFiles = tmpFiles;
		this.context = context;
		_password = pass;
	}
	
	@Override
	public j getSlideShow()
	{
		return _slideShow;
	}
	
	public void loadPresentation()
	{
		File file = null;
		OutputStream os = null;
		InputStream is = null;
		ZipFile zipFile = null;
		try
		{
			file = tempFiles.createTempFile();
			
			os = new FileOutputStream(file);
			is = decrypter.getInputStream();
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks and calls checkAbort between chunks, so a cancelled load
			// can stop before the whole stream is written.
			while ((len = is.read(buf)) > 0)
			{
				checkAbort();
				os.write(buf, 0, len);
			}
			// Both streams are closed and set to null before the ZIP is opened, so the file is
			// complete on disk and the failure path does not close them a second time.
			is.close();
			is = null;
			os.close();
			os = null;
			
			zipFile = new ZipFile(file.getAbsolutePath());
			SlideContext slideShowBuilder = new SlideContext(zipFile, tempFiles, context);
			PresentationImporter importer = new PresentationImporter();
			importer.importPresentation(zipFile, slideShowBuilder, this);
			slideshowDetected = importer.isSlideshow();
			_slideShow = slideShowBuilder.getSlideShow();
			// The password given to the constructor is handed to the built slide show only after
			// the import has finished.
			_slideShow.oh(_password);
		}
		catch (Throwable error)
		{
			// the decrypted copy is only removed when loading fails
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception ex)
				{}
			}
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception ex)
				{}
			}
			if (zipFile != null)
			{
				try
				{
					zipFile.close();
				}
				catch (Exception ex)
				{}
			}
			if (file != null)
			{
				file.delete();
			}
			throw rethrow(error);
		}
	}
	
	@Override
	public void checkCancelled()
	{
		checkAbort();
	}
	
	@Override
	public void onProgress(long read, long overall)
	{
		// The multiplication is done in long before the cast, so read 3 of overall 4 gives
		// 1000*3/4 = 750.
		progress.setPercent((int)(1000*read/overall));
	}

	@Override
	public boolean isSlideshow()
	{
		return this.slideshowDetected;
	}

	// throws any exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
