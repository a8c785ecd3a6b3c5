/*
 * Walks formatting runs across a piece table, turning character indexes into stream offsets and
 * loading bins from binTable as offsets cross them. seek places the cursor at a character, and
 * next moves to the end of the next run, stepping to the next bin in the piece or to the next
 * piece. getRun and applyProperties act at the current position and expect atEnd to be false.
 * Flagged pieces take two bytes per character, others one, and running out of pieces raises
 * NoMorePiecesException.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import com.fenlerel.office.word.convert.doc.model.FormatRecord;
import com.fenlerel.office.word.convert.doc.model.FormattedRangeTable;
import com.fenlerel.office.word.convert.doc.model.ParagraphState;
import com.fenlerel.office.word.convert.doc.model.PieceTable;
import com.fenlerel.office.word.convert.doc.model.CharPositionMap;

public class PieceTableCursor
{
    protected PoiDocumentStream stream;
    protected PieceTable cursor;
    protected FormattedRangeTable pieceTable;
    protected CharPositionMap binTable;

    protected int pieceIndex;
    protected int dataIndex;

    protected int currentOffset;
    protected int pieceStart;
    protected int pieceEnd;

    protected boolean atEnd;

    public PieceTableCursor(PoiDocumentStream dataDoc, FormattedRangeTable syntax, CharPositionMap binTable, ConverterContext context, PoiDocumentStream mainDoc)
    {
        stream = dataDoc;
        pieceTable = syntax;
        this.binTable = binTable;
        cursor = new PieceTable(context, mainDoc);
    }

    public void seek(int charIndex)
    {
        // Example: for a flagged piece spanning characters 10 to 30 with value 1000, charIndex 15
        // gives offset 1000 + 2 * 5 = 1010 and pieceEnd 1000 + 2 * 20 = 1040.
        pieceIndex = pieceTable.findBlockIndex(charIndex);
        if (pieceIndex >= pieceTable.entries.length)
            throw new BadWordFormatException();
        FormatRecord record = pieceTable.entries[pieceIndex];
        int charMultiplier = record.isFlagged() ? 2 : 1;
        int length = pieceTable.cpBoundaries[pieceIndex + 1] - pieceTable.cpBoundaries[pieceIndex];
        currentOffset = record.getValue() +charMultiplier * (charIndex - pieceTable.cpBoundaries[pieceIndex]);
        pieceStart = record.getValue();
        pieceEnd = pieceStart + charMultiplier * length;
        loadBin(currentOffset); // this may set the atEnd flag
        if (!atEnd)
            cursor.setPosition(currentOffset);
    }

    // Advances to the next run, moving on to the next bin or piece when needed.
    public void next() throws NoMorePiecesException
    {
        // A cursor at the piece end, or with no bin for its offset, first moves to the next piece.
        if (currentOffset == pieceEnd || atEnd) // end of this piece
        {
            advancePiece();
        }
        // Each pass either loads the next bin, moves to the next piece, or finds a run end inside
        // the current piece and stops there.
        while (pieceIndex + 1 <= pieceTable.entries.length)
        {
            if (cursor.getLastCp() <= currentOffset)
            {
                if (dataIndex + 1 < binTable.values.size())
                {
                    // tripping to the next bin in this piece
                    ++dataIndex;
                    assert (dataIndex < binTable.values.size());
                    // read this bin's header
                    cursor.loadSector(stream, binTable.values.get(dataIndex));
                    assert (cursor.getFirstCp() == currentOffset);
                }
                else
                {
                    advancePiece();
                    continue;
                }
            }
            int newEndVal = cursor.getPieceEnd();
            // A run end past pieceEnd is not used; the next piece is loaded and the loop tries
            // again from that piece's start.
            if (newEndVal <= pieceEnd)    // the run ends within this piece
            {
                cursor.setPosition(newEndVal);
                currentOffset = newEndVal;
                break;
            }
            else    // the run goes past this piece
            {
                advancePiece();
            }
        }
    }

    /**
     * Moves to the next piece and repeats while that piece's start has no bin; when no piece is
     * left, NoMorePiecesException ends the walk.
     */
    private void advancePiece() throws NoMorePiecesException
    {
        do
        {
            if (pieceIndex + 1 >= pieceTable.entries.length)   // no more pieces, nothing more to do
                throw new NoMorePiecesException();
            ++pieceIndex;
            FormatRecord record = pieceTable.entries[pieceIndex];
            int charMultiplier = record.isFlagged() ? 2 : 1;
            int length = pieceTable.cpBoundaries[pieceIndex + 1] - pieceTable.cpBoundaries[pieceIndex];
            pieceStart = record.getValue();
            pieceEnd = pieceStart + charMultiplier * length;
            loadBin(pieceStart);
            currentOffset = pieceStart;
        }
        while (atEnd && pieceIndex + 1 <= pieceTable.entries.length);
    }

    private void loadBin(int offset)
    {
        // getIndex returns -1 for an offset outside every bin. The sector is reread only when it
        // differs from the one loaded, so moving inside one bin costs no read.
        dataIndex = binTable.getIndex(offset);
        if (dataIndex == -1)  // no more data, nothing more to do
            atEnd = true;
        else
        {
            atEnd = false;
            int newIndex = binTable.values.get(dataIndex);
            if (cursor.sectorIndex != newIndex)
            {
                cursor.loadSector(stream, newIndex);
                assert (dataIndex < binTable.positions.size() - 1);
            }
            cursor.setPosition(offset);
        }
    }

    // Reads the properties at the current position.
    public ParagraphState getRun() throws EOFStreamException
    {
        assert (!atEnd);
        return cursor.readPiece();
    }


    public void applyProperties(TableStateTracker props) throws EOFStreamException
    {
        assert (!atEnd);
        // Hands the tracker to the piece reader at the current position.
        cursor.writePiece(props);
    }
}
