/*
 * Wraps a ZipOutputStream in an OutputStream that stages written bytes in a 4000-byte buffer
 * before passing them to the zip. Callers create it with open, begin each entry with startEntry or
 * startDirectory, write bytes, and end with finish or close; both of those flush the staging
 * buffer first. Failures from the zip stream are rethrown unchecked through sneakyThrow.
 */
package com.fenlerel.office.excel.export.xlsx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipPackageStream extends OutputStream
{
	protected ZipOutputStream zip = null;
	/**
	 * Running total of bytes given to the array write across all entries; write(int) does not add
	 * to it.
	 */
	protected long bytesWritten = 0;
	
	private byte[] _buffer = new byte[4000];
	private int bufferCount = 0;

	protected ZipPackageStream(ZipOutputStream writer)
	{
		super();
		
		this.zip = writer;
		this.bytesWritten = 0;
		this.bufferCount = 0;
	}
	
	public static ZipPackageStream open(File path)
	{
		ZipOutputStream writer = null;
		try
		{
			FileOutputStream file = new FileOutputStream(path);
			writer = new ZipOutputStream(file);
		}
		catch (Throwable error)
		{
			throw sneakyThrow(error);
		}
		return new ZipPackageStream(writer);
	}
	
	public void startDirectory(String name)
	{
		try
		{
			if (name != null)
			{
				closeEntry();
				// The trailing slash marks the entry as a directory in the zip format.
				name = name + "/";
				zip.putNextEntry(new ZipEntry(name));
			}
		}
		catch (Throwable error)
		{
			throw sneakyThrow(error);
		}
	}
	
	/**
	 * Errors are ignored, so startEntry and startDirectory can call this before the first entry
	 * exists.
	 */
	public void closeEntry()
	{
		try
		{
			zip.closeEntry();
		}
		catch (Throwable error)
		{
		}
	}
	
	public void startEntry(String name)
	{
		try
		{
			if (name != null)
			{
				closeEntry();
				zip.putNextEntry(new ZipEntry(name));
			}
		}
		catch (Throwable error)
		{
			throw sneakyThrow(error);
		}
	}
	
	private void flushBuffer() throws IOException
	{
		if (bufferCount > 0)
		{
			zip.write(_buffer, 0, bufferCount);
			bufferCount = 0;
		}
	}
	
	/**
	 * Copies as much of count as fits and returns the number copied; e.g. with 3500 bytes staged
	 * and 1000 offered it copies 500 and returns 500, and the caller flushes and loops for the
	 * rest. Returns 0 when already full.
	 */
	private int bufferBytes(byte[] buffer, int offset, int count)
	{
		if (bufferCount < 4000)
		{
			if ((bufferCount + count) >= 4000)
			{
				count = 4000 - bufferCount;
			}
			System.arraycopy(buffer, offset, this._buffer, bufferCount, count);
			bufferCount += count;
		}
		else
		{
			count = 0;
		}
		return count;
	}
	
	private boolean isBufferFull()
	{
		return bufferCount >= 4000;
	}

	@Override
	public void close()
	{
		try
		{
			if (zip != null)
			{
				flush();
				zip.close();
			}
		}
		catch (Throwable error)
		{
			throw sneakyThrow(error);
		}
	}
	
	@Override
	public void flush()
	{
		try
		{
			if (zip != null)
			{
				if (this.bufferCount > 0)
				{
					flushBuffer();
				}
				zip.flush();
			}
		}
		catch (Throwable error)
		{
			throw sneakyThrow(error);
		}
	}
	
	public void finish()
	{
		try
		{
			if (zip != null)
			{
				flush();
				closeEntry();
				zip.finish();
			}
		}
		catch (Throwable error)
		{
			throw sneakyThrow(error);
		}
	}
	
	@Override
	public void write(byte[] buffer) throws IOException
	{
		if (zip != null)
		{
			write(buffer, 0, buffer.length);
		}
	}
	
	@Override
	public void write(int oneByte) throws IOException
	{
		if (zip != null)
		{
			// Flushing both before and after storing keeps bufferCount below 4000 between calls.
			if (this.isBufferFull())
			{
				flushBuffer();
			}
			this._buffer[this.bufferCount] = (byte)oneByte;
			this.bufferCount++;
			if (this.isBufferFull())
			{
				flushBuffer();
			}
		}
	}
	
	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		if (zip != null && buffer != null)
		{
			int remaining = length;
			while (remaining > 0)
			{
				int count = bufferBytes(buffer, offset, remaining);
				if (isBufferFull())
				{
					flushBuffer();
				}
				offset += count;
				remaining -= count;
			}
			// Adds the full requested length even though some of those bytes may still sit in the
			// staging buffer.
			bytesWritten += (long)length;
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
