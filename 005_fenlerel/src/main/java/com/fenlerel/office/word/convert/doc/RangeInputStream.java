/*
 * Lets code that takes an InputStream read one byte range of a PoiDocumentStream; each read is
 * synchronized on the shared stream so that its seek and read happen together.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.EOFException;
import java.io.InputStream;

/**
 * Reads the byte window [start, start + seekSize) of a shared PoiDocumentStream. Every read seeks
 * first, so several windows can share one stream.
 */
public class RangeInputStream extends InputStream
{
    long start;
    long end;
    long position;
    PoiDocumentStream stream;

    public RangeInputStream(PoiDocumentStream stream, long start, int seekSize)
    {
        this.start = start;
        end = start + seekSize;
        position = start;
        this.stream = stream;
    }

    @Override
    public int read() throws EOFException, EOFStreamException
    {
        synchronized (stream)
        {
            // At the window end this returns -1, like the array read.
            if (position >= end)
                return -1;
            stream.seek(IOLEDataStream.SeekType.begin, position);
            byte b = stream.readByte();
            ++position;
            // Masking turns the signed byte into 0 to 255, so -1 can only mean end of window.
            return b & 0xFF;
        }
    }

    @Override
    public int available()
    {
        // Bytes left in the window.
        return (int)(end - position);
    }
    @Override
    public int read(byte[] buffer, int byteOffset, int numBytes)
    {
        synchronized (stream)
        {
            if (position >= end)
                return -1;
            // The request is capped at the bytes left; at position 90 with end 100, a request for
            // 64 reads at most 10.
            int maxlength = (int)Math.min(numBytes, end - position);
            stream.seek(IOLEDataStream.SeekType.begin, position);
            int result = stream.read(buffer, byteOffset, maxlength);
            position += result;
            return result;
        }
    }

    @Override
    public int read(byte[] buffer)
    {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public synchronized void reset()
    {
        // Goes back to the window start whether or not mark was called.
        position = start;
    }

    @Override
    public long skip(long n)
    {
        long old = position;
        position += n;
        if (position < 0)
            position = 0;
        if (position > end)
            position = end;
        return position - old;
    }
};
