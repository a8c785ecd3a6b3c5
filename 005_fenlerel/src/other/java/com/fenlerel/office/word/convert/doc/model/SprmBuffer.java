package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.util.DynamicByteArray;

import org.apache.poi.util.LittleEndian;

public class SprmBuffer extends SectorBuffer
{
	IntArrayList offsets = new IntArrayList();
	IntArrayList values = new IntArrayList();
	int dataLength;

	@Override
	public void reset()
	{
		super.reset();
		dataLength = 0;
		offsets.removeAll();
		values.removeAll();
	}

	/**
	 * Returns true, if there's room for a sprm with a parameter
	 * of a given length. Parameter length does not include the
	 * 2-byte length prefix.
	 */
	public boolean hasRoomFor(int size)
	{
		return (dataLength + size + 2) <= 512;
	}

	public void addEntry(int value, DynamicByteArray sprm)
	{
		assert(hasRoomFor(sprm.getLength()));
		int start = dataLength;
		// length word, little endian
		LittleEndian.putShort(data, dataLength, (short) sprm.getLength());
		dataLength += 2;
		System.arraycopy(sprm.getArray(), 0, data, dataLength, sprm.getLength());
		dataLength += sprm.getLength();
		offsets.add(start);
		values.add(value);
	}

	public boolean isEmpty()
	{
		return dataLength == 0;
	}

	public void appendTo(PositionList list, int base)
	{
		assert(values.size() == offsets.size());
		for(int i = 0; i < offsets.size(); ++i)
		{
			list.append(values.get(i), offsets.get(i) + base);
		}
	}
}
