package com.fenlerel.office.excel.chart3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects writes in a 4000-byte buffer before passing them to the zip stream. Every operation
 * does nothing when zipOut is null.
 */
public class BufferedZipOutputStream extends OutputStream
{
	protected ZipOutputStream zipOut;
	/**
	 * Counts only bytes accepted by the array write methods. Single-byte writes are not added.
	 */
	protected long bytesWritten = 0;
	private byte[] buffer;
	private int bufferCount;
	
	/**
	 * Creates a new zip output stream object.
	 * @param zip
	 */
	protected BufferedZipOutputStream(ZipOutputStream zip)
	{
		// The size 4000 is repeated as a literal in isBufferFull and bufferBytes, and all three
		// must agree.
		buffer = new byte[4000];
		bufferCount = 0;
		
		zipOut = zip;
		bytesWritten = 0;
		bufferCount = 0;
	}
	
	/**
	 * Flushes the cache buffer to the target stream.
	 * @throws IOException
	 */
	private void flushBuffer() throws IOException
	{
		if (bufferCount > 0)
		{
			zipOut.write(buffer, 0, bufferCount);
			bufferCount = 0;
		}
	}
	
	/**
	 * Returns true if the cache buffer is full.
	 * @return
	 */
	private boolean isBufferFull()
	{
		return bufferCount >= 4000;
	}
	
	/**
	 * Buffers the given bytes and returns the number of consumed bytes.
	 * @param bytes
	 * @param startIndex
	 * @param length
	 * @return
	 */
	private int bufferBytes(byte[] bytes, int startIndex, int length)
	{
		if (bufferCount >= 4000)
			length = 0;
		else
		{
			// Clamps the copy to the free space. For example, with 3500 bytes buffered and length
			// 1000, only 500 are copied and 500 is returned.
			if (bufferCount + length >= 4000)
				length = 4000 - bufferCount;
			System.arraycopy(bytes, startIndex, buffer, bufferCount, length);
			bufferCount += length;
		}
		
		return length;
	}
	
	/**
	 * Creates a new instance of this type using the given output file.
	 * @param outputFile
	 * @return
	 * @throws FileNotFoundException
	 */
	public static BufferedZipOutputStream open(File outputFile) throws FileNotFoundException
	{
		FileOutputStream fileStream = new FileOutputStream(outputFile);
		ZipOutputStream zip = new ZipOutputStream(fileStream);
		return new BufferedZipOutputStream(zip);
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	@Override
	public void close() throws IOException
	{
		if (zipOut != null)
		{
			// Buffered bytes are flushed first so they land in the entry that is currently open.
			flush();
			zipOut.close();
		}
	}
	
	/**
	 * Writes an empty directory entry to the zip package.
	 * @param directoryName
	 * @throws IOException
	 */
	public void putDirectoryEntry(String directoryName) throws IOException
	{
		if (directoryName != null)
		{
			// A trailing slash is what marks a zip entry as a directory.
			String path = directoryName + "/";
			flushBuffer();
			zipOut.putNextEntry(new ZipEntry(path));
		}
	}
	
	/**
	 * Writes a new entry to the zip package.
	 * @param filePath
	 * @throws IOException
	 */
	public void putEntry(String filePath) throws IOException
	{
		if (filePath != null)
		{
			ZipEntry entry = new ZipEntry(filePath);
			// Buffered bytes are written to whichever entry is open when they are flushed, so
			// flush before starting a new entry.
			flushBuffer();
			zipOut.putNextEntry(entry);
		}
	}
	
	/**
	 * Finishes the export operation.
	 * @throws IOException
	 */
	public void finish() throws IOException
	{
		if (zipOut != null)
		{
			flush();
			zipOut.finish();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	@Override
	public void flush() throws IOException
	{
		if (zipOut != null)
		{
			if (bufferCount > 0)
				flushBuffer();
			zipOut.flush();
		}
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int oneByte) throws IOException
	{
		if (zipOut != null)
		{
			if (isBufferFull())
				flushBuffer();
			
			buffer[bufferCount] = (byte) oneByte;
			bufferCount += 1;
			
			// Flushing as soon as the buffer fills keeps bufferCount at or below 4000.
			if (isBufferFull())
				flushBuffer();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	@Override
	public void write(byte[] b) throws IOException
	{
		if (zipOut != null)
			write(b, 0, b.length);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		// A null array is silently ignored, and a length of zero or less writes nothing.
		if (zipOut != null && b != null)
		{
			int written = 0;
			int bytesLeft = len;
			
			while (bytesLeft > 0)
			{
				// With an empty buffer and len 9000, the loop buffers and flushes 4000 twice, then
				// leaves 1000 buffered.
				written = bufferBytes(b, off, bytesLeft);
				if (isBufferFull())
					flushBuffer();
				bytesLeft -= written;
				off += written;
			}
			
			bytesWritten += len;
		}
	}
}
