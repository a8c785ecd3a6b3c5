package com.fenlerel.olewriter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * An entry's index in entries is its id. dirStack holds the ids of the storages entered, with the
 * root first.
 */
public class DirectoryTree
{
	protected ArrayList<DirectoryEntry> entries = new ArrayList<DirectoryEntry>();

	protected Sector sector;

	protected RandomAccessFile file;

	protected int usedBytes;

	protected int lastSector;

	/**
	 * Nesting is limited to 50 levels, including the root.
	 */
	protected int dirStack[] = new int[50];
	protected int stackDepth = 0;
	protected byte[] buffer;

	protected DirectoryTree(RandomAccessFile file, byte[] buffer)
	{
		this.file = file;
		usedBytes = 0;

		this.buffer = buffer;
		stackDepth = 0;
	}

	/**
	 * Add an entry to the directory structure.
	 * 
	 * @return the number of bytes added to the file for the entry.
	 */
	private int addEntry(String name, int filePointer, FatTable fat, OleHeader header, byte objectType, byte[] clsid)
			throws IOException
	{
		// Each directory sector holds four entries. When the current one is full, a new sector is
		// written at filePointer and chained after lastSector. The result is the bytes the caller
		// must advance by: 512 plus any FAT or DIFAT sectors added.
		int additionalBytes = 0;

		// Duplicates are checked only among children of the current storage.
		if (containsName(name))
			throw new InvalidParameterException();

		DirectoryEntry newEntry;

		// Sector is full?
		if (512 - usedBytes < 128)
		{
			// Allocate one more sector for the Directory

			// Create blank directory sector in stream sectors
			sector = new Sector(filePointer, file, buffer);

			// Four blank entries fill the sector, so unused slots read as empty records with -1
			// links.
			DirectoryEntry.clearEntry(buffer, 0);

			sector.write(buffer, 0, 128);
			sector.write(buffer, 0, 128);
			sector.write(buffer, 0, 128);
			sector.write(buffer, 0, 128);
			sector.setUsed(0);

			// New sector is the last to add
			int newLastSector = fat.getSectorCount();
			// The new sector takes the next FAT index, so that index is read before allocateChain
			// advances the count. Any new FAT sector lands at filePointer + 512.
			additionalBytes += fat.allocateChain(filePointer + 512, header, lastSector, -2) + 512;

			lastSector = newLastSector;

			usedBytes = 0;
		}

		// Create entry
		newEntry = new DirectoryEntry(sector.offset + usedBytes, file, name, 0, objectType, buffer, clsid);
		entries.add(newEntry);

		int size = newEntry.getSize();
		usedBytes += size;

		// link entry to parent
		linkEntry(newEntry, entries.size() - 1);

		return additionalBytes;
	}

	/**
	 * Links the entry to a directory. This also takes care of the case in which it is to be inserted between other
	 * entries.
	 */
	private void linkEntry(DirectoryEntry entry, int newId) throws IOException
	{
		// Inserts into the current storage's sibling tree. It goes left when the existing name
		// sorts higher, otherwise right, and attaches where the link is -1. The tree is not
		// rebalanced.
		int parentId, id, compareValue;
		// Link object to parent
		parentId = dirStack[stackDepth - 1];
		DirectoryEntry parent = entries.get(parentId);

		if (parent.childId == -1)
			parent.setChild(newId);
		else
		{
			// Search siblings and insert
			id = parent.childId;
			compareValue = 0;

			DirectoryEntry sibling = null;

			while (id != -1)
			{
				sibling = entries.get(id);

				compareValue = sibling.compareName(entry);

				if (compareValue > 0)
					id = sibling.prevSibling;
				else
					id = sibling.nextSibling;
			}

			// compareValue still holds the result for the last sibling visited, which decides the
			// side.
			if (compareValue <= 0)
				sibling.setNextSibling(newId);
			else
				sibling.setPrevSibling(newId);
		}
	}

	private boolean containsName(String name)
	{
		int parentId = dirStack[stackDepth - 1];
		DirectoryEntry parent = entries.get(parentId);
		int id = parent.childId;
		int compareValue;

		if (id != -1)
		{
			// The tree is not empty yet
			while (id != -1)
			{
				final DirectoryEntry dir = entries.get(id);
				compareValue = dir.compareToName(name);

				if (compareValue == 0)
					// Found
					break;

				if (compareValue < 0)
					id = dir.nextSibling;
				else
					id = dir.prevSibling;
			}

			return id != -1;
		}

		return false;
	}

	/**
	 * Must run before any add. It makes the root id 0, sets dirStack[0] and records the first
	 * directory sector in the header. The FAT must already have a sector, because allocateChain
	 * reads the last one.
	 */
	protected int createRoot(int filePointer, FatTable fat, OleHeader header) throws IOException
	{
		// Prepare root storage
		int additionalBytes = 0;

		sector = new Sector(filePointer, file, buffer);

		DirectoryEntry.clearEntry(buffer, 0);

		sector.write(buffer, 0, 128);
		sector.write(buffer, 0, 128);
		sector.write(buffer, 0, 128);
		sector.write(buffer, 0, 128);

		sector.setUsed(0);

		// FAT index of the directory sector
		lastSector = fat.getSectorCount();

		// Allocate the directory sector in the FAT
		additionalBytes += fat.allocateChain(filePointer + 512, header, -1, -2) + 512;

		// Bind sector in directory header
		header.setFirstDirectorySector(lastSector);

		// Create root
		DirectoryEntry newEntry = new DirectoryEntry(sector.offset, file, "Root Entry", 0, DirectoryTree.STGTY_ROOT,
				buffer, null);

		entries.add(newEntry);

		usedBytes += newEntry.getSize();

		dirStack[0] = 0;
		stackDepth = 1;

		return additionalBytes;
	}

	protected static final byte STGTY_STORAGE = 0x01;
	protected static final byte STGTY_STREAM = 0x02;
	protected static final byte STGTY_ROOT = 0x05;

	protected int addStream(String entryName, int filePointer, FatTable fat, OleHeader header) throws IOException
	{
		return addEntry(entryName, filePointer, fat, header, STGTY_STREAM, null);
	}

	protected int addStorage(String entryName, int filePointer, FatTable fat, OleHeader header, byte[] clsid)
			throws IOException
	{
		return addEntry(entryName, filePointer, fat, header, STGTY_STORAGE, clsid);
	}

	protected int lastEntryIndex()
	{
		return (entries.size() - 1);
	}

	protected void setEntryStartSector(int entryIndex, int startSector) throws IOException
	{
		if (entryIndex < 0 || entryIndex >= entries.size())
			return;

		DirectoryEntry entry = entries.get(entryIndex);
		entry.setStartSector(startSector);
	}

	protected void setEntrySize(int entryIndex, int size) throws IOException
	{
		if (entryIndex < 0 || entryIndex >= entries.size())
			return;

		DirectoryEntry entry = entries.get(entryIndex);
		entry.setStreamSize(size);
	}

	/**
	 * The root is never popped.
	 */
	protected void goBack()
	{
		if (stackDepth > 1)
			stackDepth--;
	}

	/**
	 * Enter a storage. If not found fails and does not block the previous search.
	 * 
	 * @return true if found, false if not.
	 */
	protected boolean enterStorage(String entryName)
	{
		if (entryName == null)
			return false;

		int parentId = dirStack[stackDepth - 1];
		DirectoryEntry parent = entries.get(parentId);

		if (parent.objectType != STGTY_STORAGE && parent.objectType != STGTY_ROOT)
			return false;

		int id = parent.childId;
		DirectoryEntry dir = null;
		int compareValue;

		if (id != -1)
		{
			// The tree is not empty yet
			while (id != -1)
			{
				dir = entries.get(id);
				compareValue = dir.compareToName(entryName);

				if (compareValue == 0)
					// Found
					break;

				if (compareValue < 0)
					id = dir.nextSibling;
				else
					id = dir.prevSibling;
			}

			if (id == -1)
				return false;
			else
			{
				// Found, but what is it?
					if (dir.objectType == STGTY_STORAGE)
					{
						// On a full stack the current storage stays as it was.
						if (stackDepth == dirStack.length) // No more space to return
							return false;

						// Add the current directory to the stack
						dirStack[stackDepth] = id;
						stackDepth++;
						return true;
					}
					else
						return false;
			}
		}

		return false;
	}

	protected int getEntryStartSector(int id) throws IOException
	{
		// Unlike the setters, which ignore a bad id, this throws.
		if (id < 0)
			throw new IOException();

		if (id >= entries.size())
			throw new IOException();

		final DirectoryEntry entry = entries.get(id);
		return entry.readStartSector();
	}

	protected void setRootStartSector(int startSector) throws IOException
	{
		DirectoryEntry root;
		root = entries.get(0);
		root.setStartSector(startSector);
	}

	protected void setRootSize(int size) throws IOException
	{
		DirectoryEntry root;
		root = entries.get(0);
		root.setStreamSize(size);
	}
}
