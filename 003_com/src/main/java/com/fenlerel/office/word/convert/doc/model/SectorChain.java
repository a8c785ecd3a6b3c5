/*
 * Builds one sector in the inherited data buffer: addValue appends up to 20 ints, then buildSector
 * places them at a 4-byte stride, follows them with 0xfd bytes and fills the last six bytes.
 */
package com.fenlerel.office.word.convert.doc.model;

import org.apache.poi.util.LittleEndian;

public class SectorChain extends SectorBuffer {
    int []values;
    int _length;
    {
        values = new int[20];
    }
    
    public void buildSector()
    {
        assert _length >= 2;
        
        for (int i = 0; i < _length; i++)
        {
            LittleEndian.r(data, i*4, values[i]);
        }
        for (int i = 0; i < _length - 1; i++)
        {
            // With 5 values, bytes 20 to 23 get 0xfd, one byte fewer than the number of values.
            data[_length*4 + i] = (byte)0xfd;
        }        
        data[511] = (byte)(_length - 1);
        data[510] = 1;
        data[509] = 1;
        data[508] = 0;
        data[507] = 4;
        data[506] = 4;
    }

    public void addValue(int value)
    {
        assert _length < 20;
        values[_length] = value;
        _length++;
    }
}
