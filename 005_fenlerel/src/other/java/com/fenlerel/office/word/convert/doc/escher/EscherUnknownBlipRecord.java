/*
 * Keeps the body of an unrecognized picture record as raw bytes and writes them back unchanged. It
 * exposes no stream, MIME type or UID, so those calls return null.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class EscherUnknownBlipRecord extends EscherBlipRecord
{
	private static final long serialVersionUID = 6412035888466703081L;

	protected byte[] _data;

    public EscherUnknownBlipRecord(EscherHeader header)
    {
		super(header);
		// An empty array keeps getDataSize at 0 before read.
		_data = new byte[0];
    }

    @Override
    public int getDataSize()
    {
		// The size follows the bytes actually held, not the header.
		int _dataSize = _data.length;

		return _dataSize;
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
			// A read of 0 or less stops copying, so a short stream gives fewer bytes than the
			// header states.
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
	public InputStream getInputStream()
    {
		return null;
    }

	@Override
	public String getMimeType()
    {
		return null;
    }

	@Override
	public byte[] getUid()
	{
		return null;
	}
}
