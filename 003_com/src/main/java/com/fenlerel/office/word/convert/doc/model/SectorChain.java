package com.fenlerel.office.word.convert.doc.model;

import org.apache.poi.util.LittleEndian;

public class SectorChain extends ElementBuffer {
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
            LittleEndian.r(sector, i*4, values[i]);
        }
        for (int i = 0; i < _length - 1; i++)
        {
            sector[_length*4 + i] = (byte)0xfd;
        }        
        sector[511] = (byte)(_length - 1);
        sector[510] = 1;
        sector[509] = 1;
        sector[508] = 0;
        sector[507] = 4;
        sector[506] = 4;
    }

    public void addValue(int value)
    {
        assert _length < 20;
        values[_length] = value;
        _length++;
    }
}
