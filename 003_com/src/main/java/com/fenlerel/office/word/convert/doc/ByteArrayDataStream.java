/*
 * Reads little-endian values from a byte array, or a range of one, through the IOLEDataStream
 * interface. _position and limit are absolute indexes into buffer, so a stream built over buf with
 * off 10 starts at position 10, not 0. The typed reads throw EOFStreamException rather than cross
 * limit, while read(byte[]) returns a short count instead.
 */
package com.fenlerel.office.word.convert.doc;

public class ByteArrayDataStream implements IOLEDataStream 
{
    byte[] buffer;
    int _start;
    int _position;
    int limit;

    /** A constructor that sets this stream's buffer to the given buffer. */
    public ByteArrayDataStream(byte[] buf)
    {
        this(buf, 0, buf.length);
    }

    /** A constructor that creates an empty stream. */
    public ByteArrayDataStream()
    {
    }

    /** A constructor that sets this stream's buffer to a subbuffer of the given
     * buffer. */
    public ByteArrayDataStream(byte[] buf, int off, int len)
    {
        // The range must fit inside buf; this check only runs when assertions are enabled.
        assert(buf.length >= (off + len));

        this._start = off;
        this.buffer = buf;
        this.limit = off + len;
        this._position = off;
    }

    @Override
    public long seek(SeekType type, long s)
    {
        // begin takes s as an absolute buffer index, current adds it to _position, and any other
        // type counts from limit, so an end seek with s = -2 lands two bytes before limit.
        if (type == SeekType.begin)
            _position = (int)s;
        else if (type == SeekType.current)
            _position = (int)(_position + s);
        else
        {
            _position = limit + (int)s;
        }

        assert _position >= 0 && _position <= limit;
        // When assertions are off, out-of-range results are clamped into 0..limit, so _position
        // never passes the end of the readable range.
        if (_position < 0)
            _position = 0;
        if (_position > limit)
            _position = limit;

        return _position;
    }

    @Override
    public byte readByte() throws EOFStreamException {
        if (_position == limit)
            throw new EOFStreamException();

        byte res = buffer[_position];
        _position++;
        return res;
    }

    @Override
    public short readUnsignedByte() throws EOFStreamException {
        if (_position == limit)
            throw new EOFStreamException();

        // Masking with 0xFF gives 0..255, so the byte -1 reads as 255.
        short res = (short)(buffer[_position] & 0xFF);
        _position++;
        return res;
    }

    @Override
    public int readUnsignedShort() throws EOFStreamException {
        if (_position + 2 > limit)
            throw new EOFStreamException();

        // Low byte first: bytes 0x34, 0x12 give 0x1234 (4660).
        int res = ((int) buffer[_position] & 0xFF) +
                         (((int) buffer[_position + 1] & 0xFF) << 8);
        _position += 2;
        return res;
    }

    /** Tells if this stream's read position has reached the end of the stream's
     * buffer. */
    @Override
    public boolean isAtEnd() {
        return _position == limit;
    }

    /* Tells how many more bytes may be read from this stream. */
    @Override
    public long remaining() {
        return limit - _position;
    }

    @Override
    public int getInt() throws EOFStreamException {
        if (_position + 4 > limit)
            throw new EOFStreamException();

        // Least significant byte first; bytes 01 00 00 80 give 0x80000001, which is a negative
        // int.
        int res = ((int) buffer[_position] & 0xFF) +
                         (((int) buffer[_position + 1] & 0xFF) << 8) +
                         (((int) buffer[_position + 2] & 0xFF) << 16) +
                         (((int) buffer[_position + 3] & 0xFF) << 24);

        _position += 4;
        return res;
    }

    @Override
    public short getShort() throws EOFStreamException {
        if (_position + 2 > limit)
            throw new EOFStreamException();

        // Same bytes as readUnsignedShort but cast to short, so FF FF gives -1 instead of 65535.
        short res = (short) (((int) buffer[_position] & 0xFF) +
                         (((int) buffer[_position + 1] & 0xFF) << 8));

        _position += 2;
        return res;
    }

    /** Sets the buffer of this stream. */
    public void setBuffer(byte[] buf, int start, int length)
    {
        // Replaces the range and moves _position to start, so one instance can be reused for
        // another buffer.
        assert buf.length >= (start + length);
        _start = start;
        buffer = buf;
        limit = start + length;
        _position = start;
    }

    /** Returns the current position of this data stream. */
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

    public int read(byte[] buffer, int offset, int len)
    {
        assert offset + len <= buffer.length;
        assert offset >= 0 && len >= 0;
        // Copies only what is left before limit: with 3 bytes left and len 10 it copies 3 and
        // returns 3, and at the end it returns 0.
        int minLen = (int)Math.min(len, remaining());
        System.arraycopy(this.buffer, _position, buffer, offset, minLen);
        _position += minLen;
        return minLen;
    }
}
