/*
 * Sends every OutputStream write to a RandomAccessFile opened read-write and adds the SectorSink
 * moves: seek to an int position, and skipToEnd, which seeks to the current length so later writes
 * append. Existing bytes of the file are kept, and writes start overwriting at position 0.
 */
package com.fenlerel.office.excel.chart2;

import com.fenlerel.olewriter.SectorSink;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SeekableOutputStream extends OutputStream implements SectorSink
{
	public SeekableOutputStream(File file) throws FileNotFoundException
	{
		this.file = new RandomAccessFile(file, "rw");
	}
	private RandomAccessFile file;

	@Override
	public void close() throws IOException
	{
		file.close();
	}

	@Override
	public void seek(int pos) throws IOException
	{
		file.seek(pos);
	}

	@Override
	public void write(int oneByte) throws IOException
	{
		file.write(oneByte);
	}

	@Override
	public void write(byte[] buffer) throws IOException
	{
		file.write(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int count)	throws IOException
	{
		file.write(buffer, offset, count);
	}

	@Override
	public void skipToEnd() throws IOException
	{
		seek((int)file.length());
	}
}
