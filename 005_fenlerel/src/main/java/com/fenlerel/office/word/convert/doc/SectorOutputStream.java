package com.fenlerel.office.word.convert.doc;

import java.io.IOException;

import com.fenlerel.office.crypto.DocumentCipher;
import com.fenlerel.office.crypto.SectorProcessor;
import com.fenlerel.olewriter.OLEOutputStream2;
import com.fenlerel.olewriter.OLEStream;

//
// An OLEOutputStream2 that passes all written data through a sector
// processor, keeping the processor positioned on the current sector.
//
class SectorOutputStream extends OLEOutputStream2 {

    public SectorOutputStream(OLEStream output,
    	                      DocumentCipher sectors,
    	                      int startOffset)
    {
        super(output);

        // The start offset must lie within the first 512-byte sector.
        assert (startOffset < 512 && sectors != null);

        // Allocate a buffer for large writes
        _buffer = new byte[512];
        _offset = startOffset;
        _sectorWriter = sectors.createSectorProcessor();
        _sectorWriter.setSector(0);
    }

    private SectorProcessor _sectorWriter;
    private int     _offset;            // Offset of first sector
    private byte[]  _buffer;            // Buffer for large buffer writes

    /**
     * Seek and move the sector processor to the new position.
     */
    @Override
    public void seek(SeekType origin, int offset) throws IOException {
        super.seek(origin, offset);
        long newpos = position();
        // The high bits give the 512-byte sector and the low nine bits the offset inside it. For
        // example, position 1300 gives sector 2 with 276 bytes skipped.
        _sectorWriter.setSector((int)(newpos >> 9));
        _sectorWriter.skip((int)(newpos) & (512-1));
    }

 	/**
  	 * Write data block to file at current write pointer.
  	 */
 	@Override
 	protected void writeBytes(byte[] buffer, int offset, int length)
 	{
        // were we at beginning of file?
 		int curpos = (int)position();
 		// Bytes before _offset go through skip, not process, and are written unchanged. preFill is
 		// capped at length, so a short write can end inside this prefix.
 		if (curpos < _offset) {
 	        int preFill = _offset - curpos; // Apply any sector prefix
 	        if (preFill > length)
 	        	preFill = length;
 	        _sectorWriter.skip(preFill);
 	        super.writeBytes(buffer, offset, preFill);

 	        // Fixup our pointers to skip what we just wrote
 	        offset += preFill;
 	        curpos += preFill;
 	        length -= preFill;
 	    }

 	    while (length > 0)
 	    {
 	        int writeMax = 512;

 	        // Can we fill any part of the current sector?
 	        if ((curpos & 511) != 0)
 	            writeMax -= curpos & 511;

 	        // Space left in the current sector
 	        int sectorSpace = writeMax;

 	        if (length < writeMax)
 	            writeMax = length;

 	        // Pass the data through the sector processor
 	        System.arraycopy(buffer, offset, _buffer, 0, writeMax);
 	        _sectorWriter.process(_buffer, 0, writeMax);

 	        // Write the processed buffer
 	        super.writeBytes(_buffer, 0, writeMax);

 	        // Shift offsets by however much we wrote
 	        offset += writeMax;
 	        curpos += writeMax;
 	        length -= writeMax;

 	        // Advance to next sector if we filled the current one
 	        if (writeMax == sectorSpace) {
 	            assert((curpos & 511) == 0);
 	            int newSector = curpos>>9;
 	            _sectorWriter.setSector(newSector);
 	        }
 	    }
 	}
}
