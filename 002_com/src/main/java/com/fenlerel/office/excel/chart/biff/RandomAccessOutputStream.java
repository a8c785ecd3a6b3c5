/*
 * Adapts a RandomAccessFile to OutputStream and SeekableOutput, so data can be written at any
 * offset and the write position moved back or to the end. Every IOException from the file is
 * passed on through rethrow, which lets these methods throw it without declaring it.
 */
package com.fenlerel.office.excel.chart.biff;

import com.fenlerel.olewriter.SeekableOutput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessOutputStream extends OutputStream
    implements SeekableOutput
{
    private RandomAccessFile file;
    
    public RandomAccessOutputStream(File file) 
        throws FileNotFoundException
    {
        this.file = new RandomAccessFile(file, "");
    }

    @Override
    public void seekToEnd()
    {
        try
        {
            // The file length is narrowed to int because seek takes an int offset.
            seek((int)file.length());
        }
        catch (IOException e)
        {
            // rethrow never returns; the throw here only tells the compiler that the method ends.
            throw rethrow(e);
        }
    }

    @Override
    public void seek(int offset)
    {
        try
        {
            file.seek(offset);
        }
        catch (IOException e)
        {
            throw rethrow(e);
        }
    }

    @Override
    public void close() 
    {
        try
        {
            file.close();
        }
        catch (IOException e)
        {
            throw rethrow(e);
        }
    }

    @Override
    public void write(byte buf[], int off, int len) 
    {
        try
        {
            file.write(buf, off, len);
        }
        catch (IOException e)
        {
            throw rethrow(e);
        } 
    }

    @Override
    public void write(byte buf[]) 
    {
        try
        {
            file.write(buf);
        }
        catch (IOException e)
        {
            throw rethrow(e);
        } 
    }
    @Override
    public void write(int b) 
    {
        try
        {
            file.write(b);
        }
        catch (IOException e)
        {
            throw rethrow(e);
        }
    }

    // Throws the given exception unchanged, also when it is a checked one.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as an unchecked type at each call and the cast is erased at runtime, so
        // the original checked exception leaves as it is.
        throw (T) thrown;
    }
}
