/*
 * Exposes the bytes of a source stream between a start and an end offset as a stream of their own.
 * The skip to the start happens lazily in init, on the first read, skip or mark, and runs only
 * once. The position field tracks the offset past the start, so available and the read caps keep
 * reads inside the window. Mark and reset defer to the source and save and restore that offset.
 */
package com.fenlerel.office.excel.chart.biff;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BoundedInputStream extends InputStream
{
    private InputStream source = null;
    private int _startPos = 0;
    private int _endPos = 0;
    private boolean initialized = false;
    
    /**
     * Offset past _startPos that available() measures from; it grows by each capped read length
     * and by each skip request.
     */
    private int position = 0;
    private int markPosition = 0;
    
    public BoundedInputStream(InputStream in, int startPos, int endPos)
    {
        source = in;
        _startPos = startPos;
        _endPos = endPos;
        position = 0;
    }
    
    public void init() throws IOException
    {
        if(!initialized)
        {
            int skipped = _startPos;
            while (skipped > 0)
            {
                // skip may return 0 before the end; a read of one byte tells whether the source ended
                long n = source.skip(skipped);
                if (n <= 0 && source.read() < 0)
                {
                    throw new EOFException("source ends before the start offset");
                }
                // When skip returned 0, the probe read still consumed one byte, so the count drops
                // by one: with 3 left, one such round leaves 2.
                skipped -= n > 0 ? n : 1;
            }
            initialized = true;
        }
    }
    
    @Override
    public int available()
    {
        // Example: start 100, end 300 and position 50 give 300 - 150 = 150 bytes left.
        return (_endPos - (_startPos + position));        
    }
    
    @Override
    public void close()
    {
        try
        {
            source.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public void mark(int readLimit)
    {
        try
        {
            // Skipping to the start first makes the source's mark fall inside the window, where
            // position is measured from.
            init();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        markPosition = position;

        source.mark(readLimit);
    }
    
    @Override
    public boolean markSupported()
    {
        return source.markSupported();
    }
    
    @Override
    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }
    
    @Override
    public int read() throws IOException
    {
        init();
        // the range ends at its end position, before the bytes that follow it in the source
        if (available() <= 0)
        {
            return -1;
        }
        position ++;
        return source.read();
    }
    
    @Override
    public int read(byte[] buffer, int off, int len) throws IOException
    {
        init();
        if (len > 0 && available() <= 0)
        {
            return -1;
        }
        // Caps the request at the window: asking for 64 with 10 left reads at most 10.
        if (len > available())
        {
            len = available();
        }
        position += len;
        return source.read(buffer, off, len);
    }
    
    @Override
    public void reset() throws IOException
    {
        source.reset();
        position = markPosition;
    }
    
    @Override
    public long skip(long n) throws IOException
    {
        init();
        position += n;
        return source.skip(n);
    }
}
