/*
 * Shared base for picture records that leave their payload in the source stream, located by offset
 * and length. The payload is either exposed as a bounded input stream or copied into an output.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.office.word.convert.doc.RangeInputStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.InputStream;
import java.util.Random;

public abstract class EscherBlipRecord extends EscherRecord implements
		EscherBlip
{
	private static final long	serialVersionUID		= 7253569910095219887L;

	protected long				_dataPosition;

	protected int				_dataSize;

	/**
	 * Transient, so it is null after Java deserialization and must be set again by read before the
	 * payload can be reached.
	 */
	transient DocumentStream	dataStream;

	public EscherBlipRecord(EscherHeader header)
	{
		super(header);
	}

	@Override
	public InputStream getInputStream()
	{
		return new RangeInputStream(dataStream, _dataPosition, _dataSize);
	}

	public void writeRawData(OLEOutputStream2 _out)
	{
		assert (dataStream != null);

		dataStream.seek(IOLEDataStream.SeekType.begin, _dataPosition);

		final int blockSize = 8192;
		byte[] buffer = new byte[blockSize];
		int toRead = _dataSize;

		long startPosition = _out.position();

		while (toRead > 0)
		{
			int read = dataStream.readInto(buffer,
					Math.min(toRead, blockSize));
			_out.write(buffer, 0, read);
			toRead -= read;
		}
		// From here on, _dataPosition is the offset of the copied payload in the output, not in
		// the source.
		_dataPosition = startPosition;
	}

	protected static byte[] generateUid()
	{
		// Creates a fresh Random on each call and fills 16 bytes from it.
		Random random = new Random();
		byte[] uid = new byte[16];
		random.nextBytes(uid);
		return uid;
	}
	
	public abstract byte[] getUid();
}
