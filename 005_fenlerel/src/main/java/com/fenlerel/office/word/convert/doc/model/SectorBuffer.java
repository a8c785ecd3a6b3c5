/*
 * Keeps one 512-byte page of the document stream together with its page index and byte offset.
 * loadSector seeks to index × 512 and reads into the buffer while holding the stream's lock;
 * subclasses parse or build page contents in data.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;

import java.util.Arrays;

public class SectorBuffer
{
    public byte[] data = new byte[512];
    public int sectorIndex = -1;
    public int _startOffset = -1;
    
    /** Number of bytes actually read into data during last call to <code>loadSector</code>. */
    public int bytesRead = data.length;
    
    public SectorBuffer(int sectorIndex)
    {
        this.sectorIndex = sectorIndex;
        // Offset is index × 512; index 3 starts at byte 1536.
        _startOffset = sectorIndex * 512;
    }
    
    /**
     * Only available for subclasses.
     */
    protected SectorBuffer()
    {
        this.sectorIndex = 0;
        _startOffset = 0;
    }

    protected void loadSector(PoiDocumentStream stream, int sectorIndex)
    {
        _startOffset = sectorIndex * 512;
        // The lock stops another thread sharing the stream from moving it between the seek and the
        // read.
        synchronized (stream)
        {
            stream.seek(IOLEDataStream.SeekType.begin, _startOffset);
            bytesRead = stream.read(data);
        }
        this.sectorIndex = sectorIndex;
    }

    public void reset()
    {
        // Clears only the contents; the index and offset keep their values.
        Arrays.fill(data, 0, data.length, (byte) 0);
        bytesRead = data.length;
    }
    
    public int getStartOffset()
    {
        return _startOffset;
    }
}
