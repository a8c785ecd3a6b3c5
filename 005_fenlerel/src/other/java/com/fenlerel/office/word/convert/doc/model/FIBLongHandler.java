/*
 * Holds a fixed block of 22 ints that is read from and written to the stream after a short count.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class FIBLongHandler implements Serializable
{
    private static final long serialVersionUID = -2863234902893094133L;
    
    int [ ] _longs;

    public FIBLongHandler()
    {
        _longs = new int [22];
    }

    /**
     * Exactly 22 ints are read whatever count the stream gives; only the assertion checks that
     * count.
     */
    public void read(DocumentStream dataStream)
    {
        short cLw = dataStream.getShort();
        assert cLw==22;

        for (int i = 0; i < 22; ++i)
        {
            _longs[i] = dataStream.getInt();
        }
    }

    public int getLong(int index)
    {
        return _longs [index];
    }

    public void setLong(int index, int lVal)
    {
        _longs [index] = lVal;
    }

    /**
     * With 22 ints this is 2 + 88 = 90 bytes.
     */
    int getStructSize()
    {
        // 2 for cslw field + 4*22 for data
        return 2 + 4*_longs.length;
    }

    void write(OLEOutputStream2 stream)
    {
        stream.writeShort((short)_longs.length);

        for (int i = 0; i < _longs.length; ++i) {
            stream.writeInt(_longs[i]);
        }
    }

    /**
     * Sets five fixed slots; every other slot keeps its current value.
     */
    public void fillDefaults()
    {
      _longs[1] = 80403;
      _longs[2] = 80403;
      _longs[11] = 1048575;
      _longs[14] = 1048575;
      _longs[17] = 1048575;
    }
}
