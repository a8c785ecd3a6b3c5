/*
 * Builds one 512-byte page in the layout PieceTable reads: the count in byte 511, boundary ints
 * from byte 0, and a 13-byte entry per record whose first byte is the record offset halved. The
 * records themselves are packed downward from the end at even offsets. Callers check canFit, add
 * records in position order, then call writeHeader before the page goes out; reset prepares the
 * buffer for the next page.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.util.DynamicByteArray;

import org.apache.poi.util.LittleEndian;

public class SectorRecordWriter extends SectorBuffer
{
    /**
     * Bytes taken so far by header and data together; canFit compares it against 512.
     */
    int usedBytes;
    /**
     * Lowest byte taken by record data; records grow down from 511.
     */
    int dataStart;
    int _count;
    
    int[] boundaries = new int[30];
    short[] offsets = new short[29];

    public SectorRecordWriter()
    {
        init();
    }

    public boolean canFit(int dataLength)
    {
        // One length byte plus the record, rounded up to even; a 6-byte record needs 8.
        int dataSize = dataLength + 1;
        if ((dataSize & 1) != 0)
        {
            dataSize++;
        }
        // An odd start position costs one extra byte of alignment
        if (((dataStart - dataSize) & 1) != 0)
        {
            // 13 bytes for the entry and 4 for the new boundary come on top of the record's own
            // bytes.
            return (dataSize + usedBytes + 13 + 4 + 1) < 512;
        }
        else
        {
            return (dataSize + usedBytes + 13 + 4) < 512;
        }
    }
    
    @Override
    public void reset()
    {
        super.reset();
        init();
    }
    
    protected void init()
    {
        dataStart = 511;
        _count = 0;
        // Five bytes are reserved up front, matching the count byte at 511 and the one boundary
        // beyond the per-record ones.
        usedBytes = 5;
    }

    public void add(int startOffs, int endOffs, DynamicByteArray record)
    {
        assert (canFit(record.getLength()));
        if (_count == 0)
        {
            // The first record also supplies the page's opening boundary.
            boundaries[_count] = startOffs;
        }
        boundaries[_count + 1] = endOffs;

        int dataSize = record.getLength() + 1;
        boolean isExtradataPresent = false;
        // An odd total means an even-length record, which gets a zero lead byte and a separate
        // length byte, the form PieceTable reads when the first byte is 0.
        if ((dataSize & 1) != 0)
        {
            isExtradataPresent = true;
            dataSize++;
        }

        dataStart -= dataSize;
        // Records must start on an even byte because the header stores offset/2; the first 5-byte
        // record moves dataStart from 511 to 505 and then to 504, costing one padding byte.
        if ((dataStart & 1) != 0)
        {
            dataStart--;
            usedBytes++;
        }
        offsets[_count] = (short) dataStart;
        int dataTempStart = dataStart;
        
        // A 6-byte record is stored as 0, 3 and its 6 bytes; a 5-byte record as 3 and its 5 bytes,
        // since PieceTable reads 2n-1 bytes after a nonzero n.
        if (isExtradataPresent)
        {
            data[dataTempStart] = 0;
            dataTempStart++;
            data[dataTempStart] = (byte) (record.getLength() / 2);
        }
        else
        {
            data[dataTempStart] = (byte) ((record.getLength() + 1) / 2);
        }
        
        byte [] bufferArray = record.getData();
        System.arraycopy(bufferArray, 0, data, dataTempStart + 1, record
                .getLength());

        _count++;
        // Adds the record's bytes plus 13 for its entry and 4 for its boundary.
        usedBytes += dataSize + 17;
    }

    /**
     * Returns the overall size (in bytes) of the buffer's data section.
     */
    public static int getCapacity()
    {
        return 489 - 1;
    }

    public void writeHeader()
    {
        assert (_count != 0);
        // Must follow the last add; until now the count and offsets exist only in the side arrays.
        data[511] = (byte) (_count & 0xFF);

        for (int i = 0; i < _count + 1; ++i)
        {
            LittleEndian.putInt(data, i * 4, boundaries[i]);
        }
        
        int offsOffset = (_count + 1) * 4;

        for (int i = 0; i < _count; ++i)
        {
            // Offsets are always even, so halving loses nothing; 504 is stored as 252.
            LittleEndian.putByte(data, i * 13 + offsOffset, 
                    (offsets[i] / 2) & 0xFF);
        }
    }

    public boolean isEmpty()
    {
        return _count == 0;
    }

    public int getCount()
    {
        return _count;
    }

    public int getBoundary(int index)
    {
        assert(index <= _count);
        return boundaries[index];
    }
}
