/*
 * A counted record with one 16-bit value per entry: it is either parsed, reading getLength()
 * shorts after the base data, or sized up front and filled in memory, then written in the same
 * layout.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.olewriter.OLEOutputStream2;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;

/**
 * Like CountedRecord, but with an array of short values, one per offset.
 */
public class SizedShortRecord extends CountedRecord
{
	short[] values;

	public SizedShortRecord(int maxLength)
	{
		values = new short[maxLength];
	}

	public SizedShortRecord(PoiDocumentStream stream, int dataSize) throws EOFStreamException
	{
		super(stream, dataSize);
		int length = getLength();

		values = new short[length];
		for (int i = 0; i < length; ++i)
		{
			values[i] = stream.getShort();
		}
	}

	@Override
	public int write(OLEOutputStream2 stream) throws IOException
	{
		int result = super.write(stream);
		for (int i = 0; i < values.length; ++i)
		{
			stream.writeShort(values[i]);
		}
		return values.length * getDataSize() + result;
	}

	@Override
	public int getDataSize()
	{
		return 2;
	}

	/**
	 * Stores value in the next free slot, not at offset, which only joins the indices; addIndex
	 * calls also advance that slot.
	 */
	public void setValueAt(int offset, short value)
	{
		indices.add(offset);
		assert(indices.size() <= values.length);
		values[indices.size() - 1] = value;
	}

	public void addIndex(int offset)
	{
		indices.add(offset);
	}
}
