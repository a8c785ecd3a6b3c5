/*
 * Models a record with no data. Reading consumes nothing, and writing emits only the 4-byte header
 * with sid 0x009B and a zero length. Every copy method returns the shared fnS instance, which has
 * no fields that could differ between copies.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

public class FilterModeRecord extends Record implements Cloneable {

	public final static short sid = 0x009B;
	/**
	 * Shared instance that clone(), aUk() and aUl() return, so every copy is this one object.
	 */
	public static final FilterModeRecord fnS = new FilterModeRecord();
	
	//---------------------------------------------------------------------------
	public FilterModeRecord()
	{
	}

	/**
	 * Nothing is read from in, as the body is empty.
	 */
	public FilterModeRecord(RecordInputStream in)
	{
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		final String eol = "\n";

		buffer.append("[FilterMode]").append(eol);
		buffer.append("[/FilterMode]").append(eol);
		return buffer.toString();
	}

	@Override
	public int serialize(int p, byte[] data)
	{
		// Writes the sid, then a zero body length; the returned 4 equals getRecordSize().
		LittleEndian.putShort(data, p+0, sid);
		LittleEndian.putShort(data, p+2, (short) 0x00);
		return getRecordSize();
	}

	@Override
	public int getRecordSize()
	{
		return 4;
	}

	@Override
	public short getSid()
	{
		return sid;
	}

	public FilterModeRecord bEq()
	{
		return fnS;
	}

	@Override
	public Object clone()
	{
		return bEq();
	}
	
	@Override
	public Record aUk()
	{
		return bEq();
	}

	@Override
	public RecordBase aUl()
	{
		return bEq();
	}

}
