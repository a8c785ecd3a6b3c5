/*
 * Sector holding 128 four-byte table entries for the global indexes firstIndex to endIndex - 1.
 * appendValue adds entries in order at usedBytes, and setValue and getValue reach any entry by its
 * global index. On writes, indexes outside the range are ignored; on reads they return -2.
 */
package com.fenlerel.olewriter;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FatSector extends Sector
{
	protected long firstIndex = -1;
	protected long endIndex = -1;

	protected FatSector(long indexOfSector, long offset, RandomAccessFile file, byte[] buffer) throws IOException
	{
		super(offset, file, buffer);

		firstIndex = indexOfSector;
		// 128 four-byte entries per sector
		endIndex = firstIndex + 128;
	}

	protected void setValue(int index, int value, byte[] buffer) throws IOException
	{
		if (index >= firstIndex && index < endIndex)
		{
			ByteUtil.putInt(buffer, 0, value);

			// Example: with firstIndex 128, index 130 is slot 2, at offset + 8.
			long indexInSector = index - firstIndex;

			long absolutePos = indexInSector * 4;

			file.seek(absolutePos + offset);

			file.write(buffer, 0, 4);
		}
	}

	protected void appendValue(int value, byte[] buffer) throws IOException
	{
		ByteUtil.putInt(buffer, 0, value);

		file.seek(offset + usedBytes);

		file.write(buffer, 0, 4);

		usedBytes += 4;
	}

	protected int getValue(int index, byte[] buffer) throws IOException
	{
		if (index >= firstIndex && index < endIndex)
		{
			long indexInSector = index - firstIndex;

			long absolutePos = indexInSector * 4;

			file.seek(absolutePos + offset);
			file.read(buffer, 0, 4);

			int result = 0;

			// The bytes are rebuilt little-endian, high byte first, as in
			// DirectoryEntry.readStartSector.
			result = (result & 0xFF) | (buffer[3] & 0xFF);
			result = (result << 8) | (buffer[2] & 0xFF);
			result = (result << 8) | (buffer[1] & 0xFF);
			result = (result << 8) | (buffer[0] & 0xFF);

			return result;
		}

		return -2;
	}
}
