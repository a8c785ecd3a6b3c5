/*
 * Reads and writes the 8-byte record header: a packed options short, a record id short and an int
 * body size, in that order.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class EscherHeader implements Serializable
{
	private static final long	serialVersionUID	= -2883376366527971073L;

	protected short				_options;

	protected short				_recordId;

	protected int				_size;

	public EscherHeader(byte instance, short version, short recordId, int size)
	{
		// The low 4 bits hold the instance and the rest hold the version, so instance 0xF with
		// version 3 gives 0x3F.
		_options = (short) ((instance & 0xF) | (version << 4));
		_recordId = recordId;
		_size = size;
	}

	public EscherHeader(short version, short recordId, int size)
	{
		this((byte) 0, version, recordId, size);
	}

	public EscherHeader(DocumentStream stream)
	{
		read(stream);
	}

	protected void read(DocumentStream stream)
	{
		_options = stream.getShort();
		_recordId = stream.getShort();
		_size = stream.getInt();
	}

	protected void write(OLEOutputStream2 stream)
	{
		stream.writeShort(_options);
		stream.writeShort(_recordId);
		stream.writeInt(_size);
	}

	public static final int getHeaderSize()
	{
		return 8;
	}

	public final int getSize()
	{
		return _size;
	}

	public final boolean isContainer()
	{
		return ((_options & 0xF) == 0xF);
	}

	public final short getRecordId()
	{
		return _recordId;
	}

	public final short getVersion()
	{
		// The shift is arithmetic, so a set top bit gives a negative version.
		return (short) (_options >> 4);
	}

	public final void setVersion(short version)
	{
		// Clears everything except the instance bits before setting the new version.
		_options &= 0xF;
		_options |= (short) (version << 4);
	}

	public void setSize(int i)
	{
		_size = i;
	}
}
