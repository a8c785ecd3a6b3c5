/*
 * Splits written bytes into records. Bytes gather in an 8224-byte buffer, and each flushRecord
 * writes a 4-byte header (record id at offset 0, payload size at offset 2) followed by the payload
 * to the wrapped stream. A record goes out whenever the buffer fills and on every flush() or
 * close(); if nothing is buffered, that record is a bare header. bytesWritten totals header and
 * payload bytes between resets.
 */
package com.fenlerel.office.excel.drawing;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class RecordWriter extends OutputStream
{
    private OutputStream out;
    
    private short firstRecordId;
    private short secondRecordId;
    
    private byte[] buffer;
    private int bufferPos;
    
    /**
     * Number of records already flushed; it selects the id of the next header.
     */
    private int _recordIndex;
    
    private byte[] header;
    
    /**
     * Header plus payload bytes passed to the wrapped stream since construction or the last
     * resetBytesWritten.
     */
    private int bytesWritten;
    
    public RecordWriter(OutputStream ps, short begin, short continueId)
    {
        out = null;
        
        firstRecordId = 0;
        secondRecordId = 0;
            
        buffer = new byte[8224];
        bufferPos = 0;
        
        _recordIndex = 0;
        
        header = new byte[4];
        
        bytesWritten = 0;
        
        this.out = ps;

        this.firstRecordId = begin;
        this.secondRecordId = continueId;        
    }
    
    public void resetBytesWritten()
    {
        bytesWritten = 0;
    }
    
    public int getBytesWritten()
    {
        return bytesWritten;
    }
    
    @Override
    public void write(int b)
    {          
        // Flushes one byte early: at bufferPos 8223 the test 8224 >= 8224 holds, so records built
        // only from single-byte writes carry at most 8223 bytes.
        if (bufferPos + 1 >= 8224) 
            flushRecord();
          
        buffer[bufferPos] = (byte)b;
        bufferPos += 1;  
    }

    @Override
    public void close() throws IOException
    {
        flushRecord();
        out.close();
    }
    
    @Override
    public void flush() throws IOException
    {
        flushRecord();
        out.flush();
    }

    @Override
    public void write(byte[] cbuf, int off, int len)
    {
        do
        {          
            int leftover = len;
          
            // Copies only what fits. For example, with bufferPos 8000 and len 500 it copies 224,
            // flushes the full buffer, then the next pass copies the remaining 276.
            if (bufferPos + len >= 8224) {
                leftover = 8224 - bufferPos;
            }
          
            System.arraycopy(cbuf, off, buffer, bufferPos, leftover);
          
            bufferPos += leftover;
            len -= leftover;
            off += leftover;
        
            if (bufferPos == 8224) 
                flushRecord();
        
        }
        while (len > 0);        
    }
    
    @Override
    public void write(byte[] a)
    {
        write(a, 0, a.length);
    }

    // Writes the buffered bytes as one record: the first id, then the second id, then 0x3C for every later record.
    public void flushRecord()
    {
        try
        {
            short record;
            // The payload is at most 8224 bytes, so the size fits in a short.
            short recordSize = (short)bufferPos;

            if (_recordIndex <= 0)
            {
                record = firstRecordId;
                _recordIndex = 1;
            }
            else if (_recordIndex == 1)
            {
                record = secondRecordId;
                _recordIndex = 2;
            }
            else
            {
                record = (short)0x003C;
                ++_recordIndex;
            }
        
            LittleEndian.a(header, 0, record);
            LittleEndian.a(header, 2, recordSize);
            
            out.write(header);
            bytesWritten += 4;

            out.write(buffer, 0, bufferPos);
            bytesWritten += bufferPos;

            bufferPos = 0;
        }
        catch (Throwable exc)
        {
            // An IOException from the wrapped stream escapes unchecked, which lets the write
            // overrides omit throws clauses.
            throw sneakyThrow(exc);
        }
    }    

    // Rethrows the given throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exc) throws T
    {
        // Returning RuntimeException lets callers write throw sneakyThrow(e), which the compiler
        // treats as ending the path; this line itself always throws.
        throw (T)exc;
    }
}
