/*
 * Copies one image's stored bytes from the workbook's image cache into a buffered zip stream. The
 * constructor resolves the cache and the image's entry, and any failure there leaves both null, so
 * writeContent then writes nothing.
 */
package com.fenlerel.office.excel.chart3;

import java.io.IOException;
import java.io.RandomAccessFile;

import com.fenlerel.office.excel.drawing.ImageCache;

import org.apache.poi.hssf.usermodel.an;

public class ImageStreamWriter
{
	protected BufferedZipOutputStream output;
	protected ImageCache storage;
	protected ImageCache.ImageEntry storageEntry;
	
	public ImageStreamWriter(BufferedZipOutputStream outputStream, ImageNode image, an parent)
	{
		output = null;
		storage = null;
		storageEntry = null;
		
		output = outputStream;
		try
		{
			storage = parent.bmE();
			if (storage != null)
				storageEntry = storage.getEntry(image.getImageIndex());
		}
		catch (Throwable e)
		{
			storage = null;
			storageEntry = null;
		}
	}
	
	public void writeContent() throws IOException
	{
		if (storage == null || storageEntry == null)
			return;
		
		RandomAccessFile file = null;
		try
		{
			byte[] data = new byte[8000];
			int size = 0;
			// A null file also ends the copy without output.
			file = storage.rotatePdfAroundCenter(storageEntry);
			if (file == null)
				return;
			
			// Reads in 8000-byte chunks until read returns -1; a zero-length read only repeats the
			// loop, and the file is closed in finally even on error.
			do
			{
				size = file.read(data);
				if (size > 0)
					output.write(data, 0, size);
			} while (size >= 0);
		}
		finally
		{
			if (file != null)
				file.close();
		}
	}
}
