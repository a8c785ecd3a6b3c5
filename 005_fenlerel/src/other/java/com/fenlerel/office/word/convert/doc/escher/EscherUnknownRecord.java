/*
 * Keeps the body of any record it does not interpret as raw bytes, copied up to the header's size
 * on read and written back verbatim.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.ByteArrayOutputStream;

public class EscherUnknownRecord extends EscherRecord
{
    private static final long	serialVersionUID	= 4737070171977653935L;

    protected byte[]		_data;

    public EscherUnknownRecord(EscherHeader header)
    {
		super(header);
		_data = new byte[0];
    }

	public EscherUnknownRecord(EscherHeader header, byte[] data)
	{
		super(header);

		// The data length must equal the header size so that getDataSize and the header agree;
		// this check runs only with assertions enabled.
		assert (data.length == header.getSize());
		_data = data;
	}

    @Override
    public void read(DocumentStream inputStream)
    {
		_data = readData(inputStream, _header.getSize());
    }

    private static byte[] readData(DocumentStream inputStream, int size)
    {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int toRead = size;
		while (toRead > 0)
		{
			int read = inputStream.readInto(buffer, Math.min(toRead, buffer.length));
			// Stops early when no more bytes come, leaving _data shorter than the header size.
			if (read <= 0)
				break;
			bos.write(buffer, 0, read);
			toRead -= read;
		}
		return bos.toByteArray();
    }

    @Override
    public void write(OLEOutputStream2 outputStream)
    {
    	outputStream.write(_data);
    }

    @Override
    public int getDataSize()
    {
		return _data.length;
    }
}
