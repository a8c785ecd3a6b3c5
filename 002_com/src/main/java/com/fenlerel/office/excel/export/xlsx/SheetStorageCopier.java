/*
 * Copies the stored bytes of one image into the zip entry currently open on a ZipPackageStream.
 * The constructor looks the image up by the node's index in the workbook's bSY() storage; any
 * failure there leaves both fields null, and writeContent then writes nothing.
 */
package com.fenlerel.office.excel.export.xlsx;

import com.fenlerel.office.excel.shapes.DrawingContext;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.at;

public class SheetStorageCopier
{
	protected ZipPackageStream zipWriter = null;
	protected DrawingContext storage = null;
	protected DrawingContext.ImageEntry storageEntry = null;
	
	
	public SheetStorageCopier(ZipPackageStream writer,
			ImageNode sheetNode,
			at book)
	{
		this.zipWriter = writer;
		
		try
		{
			this.storage = book.bSY();
			if (this.storage != null)
			{
				this.storageEntry = this.storage.getEntry(sheetNode.getImageIndex());
			}
		}
		catch (Throwable error)
		{
			this.storage = null;
			this.storageEntry = null;
		}
	}
	
	/**
	 * Copies the entry's bytes into the current zip entry. Read and write errors are rethrown.
	 * A failed close is rethrown.
	 */
	public void writeContent()
	{
		try
		{
			if (storage != null && storageEntry != null)
			{
				RandomAccessFile stream = null;
				try
				{
					stream = storage.openEntry(storageEntry);
					if (stream != null)
					{
						byte[] buffer = new byte[8000];
						do
						{
							// A read of 0 bytes loops again; only a negative count ends the copy.
							int count = stream.read(buffer);
							if (count > 0)
							{
								zipWriter.write(buffer, 0, count);
							}
							if (count < 0)
							{
								break;
							}
						}
						while (true);
						stream.close();
						// Cleared after a normal close so the finally block does not close the
						// file twice.
						stream = null;
					}
				}
				catch (Throwable error)
				{
					throw error;
				}
				finally
				{
					if (stream != null)
					{
						stream.close();
					}
				}
			}
		}
		catch (Throwable error)
		{
			throw sneakyThrow(error);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
