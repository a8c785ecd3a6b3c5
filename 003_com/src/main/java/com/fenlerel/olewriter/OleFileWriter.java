/*
 * Builds an OLE2 compound file in memory and writes it to disk in one pass at close.
 * createEmptyEntry, hasEntry, goBack and createStream grow a tree of Entry nodes under the root,
 * and path tracks which storage new entries go into. close numbers the entries depth-first and
 * links each storage's children into a balanced tree by name. It then packs streams under 4096
 * bytes into 64-byte mini sectors, plans sector chains and the FAT, and writes header, data, mini
 * FAT, directory and FAT in that order. Stream bytes are read only inside close, so every stream
 * must be filled before close is called.
 */
package com.fenlerel.olewriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Writes an OLE2 compound file (version 3, 512-byte sectors): storages and streams are made in
 * the current storage; close lays them out, with streams under 4096 bytes in the mini stream.
 */
public class OleFileWriter
{
	private static final int SECTOR = 512;
	private static final int MINI_SECTOR = 64;
	private static final int MINI_CUTOFF = 4096;
	/**
	 * Chain markers stored in the FAT and mini FAT: -1 is an unused sector, -2 ends a chain, -3
	 * marks a sector that holds the FAT itself.
	 */
	private static final int FREE = -1, END = -2, FAT_MARK = -3;

	/**
	 * id is the entry's index in the directory; left, right and child are ids in the sibling tree,
	 * where -1 means none; start and size are the first sector and the byte length.
	 */
	private static class Entry
	{
		String name;
		boolean storage;
		OleOutputStream stream;
		ArrayList<Entry> children = new ArrayList<Entry>();
		int id;
		int left = -1, right = -1, child = -1;
		int start = END;
		int size;
	}

	private final File file;
	private final Entry root = new Entry();
	/**
	 * A stack of storages whose last element is the current one; goBack never pops the root.
	 */
	private final ArrayList<Entry> path = new ArrayList<Entry>();

	public OleFileWriter(File file)
	{
		this.file = file;
		root.name = "Root Entry";
		root.storage = true;
		path.add(root);
	}

	public OleFileWriter(String path)
	{
		this(new File(path));
	}

	private Entry current()
	{
		return path.get(path.size() - 1);
	}

	/**
	 * Matching ignores case, so "Data" and "DATA" name the same entry.
	 */
	private Entry find(String name)
	{
		for (Entry e : current().children)
			if (e.name.equalsIgnoreCase(name))
				return e;
		return null;
	}

	/**
	 * The directory name field is 64 bytes, or 32 UTF-16 units including the terminator, which is
	 * why at most 31 characters are allowed. An existing entry of the same kind is returned rather
	 * than duplicated, so createStream on an existing name replaces that entry's stream.
	 */
	private Entry add(String name, boolean storage)
	{
		if (name.length() > 31)
			throw new IllegalArgumentException("Entry name too long: " + name);
		Entry e = find(name);
		if (e != null)
		{
			if (e.storage != storage)
				throw new IllegalArgumentException("Entry exists: " + name);
			return e;
		}
		e = new Entry();
		e.name = name;
		e.storage = storage;
		current().children.add(e);
		return e;
	}

	/**
	 * Makes an empty storage in the current storage.
	 */
	public void createEmptyEntry(String name)
	{
		add(name, true);
	}

	/**
	 * Enters the storage of this name in the current storage; false when there is none.
	 */
	public boolean hasEntry(String name)
	{
		// On success the storage is pushed onto path, so a caller must pair a true result with
		// goBack.
		Entry e = find(name);
		if (e == null || !e.storage)
			return false;
		path.add(e);
		return true;
	}

	/**
	 * Goes back to the storage that holds the current one.
	 */
	public void goBack()
	{
		if (path.size() > 1)
			path.remove(path.size() - 1);
	}

	/**
	 * A new stream in the current storage.
	 */
	public OleOutputStream createStream(String name)
	{
		Entry e = add(name, false);
		e.stream = new OleOutputStream();
		return e.stream;
	}

	/**
	 * Shorter names sort first and only then case-insensitively, so "Zz" comes before "Abc".
	 */
	private static int compareNames(String a, String b)
	{
		if (a.length() != b.length())
			return a.length() - b.length();
		return a.toUpperCase().compareTo(b.toUpperCase());
	}

	/**
	 * Links the sorted children of a storage into a balanced tree and returns its root id.
	 */
	private static int link(ArrayList<Entry> sorted, int from, int to)
	{
		if (from > to)
			return -1;
		// With five sorted children 0..4, index 2 becomes the root; 0 takes 1 as its right child,
		// and 3 takes 4 as its right child.
		int mid = (from + to) >>> 1;
		Entry e = sorted.get(mid);
		e.left = link(sorted, from, mid - 1);
		e.right = link(sorted, mid + 1, to);
		return e.id;
	}

	private void number(Entry e, ArrayList<Entry> all)
	{
		// Preorder numbering gives the root id 0; link relies on these ids, so numbering must run
		// before linking.
		e.id = all.size();
		all.add(e);
		for (Entry c : e.children)
			number(c, all);
	}

	private static int sectors(int bytes, int sectorSize)
	{
		// Ceiling division: sectors(100, 64) is 2 and sectors(4096, 512) is 8.
		return (bytes + sectorSize - 1) / sectorSize;
	}

	public void close() throws IOException
	{
		ArrayList<Entry> all = new ArrayList<Entry>();
		number(root, all);
		for (Entry e : all)
		{
			if (e.storage)
			{
				ArrayList<Entry> sorted = new ArrayList<Entry>(e.children);
				Collections.sort(sorted, new Comparator<Entry>()
				{
					@Override
					public int compare(Entry a, Entry b)
					{
						return compareNames(a.name, b.name);
					}
				});
				e.child = link(sorted, 0, sorted.size() - 1);
			}
		}

		// the mini stream: small streams, each in whole 64-byte sectors
		ArrayList<Integer> miniFat = new ArrayList<Integer>();
		ArrayList<Entry> big = new ArrayList<Entry>();
		int miniSize = 0;
		for (Entry e : all)
		{
			if (e.stream == null)
				continue;
			e.size = e.stream.size();
			if (e.size == 0)
			{
				// An empty stream occupies no sector.
				e.start = END;
			}
			else if (e.size < MINI_CUTOFF)
			{
				int n = sectors(e.size, MINI_SECTOR);
				e.start = miniFat.size();
				for (int i = 0; i < n; i++)
					miniFat.add(i == n - 1 ? END : e.start + i + 1);
				miniSize += n * MINI_SECTOR;
			}
			else
			{
				big.add(e);
			}
		}

		// sector layout: mini stream, big streams, mini FAT, directory, then the FAT
		int next = 0;
		ArrayList<int[]> chains = new ArrayList<int[]>(); // {start, count}
		int miniStreamStart = END;
		if (miniSize > 0)
		{
			miniStreamStart = next;
			chains.add(new int[] { next, sectors(miniSize, SECTOR) });
			next += sectors(miniSize, SECTOR);
		}
		// The mini stream is stored as the root entry's data, so the root's start and size
		// describe it.
		root.start = miniStreamStart;
		root.size = miniSize;
		for (Entry e : big)
		{
			e.start = next;
			chains.add(new int[] { next, sectors(e.size, SECTOR) });
			next += sectors(e.size, SECTOR);
		}
		int miniFatStart = END, miniFatCount = 0;
		if (!miniFat.isEmpty())
		{
			miniFatStart = next;
			miniFatCount = sectors(miniFat.size() * 4, SECTOR);
			chains.add(new int[] { next, miniFatCount });
			next += miniFatCount;
		}
		int dirStart = next;
		int dirCount = sectors(all.size() * 128, SECTOR);
		chains.add(new int[] { next, dirCount });
		next += dirCount;
		int fatCount = 1;
		// The FAT must also cover its own sectors: with next at 200, one FAT sector needs
		// sectors(804) = 2, and two sectors need sectors(808) = 2, so the loop stops at 2.
		while (sectors((next + fatCount) * 4, SECTOR) > fatCount)
			fatCount++;
		// The header has room for only 109 FAT sector locations, and the header field at offset 68
		// is set to END.
		if (fatCount > 109)
			throw new IOException("File too large");
		int fatStart = next;
		int total = next + fatCount;

		int[] fat = new int[fatCount * SECTOR / 4];
		java.util.Arrays.fill(fat, FREE);
		for (int[] chain : chains)
			for (int i = 0; i < chain[1]; i++)
				fat[chain[0] + i] = i == chain[1] - 1 ? END : chain[0] + i + 1;
		for (int i = 0; i < fatCount; i++)
			fat[fatStart + i] = FAT_MARK;

		OutputStream out = new FileOutputStream(file);
		try
		{
			byte[] header = new byte[SECTOR];
			// Signature, minor version 0x3E, major version 3, byte order mark, and sector shifts 9
			// (512 bytes) and 6 (64 bytes).
			putInt(header, 0, 0xE011CFD0);
			putInt(header, 4, 0xE11AB1A1);
			putShort(header, 24, 0x3E);
			putShort(header, 26, 3);
			putShort(header, 28, 0xFFFE);
			putShort(header, 30, 9);
			putShort(header, 32, 6);
			putInt(header, 44, fatCount);
			putInt(header, 48, dirStart);
			putInt(header, 56, MINI_CUTOFF);
			putInt(header, 60, miniFatStart);
			putInt(header, 64, miniFatCount);
			putInt(header, 68, END);
			putInt(header, 72, 0);
			for (int i = 0; i < 109; i++)
				putInt(header, 76 + i * 4, i < fatCount ? fatStart + i : FREE);
			out.write(header);

			// Counts data sectors after the header; the final check compares this count with the
			// planned total.
			int written = 0;
			if (miniSize > 0)
			{
				byte[] mini = new byte[sectors(miniSize, SECTOR) * SECTOR];
				int pos = 0;
				// Walks all with the same test and order as the mini FAT loop, so each stream
				// lands at start * 64.
				for (Entry e : all)
				{
					if (e.stream != null && e.size > 0 && e.size < MINI_CUTOFF)
					{
						System.arraycopy(e.stream.getData(), 0, mini, pos, e.size);
						pos += sectors(e.size, MINI_SECTOR) * MINI_SECTOR;
					}
				}
				out.write(mini);
				written += mini.length / SECTOR;
			}
			for (Entry e : big)
			{
				out.write(e.stream.getData(), 0, e.size);
				int pad = sectors(e.size, SECTOR) * SECTOR - e.size;
				out.write(new byte[pad]);
				written += sectors(e.size, SECTOR);
			}
			if (miniFatCount > 0)
			{
				byte[] mf = new byte[miniFatCount * SECTOR];
				for (int i = 0; i < mf.length / 4; i++)
					putInt(mf, i * 4, i < miniFat.size() ? miniFat.get(i) : FREE);
				out.write(mf);
				written += miniFatCount;
			}
			byte[] dir = new byte[dirCount * SECTOR];
			for (int i = 0; i < dir.length / 128; i++)
			{
				int off = i * 128;
				if (i < all.size())
				{
					Entry e = all.get(i);
					String name = e.name;
					// Names are written as UTF-16LE; the length counts bytes including the
					// terminator, so "Root Entry" gives 22.
					for (int k = 0; k < name.length(); k++)
						putShort(dir, off + k * 2, name.charAt(k));
					putShort(dir, off + 64, (name.length() + 1) * 2);
					// Type 5 is the root, 1 a storage and 2 a stream.
					dir[off + 66] = (byte) (e == root ? 5 : e.storage ? 1 : 2);
					dir[off + 67] = 1; // black
					putInt(dir, off + 68, e.left);
					putInt(dir, off + 72, e.right);
					putInt(dir, off + 76, e.storage ? e.child : -1);
					// Storages other than the root carry no data, so their start and size are 0.
					putInt(dir, off + 116, e.storage && e != root ? 0 : e.start);
					putInt(dir, off + 120, e.storage && e != root ? 0 : e.size);
				}
				else
				{
					// Padding slots at the end of the last directory sector get -1 links.
					putInt(dir, off + 68, -1);
					putInt(dir, off + 72, -1);
					putInt(dir, off + 76, -1);
				}
			}
			out.write(dir);
			written += dirCount;
			byte[] fatBytes = new byte[fatCount * SECTOR];
			for (int i = 0; i < fat.length; i++)
				putInt(fatBytes, i * 4, fat[i]);
			out.write(fatBytes);
			written += fatCount;
			if (written != total)
				throw new IOException("Compound file layout error");
		}
		finally
		{
			out.close();
		}
	}

	private static void putInt(byte[] b, int off, int v)
	{
		// Little-endian: the low byte is written first.
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	private static void putShort(byte[] b, int off, int v)
	{
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}
}
