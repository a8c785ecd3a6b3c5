/*
 * Reads little-endian values from a window of a byte array, using an absolute index into the array
 * that runs up to the window end. Each typed reader checks the remaining bytes first and throws
 * EOFStreamException instead of reading past the end. The bulk read copies bytes without moving
 * the position.
 */
package com.fenlerel.office.word.convert.doc;

public class ByteArrayDataStream implements IOLEDataStream
{
	byte[] _buffer;
	/**
	 * _position and _end are absolute indices into _buffer, and _start records where the window
	 * begins.
	 */
	int _start, _position, _end;

	/**
	 * Leaves _buffer null, so setBuffer must be called before any read.
	 */
	public ByteArrayDataStream()
	{
	}

	public ByteArrayDataStream(byte[] buffer, int start, int length)
	{
		assert buffer.length >= start + length;
		_start = start;
		_buffer = buffer;
		_end = start + length;
		_position = start;
	}

	/**
	 * Points this reader at a new window and rewinds to its start, so one instance can be reused
	 * for many buffers.
	 */
	public void setBuffer(byte[] buffer, int start, int length)
	{
		assert buffer.length >= start + length;
		_start = start;
		_buffer = buffer;
		_end = start + length;
		_position = start;
	}

	public ByteArrayDataStream(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	@Override
	public byte readByte()
	{
		if (_position == _end)
		{
			throw new EOFStreamException();
		}

		byte b = _buffer[_position];
		_position++;
		return b;
	}

	@Override
	public int getInt()
	{
		if (_position + 4 > _end)
		{
			throw new EOFStreamException();
		}

		// Little-endian: bytes 01 02 03 04 give 0x04030201.
		int i = (0xFF & _buffer[_position]) | ((0xFF & _buffer[_position + 1]) << 8) | ((0xFF & _buffer[_position + 2]) << 16) | ((0xFF & _buffer[_position + 3]) << 24);
		_position += 4;
		return i;
	}

	@Override
	public short getShort()
	{
		if (_position + 2 > _end)
		{
			throw new EOFStreamException();
		}

		short s = (short) ((0xFF & _buffer[_position]) | ((0xFF & _buffer[_position + 1]) << 8));
		_position += 2;
		return s;
	}

	@Override
	public short readShort()
	{
		if (_position == _end)
		{
			throw new EOFStreamException();
		}

		// The mask makes the byte unsigned, so 0xFF reads as 255, not -1.
		short s = (short) (0xFF & _buffer[_position]);
		_position++;

		return s;
	}

	@Override
	public int readInt()
	{
		if (_position + 2 > _end)
		{
			throw new EOFStreamException();
		}

		// Two bytes, little-endian and unsigned: bytes FF 00 give 255, and the result is never
		// negative.
		int i = (0xFF & _buffer[_position]) | ((0xFF & _buffer[_position + 1]) << 8);
		_position += 2;

		return i;
	}

	@Override
	public long position()
	{
		return _position;
	}

	@Override
	public int read(byte[] buffer)
	{
		return read(buffer, 0, buffer.length);
	}

	/**
	 * Copy data at the current position into buffer; the position is not advanced.
	 *
	 * @return number of bytes copied
	 */
	public int read(byte[] buffer, int offset, int length)
	{
		assert (offset + length <= buffer.length);
		assert (offset >= 0 && length >= 0);

		// The length is clamped to the bytes remaining, so near the end fewer bytes may be copied;
		// the return value reports how many.
		length = (int) Math.min(length, readLong());
		System.arraycopy(_buffer, _position, buffer, offset, length);
		return length;
	}

	@Override
	public long readLong()
	{
		return _end - _position;
	}

	@Override
	public boolean readBoolean()
	{
		return _position == _end;
	}

	/**
	 * Seek to offset from begin, end or current position
	 */
	@Override
	public long seek(SeekType origin, long offset)
	{
		// A begin offset is an absolute array index, not relative to _start. An end offset is
		// added to _end, so it is expected to be zero or negative.
		if (origin == SeekType.begin)
			_position = (int) offset;
		else if (origin == SeekType.current)
			_position += offset;
		else
			_position = _end + (int) offset;

		assert (_position >= 0 && _position <= _end);

		// With assertions disabled, an out-of-range position is clamped to the range 0 to _end
		// instead of failing.
		if (_position < 0)
			_position = 0;
		if (_position > _end)
			_position = _end;

		return _position;
	}
}
