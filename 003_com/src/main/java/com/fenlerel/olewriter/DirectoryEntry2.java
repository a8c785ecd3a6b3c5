package com.fenlerel.olewriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A property set stream of a compound file: a 28-byte header (byte order mark, version, system
 * identifier, class id, section count), one 20-byte format id/offset pair per section, then the
 * sections, each an OleEntryTable.
 */
public class DirectoryEntry2
{
	protected String _name = "";
	protected int streamType;
	protected ArrayList<OleEntryTable> tables = new ArrayList<OleEntryTable>();
	protected ArrayList<byte[]> formatIds = new ArrayList<byte[]>();

	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * The system identifier of the header: the operating system version in the low word and its
	 * kind in the high word.
	 */
	public void setStreamType(int streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Adds a section; formatId holds its 16-byte format id (shorter ids are padded with zeros).
	 */
	public void addSector(OleEntryTable table, byte[] formatId)
	{
		byte[] id = new byte[16];
		if (formatId != null)
			System.arraycopy(formatId, 0, id, 0, Math.min(16, formatId.length));
		tables.add(table);
		formatIds.add(id);
	}

	/**
	 * Writes the property set as a stream of the writer's current storage.
	 */
	public void write(OleFileWriter writer) throws IOException
	{
		int count = tables.size();
		ByteArrayOutputStream sections = new ByteArrayOutputStream();
		int[] offsets = new int[count];
		int headerSize = 28 + count * 20;
		for (int i = 0; i < count; i++)
		{
			offsets[i] = headerSize + sections.size();
			tables.get(i).writeTo(sections);
		}

		byte[] header = new byte[headerSize];
		ByteUtil.putShort(header, 0, (short) 0xFFFE);
		ByteUtil.putShort(header, 2, (short) 0);
		ByteUtil.putInt(header, 4, streamType);
		ByteUtil.putInt(header, 24, count);
		for (int i = 0; i < count; i++)
		{
			System.arraycopy(formatIds.get(i), 0, header, 28 + i * 20, 16);
			ByteUtil.putInt(header, 28 + i * 20 + 16, offsets[i]);
		}

		OutputStream os = writer.createStream(_name);
		os.write(header);
		sections.writeTo(os);
		os.close();
	}
}
