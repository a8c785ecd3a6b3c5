/*
 * Reads 512-byte paragraph-property pages and finds the property record that covers a character
 * position. loadSector fills the inherited buffer and parses its layout: a count in the last byte,
 * count+1 boundary positions as 4-byte ints from byte 0, then one 13-byte entry per piece whose
 * first byte is the record offset in 2-byte units. setPosition moves pieceIndex to the piece
 * holding a position. readPiece and writePiece then decode that piece's record, either into a
 * ParagraphState or as table properties applied to a TableStateTracker.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import com.fenlerel.office.word.convert.doc.BadWordFormatException;
import com.fenlerel.office.word.convert.doc.ByteArrayDataStream;
import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.TableStateTracker;
import com.fenlerel.util.ArrayUtils;

import org.apache.poi.util.LittleEndian;

public class PieceTable extends SectorBuffer
{
    int _count;
    
    /**
     * Sized for the most pieces loadSector accepts (29) plus the closing boundary.
     */
    int[] boundaries = new int[30];

    /**
     * Record offsets in 2-byte units, one per piece; zero means the piece has no record.
     */
    short[] offsets = new short[29];
    
    /**
     * Current piece, kept so that repeated setPosition calls within the same range skip the
     * search.
     */
    int pieceIndex;
    
    /**
     * Reused for every record; each decode points it at a slice of data with setBuffer.
     */
    ByteArrayDataStream tempBuffer = new ByteArrayDataStream();

    ParagraphPropertiesLoader reader;
    
    PoiDocumentStream stream;
    
    public PieceTable(ConverterContext ctx, PoiDocumentStream word6file)
    {
        reader = new ParagraphPropertiesLoader(ctx);
        stream = word6file;
    }
    
    @Override
    public void loadSector(PoiDocumentStream word6file, int sectorIndex)
    {
        super.loadSector(word6file, sectorIndex);
        
        // The piece count sits in the page's last byte; zero means an empty page, and values above
        // 29 would not fit the arrays, so both are rejected.
        _count = LittleEndian.getUByte(data, 511);
        
        if (_count <= 0 || _count > 29)
        {
            throw new BadWordFormatException();
        }

        for (int i = 0; i < _count + 1; ++i)
        {
            boundaries[i] = LittleEndian.getInt(data, i * 4);
        }
        // Entries start right after the count+1 boundaries; with 3 pieces they begin at byte 16
        // and sit at 16, 29 and 42.
        int offsOffset = (_count + 1) * 4;

        for (int i = 0; i < _count; ++i)
        {
            offsets[i] = LittleEndian.getUByte(data, i * 13 + offsOffset);
        }

        // Reset, so the first setPosition after a load compares against the first piece's range.
        pieceIndex = 1;
    }
    
    /**
     * Reads the piece at the position pointed to by the cursor.
     */
    public ParagraphState readPiece() throws EOFStreamException
    {
        assert(pieceIndex - 1 <= _count);
        // Stored offsets count 2-byte units, so they are doubled to a byte position in data; a
        // stored 200 reads at byte 400.
        return readPieceAt((short) (offsets[pieceIndex - 2] * 2));
    }

    /**
     * Applies table properties at the position pointed to by the cursor.
     */
    public void writePiece(TableStateTracker ctx) throws EOFStreamException
    {
        assert(pieceIndex - 1 <= _count);
        writePieceAt((short) (offsets[pieceIndex - 2] * 2), ctx);
    }

    public void setPosition(int pos)
    {
        // Fast path: a position inside [boundaries[pieceIndex-1], boundaries[pieceIndex]) keeps
        // the current piece; otherwise a search over the loaded boundaries picks a new one.
        if (pieceIndex >= boundaries.length 
                || pos >= boundaries[pieceIndex] 
                || pos < boundaries[pieceIndex - 1])
        {
            pieceIndex = ArrayUtils.binarySearch(boundaries, pos, 0, _count);
            
            // When pos lands exactly on a boundary, the index steps past it so pos belongs to the
            // piece that starts there.
            while (pieceIndex < boundaries.length && boundaries[pieceIndex] == pos)
                ++pieceIndex;
        }
    }

    private ParagraphState readPieceAt(short standardOffset) throws EOFStreamException
    {
        ParagraphState piece = null;
        
        // Offset zero means the piece has no property record, and null is returned.
        if (standardOffset != 0)
        {
            // A nonzero first byte n means 2n-1 record bytes follow it; a zero first byte means
            // the next byte holds n and 2n bytes follow those two. For example, a first byte of 3
            // gives 5 bytes starting at standardOffset+1.
            short byteCount = (short)(data[standardOffset] & 0xFF);
            if (byteCount == 0)
            {
                byteCount = (short) (data[standardOffset+1] & 0xFF);
                // A length that would run past the page yields null instead of reading out of
                // range.
                if (data.length < standardOffset + 2 + byteCount * 2)
                {
                    return null;
                }
                
                tempBuffer.setBuffer(data, standardOffset + 2, byteCount * 2);
            }
            else
            {
                if (data.length < standardOffset + 1 + byteCount * 2 - 1)
                {
                    return null;
                }

                tempBuffer.setBuffer(data, standardOffset + 1, byteCount * 2 - 1);
            }
            
            piece = reader.loadParagraph(tempBuffer, stream);
        }
        
        return piece;
    }

    private void writePieceAt(short standardOffset, TableStateTracker ctx) throws EOFStreamException
    {
        if (standardOffset != 0)
        {
            // Same length encoding as readPieceAt.
            short byteCount = (short)(data[standardOffset] & 0xFF);
            if (byteCount == 0)
            {
                byteCount = (short) (data[standardOffset+1] & 0xFF);
                tempBuffer.setBuffer(data, standardOffset + 2, byteCount * 2);
            }
            else
            {
                tempBuffer.setBuffer(data, standardOffset + 1, byteCount * 2 - 1);
            }

            reader.applyTableSprms(tempBuffer, stream, ctx);
        }
    }

    public int getPieceEnd()
    {
        assert(pieceIndex <= _count);
        // End position of the current piece, which is also where the next piece starts.
        return boundaries[pieceIndex];
    }

    public int getLastCp()
    {
        // The last boundary closes the final piece on this page.
        return boundaries[_count];
    }

    public int getFirstCp()
    {
        return boundaries[0];
    }
}
