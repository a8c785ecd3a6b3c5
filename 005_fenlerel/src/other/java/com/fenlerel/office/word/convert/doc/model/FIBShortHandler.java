/*
 * Holds a fixed block of 14 shorts that is read from and written to the stream after a short
 * count.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class FIBShortHandler implements Serializable
{
    private static final long serialVersionUID = -7154564168574361508L;
    
    short [ ] _shorts;

    public FIBShortHandler()
    {
        _shorts = new short [14];
    }

    /**
     * Exactly 14 shorts are read whatever count the stream gives; only the assertion checks that
     * count.
     */
    public void read(DocumentStream dataStream)
    {
        short cswNew = dataStream.getShort();
        assert cswNew==14;

        for (int i = 0; i < 14; ++i)
        {
            _shorts[i] = dataStream.getShort();
        }
    }

    /**
     * With 14 shorts this is 2 + 28 = 30 bytes.
     */
    int getStructSize()
    {
        return 2 + 2*_shorts.length;
    }

    /**
     * Writes FIBShortHandler to the output stream
     * @param stream  the stream where record is to write
     */
    void write(OLEOutputStream2 stream)
    {
        stream.writeShort((short)_shorts.length);

        for (int i = 0; i < _shorts.length; ++i) {
            stream.writeShort(_shorts[i]);
        }
    }

    /**
     * Sets slots 0 to 3 and slot 13; slots 4 to 12 keep their values.
     */
    public void fillDefaults()
      {
        _shorts[0] = (short)27234;
        _shorts[1] = (short)27234;
        _shorts[2] = (short)20593;
        _shorts[3] = (short)20593;
        _shorts[13] = (short)1033;
      }
}
