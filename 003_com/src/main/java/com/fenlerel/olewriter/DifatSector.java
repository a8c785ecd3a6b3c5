/*
 * Sector that collects four-byte entries from its start and keeps its final four bytes for a link.
 * It begins filled with 0xFF and ending in -2, and writeLastEntry replaces that -2 once the sector
 * is full.
 */
package com.fenlerel.olewriter;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DifatSector extends Sector
{
	protected DifatSector(long offset, RandomAccessFile file, byte[] buffer) throws IOException
	{
		super(offset, file, buffer);
	}

	@Override
	protected void writeEmpty(byte[] buffer) throws IOException
	{
		ByteUtil.fillFF(buffer);
		// Last entry terminates the DIFAT chain
		ByteUtil.putInt(buffer, 512 - 4, -2);

		file.seek(offset);
		file.write(buffer);
	}

	@Override
	protected int freeSpace()
	{
		// The reserved last four bytes are excluded, so an empty sector has 508 bytes, room for
		// 127 entries.
		return (512 - usedBytes - 4);
	}

	protected void appendEntry(int appendValue, byte[] buffer) throws IOException
	{
		ByteUtil.putInt(buffer, 0, appendValue);

		file.seek(offset + usedBytes);

		file.write(buffer, 0, 4);

		usedBytes += 4;
	}

	/**
	 * usedBytes is not changed, so the reserved slot never counts as entry space.
	 */
	protected void writeLastEntry(int appendValue, byte[] buffer) throws IOException
	{
		ByteUtil.putInt(buffer, 0, appendValue);

		file.seek(offset + 512 - 4);
		file.write(buffer, 0, 4);
	}
}
