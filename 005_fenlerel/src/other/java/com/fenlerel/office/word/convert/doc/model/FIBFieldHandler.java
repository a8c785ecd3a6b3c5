/*
 * Keeps a table of int pairs, a start and an end value per index, sized either by a Word version
 * or by a count read from the stream, and writes it back as a short count followed by the pairs.
 * Index i lives at 2*i and 2*i+1 of one flat array.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.office.word.convert.doc.types.FIBAbstractType;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class FIBFieldHandler implements Serializable
{
    private static final long serialVersionUID = -3306474548861570628L;
    
    private int [ ] _fields;

    /**
     * Pair counts per version are 93, 108, 136, 164 and 183, and all values start at zero.
     */
    public FIBFieldHandler(FIBAbstractType.WordVersion aVer)
    {
        switch (aVer) {
            case word97:
                _fields = new int [93*2];
                break;
            case word2000:
                _fields = new int [108*2];
                break;
            case word2003:
                _fields = new int [164*2];
                break;
            case word2007:
                _fields = new int [183*2];
                break;
            case word2002:
                _fields = new int [136*2];
                break;
        }
    }

    /**
     * Reads a short pair count, then each pair's start int followed by its end int.
     */
    public FIBFieldHandler(DocumentStream dataStream)
    {
        short cslw = dataStream.getShort();
        _fields =  new int [2*cslw];

        for (int i = 0; i < cslw; ++i)
        {
            int fc = dataStream.getInt();
            int lcb = dataStream.getInt();
            _fields [2*i] = fc;
            _fields [2*i+1] = lcb;
        }
    }

    public int getFieldStart(int index)
    {
        return _fields[2*index];
    }

    public int getFieldEnd(int index)
    {
        return _fields[2*index+1];
    }

    public void setFieldStart(int index, int fc)
    {
        _fields[2*index] = fc;
    }

    public void setFieldEnd(int index, int fc)
    {
        _fields[2*index+1] = fc;

    }

    /**
     * Two bytes for the count plus four per int; for 93 pairs that is 2 + 186*4 = 746, the same
     * number of bytes write emits.
     */
    public int getStructSize()
    {
        return 2 + _fields.length*4;
    }

    /**
     * Writes FIBFieldHandler to output stream
     * @param stream  stream where record is to be written
     */
    void write(OLEOutputStream2 stream)
    {
        // The pair count is half the array length and is cast to short on output.
        int cslw = _fields.length / 2;
        stream.writeShort((short)cslw);

        for (int i = 0; i < cslw; ++i)
        {
            stream.writeInt(_fields[2*i]);
            stream.writeInt(_fields[2*i + 1]);
        }
    }

    /**
     * Sets pair 87, which every version-sized table holds, since the smallest has 93 pairs.
     */
    public void fillDefaults()
      {
        _fields[87*2] = -503197440;
        _fields[87*2+1] = 30083014;
      }
}
