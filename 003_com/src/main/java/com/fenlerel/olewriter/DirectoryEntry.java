/*
 * Represents one 128-byte directory record at a fixed file offset. The constructor writes the
 * whole record through save, and the setters later patch single four-byte fields in place. Each
 * file access saves and restores the file pointer, so callers writing elsewhere in the file keep
 * their position. Names are ordered by length first and then by String.compareTo, and
 * DirectoryTree uses that order to walk the prevSibling and nextSibling links.
 */
package com.fenlerel.olewriter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidParameterException;

public class DirectoryEntry
{
	/**
	 * Left all zero unless a CLSID is passed in, and written to the file only for storage entries.
	 */
	protected byte[] clsid = new byte[16];

	protected long offset;

	protected RandomAccessFile file;

	protected byte objectType;
	protected int nextSibling, prevSibling;
	protected int childId;
	protected int streamSize;
	protected String _name;

	// Shared scratch buffer for file I/O
	protected byte[] buffer;

	/**
	 * Names longer than 31 characters are rejected because the name field has 32 two-byte slots
	 * and one is taken by the terminating zero.
	 */
	protected DirectoryEntry(long offset, RandomAccessFile file, String name, int streamSize, byte objectType,
			byte[] buffer, byte[] clsid) throws IOException
	{
		if (name == null || name.length() > 31)
			throw new InvalidParameterException();

		this.offset = offset;
		this.file = file;

		_name = name;
		this.streamSize = streamSize;
		this.objectType = objectType;

		// -1 means no link; the links are filled in by the setters as DirectoryTree inserts
		// entries.
		prevSibling = -1;
		nextSibling = -1;
		childId = -1;

		this.buffer = buffer;

		// Copy or clear CLSID
		int size = this.clsid.length;

		for (int i = 0; i < size; ++i)
			this.clsid[i] = (byte) 0;

		if (clsid != null)
			System.arraycopy(clsid, 0, this.clsid, 0, size);

		// The record is written at once, so the file holds a complete entry at offset even if no
		// setter is called later.
		save();
	}

	/**
	 * Writes a blank 128 byte directory entry into the buffer at the given offset.
	 */
	static void clearEntry(byte[] buffer, int offset)
	{
		// Clear name with 00s (0x0000 = 0x00 0x00)
		int pos = offset;

		// 32 two-byte slots clear the 64-byte name field.
		for (int i = 0; i < 32; ++i)
		{
			ByteUtil.putShort(buffer, pos, (short) 0x0000);
			pos += 2;
		}

		// Clear remaining fields.
		ByteUtil.putShort(buffer, offset + 0x40, (short) 0x0000); // Name length
		buffer[offset + 0x42] = 0x00; // Object type
		buffer[offset + 0x43] = 0x01; // Color
		ByteUtil.putInt(buffer, offset + 0x44, 0xFFFFFFFF); // Left sibling id
		ByteUtil.putInt(buffer, offset + 0x48, 0xFFFFFFFF); // Right sibling id
		ByteUtil.putInt(buffer, offset + 0x4C, 0xFFFFFFFF); // Child id

		// Rest will be 0
		for (int i = 0x50; i < 128; ++i)
		{
			buffer[offset + i] = (byte) 0x00;
		}
	}

	protected void writeEntry(byte[] buffer)
	{
		// The record is built at index 0 of the buffer, not at offset; save seeks to offset before
		// writing it.
		int size = _name.length(), i;
		int pos = 0;

		// Name
		for (i = 0; i < size; i++, pos += 2)
			ByteUtil.putChar(buffer, pos, _name.charAt(i));

		for (i = size; i < 32; i++, pos += 2)
			ByteUtil.putShort(buffer, pos, (short) 0x0000);

		// The stored length counts the terminating zero, in bytes: "Root Entry" has 10 characters,
		// so 22 is written.
		size++;

		// Name size
		ByteUtil.putShort(buffer, 64, (short) (size * 2));

		buffer[66] = objectType;
		buffer[67] = (byte) 0x01; // Color

		// IDs
		ByteUtil.putInt(buffer, 68, prevSibling);
		ByteUtil.putInt(buffer, 72, nextSibling);
		ByteUtil.putInt(buffer, 76, childId);

		// Only storage entries keep their CLSID at bytes 80 to 95; root and stream entries get
		// zeros there. Bytes 120 to 127 end up zero either way, and setStreamSize writes the size
		// later.
		if (objectType == DirectoryTree.STGTY_STORAGE)
		{
			// Copy CLSID
			for (i = 0; i < 16; i++)
				buffer[i + 80] = clsid[i];

			// Clear
			for (i = 96; i < 128; i++)
				buffer[i] = 0;
		}
		else
		{
			// Clear
			for (i = 80; i < 128; i++)
				buffer[i] = 0;
		}

		// Start sector: end of chain
		ByteUtil.putInt(buffer, 116, -2);
	}

	protected int compareName(DirectoryEntry dir)
	{
		// Shorter names always sort first, so "Zz" comes before "Abc"; only names of equal length
		// fall back to String.compareTo.
		return _name.length() > dir._name.length() ? 1 : (_name.length() < dir._name.length() ? -1 : _name
				.compareTo(dir._name));
	}

	/**
	 * The start sector is not kept in memory, so it is read back from bytes 0x74 to 0x77 of the
	 * record; this overwrites the first four bytes of the shared buffer.
	 */
	protected int readStartSector() throws IOException
	{
		int result;

		long filePos = file.getFilePointer();
		file.seek(offset + 0x74);

		file.read(buffer, 0, 4);

		result = 0;

		// Bytes are assembled from the high byte buffer[3] down to buffer[0]; FE FF FF FF reads
		// back as -2.
		result = (result & 0xFF) | (buffer[3] & 0xFF);
		result = (result << 8) | (buffer[2] & 0xFF);
		result = (result << 8) | (buffer[1] & 0xFF);
		result = (result << 8) | (buffer[0] & 0xFF);

		file.seek(filePos);

		return result;
	}

	protected int getSize()
	{
		return (128);
	}

	/**
	 * Compare the name with a String. This is to avoid converting strings to byte arrays just for comparison.
	 */
	protected int compareToName(String subName)
	{
		return _name.length() > subName.length() ? 1 : (_name.length() < subName.length() ? -1 : _name
				.compareTo(subName));
	}

	/**
	 * All 128 bytes go through the shared buffer, so anything a caller left in its first 128 bytes
	 * is replaced.
	 */
	protected void save() throws IOException
	{
		long filePos = file.getFilePointer();

		file.seek(offset);

		writeEntry(buffer);
		file.write(buffer, 0, 128);

		file.seek(filePos);
	}

	protected void setStartSector(int startSector) throws IOException
	{
		long filePos = file.getFilePointer();
		file.seek(offset + 0x74);

		ByteUtil.putInt(buffer, 0, startSector);

		file.write(buffer, 0, 4);

		file.seek(filePos);
	}

	/**
	 * Only the file is patched; the streamSize field keeps the value given to the constructor.
	 */
	protected void setStreamSize(int streamSize) throws IOException
	{
		long filePos = file.getFilePointer();
		file.seek(offset + 0x78);

		ByteUtil.putInt(buffer, 0, streamSize);

		file.write(buffer, 0, 4);

		file.seek(filePos);
	}

	/**
	 * The field is updated too, because DirectoryTree's searches follow the in-memory links, not
	 * the file.
	 */
	protected void setPrevSibling(int prevSibling) throws IOException
	{
		long filePos = file.getFilePointer();
		file.seek(offset + 0x44);

		ByteUtil.putInt(buffer, 0, prevSibling);

		file.write(buffer, 0, 4);

		file.seek(filePos);
		this.prevSibling = prevSibling;
	}

	protected void setNextSibling(int nextSibling) throws IOException
	{
		long filePos = file.getFilePointer();
		file.seek(offset + 0x48);

		ByteUtil.putInt(buffer, 0, nextSibling);

		file.write(buffer, 0, 4);

		file.seek(filePos);
		this.nextSibling = nextSibling;
	}

	protected void setChild(int childId) throws IOException
	{
		long filePos = file.getFilePointer();
		file.seek(offset + 0x4C);

		ByteUtil.putInt(buffer, 0, childId);

		file.write(buffer, 0, 4);

		file.seek(filePos);
		this.childId = childId;
	}
}
