/*
 * Loads an unencrypted presentation from the file path of a Uri by opening it as a ZIP package and
 * importing it into a new slide context, then keeping the resulting slide show and slideshow flag.
 * The loader is its own progress listener: it maps progress to tenths of a percent and passes
 * cancellation checks to checkAbort. Any Throwable is rethrown unchanged.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import android.net.Uri;

import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.documentLoader.LoadListener;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.office.powerpoint.drawing.SlideShowLoader;
import com.fenlerel.tempFiles.TempFileManager2;

import java.util.zip.ZipFile;

import org.apache.poi.hslf.cache.j;

public class UriPresentationLoader extends SlideShowLoader implements ProgressListener2
{
	j _slideShow;
	Uri file;
	TempFileManager2 tempFiles;
	SlideResourceProvider context;
	boolean slideshowDetected;

	public UriPresentationLoader(Uri file, TempFileManager2 tmpFiles, SlideResourceProvider context, LoadListener listener)
	{
		super(listener);
		this.file = file;
		this.tempFiles = tmpFiles;
		this.context = context;
	}

	@Override
	public j getSlideShow()
	{
		return _slideShow;
	}

	public void loadPresentation()
	{
		try
		{
			// Only the Uri's path component is used, and it is opened as a local file path.
			ZipFile zipFile = new ZipFile(file.getPath());
			SlideContext slideShowBuilder = new SlideContext(zipFile, tempFiles, context);
			PresentationImporter importer = new PresentationImporter();
			importer.importPresentation(zipFile, slideShowBuilder, this);
			slideshowDetected = importer.isSlideshow();
			_slideShow = slideShowBuilder.getSlideShow();
		}
		catch (Throwable error)
		{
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
		// For example, read 1 of overall 8 gives 1000*1/8 = 125.
		progress.setPercent((int)(1000 * read / overall));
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
