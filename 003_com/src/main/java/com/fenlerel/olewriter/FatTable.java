package com.fenlerel.olewriter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * sectorCount is the number of sector indexes handed out, and so the index of the next one.
 */
public class FatTable
{
	private ArrayList<FatSector> fatSectors = new ArrayList<FatSector>();
	private DifatSector difatSector = null;
	private int sectorCount = 0;

	protected RandomAccessFile file;
	private byte[] buffer;

	protected FatTable(RandomAccessFile file, byte[] buffer)
	{
		this.file = file;
		this.buffer = buffer;
	}

	/**
	 * Called when the last FAT sector is full. Its first entry is the data sector being allocated
	 * and its second is the FAT sector itself (-3). With sectorCount 128, the data sector gets 128
	 * and the FAT sector 129.
	 */
	private int addFatSector(long fileOffset, OleHeader header, int newValue) throws IOException
	{
		int size = 0;

		FatSector fatSector = new FatSector(sectorCount, fileOffset, file, buffer);
		int replaceFreeWithThis = sectorCount + 1; // current sector count plus one, the FAT sector.

		fatSectors.add(fatSector);

		fatSector.appendValue(newValue, buffer);
		sectorCount++;

		// Mark the FAT sector itself
		fatSector.appendValue(-3, buffer);
		sectorCount++;

		size += 512;
		fileOffset += size;

		// Once the header cannot take more, each FAT sector id also goes into a DIFAT sector.
		if (header.canAddFatSector())
			header.addFatSector(replaceFreeWithThis);
		else
		{
			header.addFatSector(replaceFreeWithThis);
			// First check if we have a previous DIFAT sector with one left

			if (difatSector != null && difatSector.freeSpace() <= 0)
			{
				// write last entry
				difatSector.writeLastEntry(sectorCount, buffer);
				// The full DIFAT sector's link now points at index sectorCount, where the next
				// DIFAT sector goes.
				difatSector = null;
			}

			// A new DIFAT sector follows the FAT sector in the file, is marked -4 in the FAT and
			// adds 512 bytes.
			if (difatSector == null)
			{
				// need to create yet another one
				difatSector = new DifatSector(fileOffset, file, buffer);

				// needs to be linked
				header.addDifatSector(sectorCount);
				size += 512;

				// And add the first entry of the difat sector to FAT
				fatSector.appendValue(-4, buffer);
				sectorCount++;
			}

			difatSector.appendEntry(replaceFreeWithThis, buffer);
		}

		return size;
	}

	/**
	 * Allocate a FAT chain.
	 * 
	 * @param previousStreamSector
	 *            sector to link to the new one, or -1 for none.
	 * @param appendValue
	 *            FAT value of the new sector.
	 * @return Length of the added sector (new FAT sector/DIFAT sector)
	 */
	protected int allocateChain(int fileOffset, OleHeader header, int previousStreamSector, int appendValue) throws IOException
	{
		// Requires addFirstFatSector first. The new sector gets the current sectorCount, and a
		// given previous sector is relinked to it.
		int added = 0;
		final int lastFatSectorIndex = fatSectors.size();
		FatSector lastFatSector = fatSectors.get(lastFatSectorIndex - 1);
		int newSectorIndex = sectorCount;

		// FAT is full?
		if (lastFatSector.endIndex <= sectorCount)
		{
			added += addFatSector(fileOffset, header, appendValue);

			final int idxOfLast = fatSectors.size() - 1;
			lastFatSector = fatSectors.get(idxOfLast);
		}
		else
		{
			lastFatSector.appendValue(appendValue, buffer);
			// Append the new value as last to an unterminated chain
			sectorCount++;
		}

		if (previousStreamSector != -1)
		{
			// FAT sectors cover 128 consecutive indexes each from 0, so index 300 is in FAT sector
			// 2.
			int fatChainId = previousStreamSector / 128;

			FatSector sector = fatSectors.get(fatChainId);

			sector.setValue(previousStreamSector, newSectorIndex, buffer);
		}

		return added;
	}

	/**
	 * When called first, the FAT sector takes index 0 and marks itself -3.
	 */
	protected int addFirstFatSector(OleHeader header, int fileOffset) throws IOException
	{
		FatSector fatSector = new FatSector(sectorCount, fileOffset, file, buffer);

		fatSectors.add(fatSector);
		header.addFatSector(sectorCount);
		fatSector.appendValue(-3, buffer);
		sectorCount++;

		return 512;
	}

	protected int getSectorCount()
	{
		return sectorCount;
	}

	protected int getFatValue(int fatIndex) throws IOException
	{
		int fatId = fatIndex / 128;

		FatSector fatSector = fatSectors.get(fatId);

		return fatSector.getValue(fatIndex, buffer);
	}
}
