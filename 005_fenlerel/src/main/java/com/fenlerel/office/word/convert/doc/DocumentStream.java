package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import com.fenlerel.office.crypto.DocumentCipher;
import com.fenlerel.office.crypto.SectorProcessor;
import com.fenlerel.office.exceptions.FileCorruptedException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

import org.apache.poi.poifs.filesystem.DocumentInputStream;

//
// Buffered reader over an OLE2 document stream, reading it block by block
// and optionally passing each block through a sector processor.
//
public class DocumentStream implements IOLEDataStream
{
	private  SectorProcessor sectorWriter = null;
    private  int startOffset;

	DocumentInputStream documentEntry;

    /**
     * Construct a reader over the given document stream.
     */
    public DocumentStream(DocumentInputStream streamEntry)
    {
		documentEntry = streamEntry;

        // The limit starts at the value bTQ() gives, and refreshLimit restores it.
        endPosition = documentEntry.bTQ();
    }

    void setDecryptor(DocumentCipher sectors, int offset) {
        if (sectors == null) {
            sectorWriter = null;
        } else {
            // The unprocessed prefix must lie inside the first block.
            assert (offset >= 0 && offset < 512);
            startOffset = offset;

            sectorWriter = sectors.createSectorProcessor();
        }
    }

    //
    // Extended reader interface
    //

    long   position = 0;
    /**
     * -1 matches no block, so the first read always loads one.
     */
    int    currentBlock = -1;
    byte[] _buffer = new byte[512];
    int    blockLength = 0;
    long   endPosition = -1;

    /**
     * Seek to offset from begin, end or current position
     */
	@Override
	public long seek(SeekType origin, long offset) {
        if (origin == SeekType.begin)
            position = offset;
        else if (origin == SeekType.current)
            position += offset;
        else
            position = documentEntry.bTQ() + offset;

        // Out-of-range positions are only asserted, not clamped. read then copies nothing because
        // its length is capped at endPosition - position.
        assert (position >= 0 && position <= endPosition);

        return position;
	}

    @Override
    public long position() {
        return position;
    }

    @Override
    public int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    public int readInto(byte[] buffer, int length) {
        return read(buffer, 0, length);
    }

    /**
     * Read binary data from the stream
     * @return number of bytes read
     */
    @SneakyThrows
    public int read(byte[] buffer, int offset, int length) {
        assert(offset + length <= buffer.length);
        assert(offset >= 0 && length >= 0);

        // A 512-byte block and the offset inside it. For example, position 1300 gives block 2,
        // offset 276.
        int block = (int)position / 512;
        int sblkpos = (int)position % 512;

        // The limit set by setLimit caps every read, so data past it is never returned.
        length = (int)Math.min(length , endPosition - position);

        int remainingLength = length;

        /** Until we can fill from current buffer (no reading data over stream end). */
        while(remainingLength > 0)
        {
            try {
                if (currentBlock != block) {
                    // Each new block is reached by rewinding and skipping from the start of the
                    // stream.
                    documentEntry.reset();
                    documentEntry.skip(block*512);

                    // The last block can hold fewer than 512 bytes.
                    blockLength = documentEntry.read(_buffer);
                    currentBlock = block;

                    // Pass the block through the sector processor if necessary
                    if (sectorWriter != null)
                        flushBlock();
                }

				// we await receiving remainingLength while in block 'block', but maybe we have less currently in buffer      
				if (blockLength > sblkpos)
                {                    
					//  if we have indeed enough for remainingLength
					//		-> fill from current buffer 
					if (blockLength - sblkpos >= remainingLength)
					{
						System.arraycopy(_buffer, sblkpos, buffer, offset, remainingLength);
						remainingLength = 0;					
					}
					//	if we have only a few bytes from here
					//		-> fill until end of current buffer
					else
					{
						int toCopy = (blockLength - sblkpos);    
						System.arraycopy(_buffer, sblkpos, buffer, offset, toCopy);

						offset += toCopy;
						remainingLength -=  toCopy;  

						++block;
						sblkpos = 0;
					}
                }
				else
				{
					// Nothing left in this block at sblkpos, so the read ends short and the count
					// shows how much was copied.
					break;
				}						
            } catch (IOException e) {
                // I/O errors pass through unchanged; anything else is wrapped as
                // FileCorruptedException.
                throw e;
            } catch (Exception e) {
                throw new FileCorruptedException(e);
            }
        }
        // The position moves only by the bytes actually copied.
        position += length - remainingLength;
        return length - remainingLength;
    }

    private void flushBlock() {
        // Process the loaded block, skipping the start offset in the first block
        sectorWriter.setSector(currentBlock);

        int offs = 0;
        // In block 0 the first startOffset bytes are skipped in the processor and left as they
        // are. For the WordDocument stream that is 0x44 bytes.
        if (currentBlock == 0) {
            offs = startOffset;
            sectorWriter.skip(startOffset);
        }

        int size = blockLength - offs;
        if (size > 0)
            sectorWriter.process(_buffer, offs, size);
    }

    /**
     * A shared buffer for the small fixed-size readers below.
     */
    private byte[] scratch = new byte[32];

    @Override
    public short getShort() throws EOFStreamException {
        if (readInto(scratch, 2) != 2)
            throw new EOFStreamException();
        return (short)((scratch[0] & 0x00FF) | ((scratch[1] & 0x00FF) << 8));
    }

    @Override
    public int getInt() throws EOFStreamException {
        if (readInto(scratch, 4) != 4)
            throw new EOFStreamException();
        return (scratch[0] & 0x000000FF) | ((scratch[1] & 0x000000FF) << 8)
                | ((scratch[2] & 0x000000FF) << 16) | ((scratch[3] & 0x000000FF) << 24);
    }

    @Override
    public byte readByte() throws EOFStreamException {
        if (readInto(scratch, 1) != 1)
            throw new EOFStreamException();
        return scratch[0];
    }

    @Override
    public short readShort() throws EOFStreamException {
        if (readInto(scratch, 1) != 1)
            throw new EOFStreamException();
        return (short)(scratch[0] & 0x00FF);
    }

    public byte[] readBytes(int count) throws EOFStreamException {
        // The count is checked against the bytes left before the limit, so nothing is allocated
        // for a request that cannot be met.
        if (count < 0 || count > readLong())
            throw new EOFStreamException();
        byte[] result = new byte[count];
        if (read(result) != count)
            throw new EOFStreamException();
        return result;
    }

    @SneakyThrows
    public String getString(int length, String encoding) { // returns string and advances by 2
        byte[] textBytes = readBytes(length);
        String result = new String(textBytes, 0, length, encoding);

        seek(SeekType.current, 2);
        return result;
    }

    public String readString(int length, String encoding) throws UnsupportedEncodingException, EOFStreamException {
        byte[] textBytes = readBytes(length);
        return new String(textBytes, 0, length, encoding);
    }

    @Override
    public int readInt() throws EOFStreamException {
        if (readInto(scratch, 2) != 2)
            throw new EOFStreamException();
        return (scratch[0] & 0x00FF) | ((scratch[1] & 0x00FF) << 8);
    }

    public char getChar() throws EOFStreamException {
        // One little-endian 16-bit code unit.
        if (readInto(scratch, 2) != 2)  // by reading 2 bytes only, we expect 16 bit doc!
            throw new EOFStreamException();

        return (char)((scratch[0] & 0x00FF) | ((scratch[1] & 0x00FF) << 8));
    }

    public String readCharString(int length) throws EOFStreamException {
        char[] string = new char[length];
        for(int i = 0; i < length; ++i)
        {
            string[i] = getChar();
        }                
        return new String(string);
    }

	public void fillChars(char[] chars) throws EOFStreamException {
		for(int i = 0; i < chars.length; ++i)
			chars[i] = getChar();
	}

    @Override
    public boolean readBoolean() {
        // True at or past the current limit, not only at the physical end.
        return position >= endPosition;
    }

    /**
     * Set limit of stream. Stream is limited at limit passed as param
     * and must be refreshed using refreshLimit() to read entire table if necessary
     * @return previous limit
     */
    public long setLimit(long end)
    {
        long wasEndPosition = endPosition;
        endPosition = end;
		
        // The position is pulled back so it never lies past the new limit. The returned old limit
        // lets the caller restore it.
        if (position > end) position = end;
		
		return wasEndPosition;
    }

    /**
     * Unlimit document stream as it was at creation
     */
    public void refreshLimit(){
        endPosition = documentEntry.bTQ();
    }

	public void close()
	{
		documentEntry.close();	
	}

	@Override
	public long readLong()
	{
		// Bytes left before the current limit.
		return endPosition - position;
	}
}
