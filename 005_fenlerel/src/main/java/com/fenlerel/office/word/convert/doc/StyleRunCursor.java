/*
 * Walks character runs across a piece table with the same piece-to-offset mapping as
 * PieceTableCursor, reading runs through a SpanPlc. next returns false when the bins run out
 * rather than throwing. A run that crosses the piece end is clipped: currentOffset stops at
 * pieceEnd while the SpanPlc goes to the run end. Running out of pieces in advancePiece raises
 * BadWordFormatException.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.convert.doc.model.CharacterRun;
import com.fenlerel.office.word.convert.doc.model.FormatRecord;
import com.fenlerel.office.word.convert.doc.model.FormattedRangeTable;
import com.fenlerel.office.word.convert.doc.model.SpanPlc;
import com.fenlerel.office.word.convert.doc.model.CharPositionMap;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;

public class StyleRunCursor
{
    protected PoiDocumentStream stream;
    protected SpanPlc cursor;
    protected FormattedRangeTable pieceTable;
    protected CharPositionMap binTable;

    protected int pieceIndex;
    protected int dataIndex;

    protected int currentOffset;
    protected int pieceStart;
    protected int pieceEnd;

    protected boolean atEnd;

    public StyleRunCursor(PoiDocumentStream dataDoc, FormattedRangeTable syntax, CharPositionMap binTable, ConverterContext context)
    {
        stream = dataDoc;
        pieceTable = syntax;
        this.binTable = binTable;
        cursor = new SpanPlc(context);
    }

    public void seek(int charIndex)
    {
        // Example: for an unflagged piece spanning characters 0 to 8 with value 512, charIndex 3
        // gives offset 515 and pieceEnd 520.
        pieceIndex = pieceTable.findBlockIndex(charIndex);
        if (pieceIndex >= pieceTable.entries.length)
            throw new BadWordFormatException();
        FormatRecord record = pieceTable.entries[pieceIndex];
        int charMultiplier = record.isFlagged() ? 2 : 1;
        int length = pieceTable.cpBoundaries[pieceIndex + 1] - pieceTable.cpBoundaries[pieceIndex];
        currentOffset = record.getValue() +charMultiplier * (charIndex - pieceTable.cpBoundaries[pieceIndex]);
        pieceStart = record.getValue();
        pieceEnd = pieceStart + charMultiplier * length;
        loadBin(currentOffset);
        // The position is set even when loadBin found no bin.
        cursor.setPosition(currentOffset);
    }

    // Advances to the next run; returns false when the bins are exhausted.
    public boolean next()
    {
        boolean result = true;

        if (currentOffset == pieceEnd) // end of this piece
        {
            advancePiece();
        }
        if (pieceIndex + 1 <= pieceTable.entries.length)
        {
            // Once the run end is reached, the next bin is loaded; past the last bin, next returns
            // false without moving.
            if (cursor.getEnd() <= currentOffset)
            {
                ++dataIndex;
                assert (dataIndex < binTable.values.size());
                if (dataIndex >= binTable.values.size())
                    return false;
                cursor.loadSector(stream, binTable.values.get(dataIndex));
                assert (cursor.getStart() == currentOffset);
            }
            // The next run boundary becomes the new offset if it lies within this piece.
            int newEndVal = cursor.getCurrentStart();
            if (newEndVal <= pieceEnd)    // the run ends within this piece
            {
                cursor.setPosition(newEndVal);
                currentOffset = newEndVal;
            }
            else    // the run goes past this piece, stop at the piece end
            {
                cursor.setPosition(newEndVal);
                // Stopping at pieceEnd makes the next call move to the next piece first.
                currentOffset = pieceEnd;
            }
        }

        return result;
    }

    private void advancePiece()
    {
        // Repeats while the new piece's start has no bin, and throws once no piece is left.
        do
        {
            if (pieceIndex + 1 >= pieceTable.entries.length)   // no more pieces, nothing more to do
                throw new BadWordFormatException();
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
        // Returns -1 when the offset is in no bin; the sector is reread only when it changes.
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

    // Reads the character run at the current position.
    public CharacterRun getRun(SpanStyle defaultStyle)
    {
        assert (!atEnd);
        return cursor.getSpan(defaultStyle);
    }
}
