/*
 * Keeps a second table of four-byte entries in FatSector objects, and each of those sectors is
 * itself allocated in the main FAT. createMiniFat must run first, because allocateMiniChain reads
 * the last sector in the list. Each allocation appends -2 for the new entry and, when a previous
 * index is given, rewrites that entry to point at the new one, building a chain. When a table
 * sector fills, a new one is placed at fileOffset, chained to the previous table sector through
 * the main FAT, and registered with the header.
 */
package com.fenlerel.olewriter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class MiniFatTable
{
	private ArrayList<FatSector> miniFatSectors = new ArrayList<FatSector>();
	// mini fat
	private int count = 0;
	/**
	 * Main-FAT index of the newest table sector; it stays -1 until createMiniFat runs, which is
	 * what isEmpty tests.
	 */
	private int lastStart = -1;

	protected RandomAccessFile file;
	private byte[] buffer;

	protected MiniFatTable(RandomAccessFile file, byte[] buffer)
	{
		this.file = file;

		this.buffer = buffer;
	}

	/**
	 * Add a minifat sector.
	 * 
	 * @return The number of added bytes to the file.
	 */
	private int addMiniFatSector(long fileOffset, FatTable fat, OleHeader header, int value) throws IOException
	{
		FatSector sector = new FatSector(count, fileOffset, file, buffer);
		miniFatSectors.add(sector);
		sector.appendValue(value, buffer);
		count++;

		// Read before allocateChain, which advances the count; this is the main-FAT index the new
		// table sector receives.
		int lastStream = fat.getSectorCount();

		// The table sector takes the 512 bytes at fileOffset, so a FAT sector that allocateChain
		// may add goes right after it; the returned size covers both.
		int size = fat.allocateChain((int) (512 + fileOffset), header, lastStart, -2) + 512;

		// New sector is the last
		lastStart = lastStream;
		header.addMiniFatSector(lastStart);
		return size;
	}

	protected int allocateMiniChain(int fileOffset, FatTable fat, OleHeader header, int previousMiniStreamSector) throws IOException
	{
		int added = 0;
		int newSectorIndex = count;
		final int lastMiniFatSectorIndex = miniFatSectors.size();
		FatSector lastMiniFatSector = miniFatSectors.get(lastMiniFatSectorIndex - 1);

		// Mini FAT is full
		if (lastMiniFatSector.endIndex <= count)
		{
			// Start a new mini FAT sector with a terminated entry
			added += addMiniFatSector(fileOffset, fat, header, -2);

			final int idxMiniFatSector = miniFatSectors.size() - 1;
			lastMiniFatSector = miniFatSectors.get(idxMiniFatSector);
		}
		else
		{
			// Mark the current list as terminated
			lastMiniFatSector.appendValue(-2, buffer);
			count++;
		}

		if (previousMiniStreamSector != -1)
		{
			// 128 entries per table sector: previous index 300 lies in sector 2, slot 44.
			int fatChainId = previousMiniStreamSector / 128;

			FatSector sector = miniFatSectors.get(fatChainId);
			sector.setValue(previousMiniStreamSector, newSectorIndex, buffer);

		}

		return added;
	}

	protected int createMiniFat(FatTable fat, OleHeader header, int fileOffset) throws IOException
	{
		FatSector sector = new FatSector(count, fileOffset, file, buffer);
		miniFatSectors.add(sector);

		int lastStream = fat.getSectorCount();

		// -1 starts a new main-FAT chain for the first table sector, with no earlier sector to
		// link.
		int size = fat.allocateChain(fileOffset + 512, header, -1, -2);

		// New sector is the last
		lastStart = lastStream;
		header.addMiniFatSector(lastStart);

		return size + 512;
	}

	protected int getCount()
	{
		return count;
	}

	protected boolean isEmpty()
	{
		return lastStart == -1;
	}
}
