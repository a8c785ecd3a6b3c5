/*
 * Models a 512-byte sector at a fixed file offset, with usedBytes counting how much has been
 * filled from its start. One constructor only records the offset. One blanks the sector through
 * writeEmpty, which subclasses override. One copies up to 512 bytes of data and pads the rest with
 * 0xFF. write appends at offset + usedBytes and is clipped to freeSpace.
 */
package com.fenlerel.olewriter;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Sector
{
	protected RandomAccessFile file;

	protected int usedBytes;

	protected long offset;

	protected Sector(long offset, RandomAccessFile file)
	{
		this.file = file;
		this.offset = offset;
		usedBytes = 0;
	}

	protected Sector(long offset, RandomAccessFile file, byte[] buffer) throws IOException
	{
		this.file = file;
		this.offset = offset;
		usedBytes = 0;
		// The call is overridable, so a subclass version such as DifatSector's runs here, before
		// the subclass constructor body runs.
		writeEmpty(buffer);
	}

	protected Sector(long offset, RandomAccessFile file, byte[] buffer, byte[] data, int dataOffset, int dataLength)
			throws IOException
	{
		this.file = file;
		this.offset = offset;

		if (dataLength > 512)
			dataLength = 512;

		// usedBytes starts at 0 here, so the whole clipped length fits, and the padding starts
		// where the data ends.
		usedBytes = write(data, dataOffset, dataLength);

		if (dataLength < 512)
		{
			// Pad the rest of the sector with 0xFF
			ByteUtil.fillFF(buffer);

			file.seek(this.offset + usedBytes);
			file.write(buffer, 0, 512 - dataLength);
		}
	}

	protected void writeEmpty(byte[] buffer) throws IOException
	{
		ByteUtil.fillFF(buffer);

		file.seek(offset);

		file.write(buffer);
	}

	protected int freeSpace()
	{
		return (512 - usedBytes);
	}

	/**
	 * DirectoryTree writes four blank entries and then resets this to 0, so the entries are placed
	 * from the start.
	 */
	protected void setUsed(int used)
	{
		usedBytes = used;
	}

	protected int write(byte[] buffer, int offset, int length) throws IOException
	{
		int freeBytes = freeSpace();

		// Example: with usedBytes 500, a 20-byte request writes 12 and returns 12.
		if (freeBytes < length)
			// Write as many as you can
			length = freeBytes;

		file.seek(this.offset + usedBytes);

		file.write(buffer, offset, length);

		usedBytes += length;

		return length;
	}
}
