/*
 * Reads document characters piece by piece through a piece table, while a text cursor and a span
 * cursor follow the same character positions. seekToCp sets charPosition, pieceIndex, filePosition
 * and the text buffer, and moves both cursors to the same cp. getChar then reads from that state;
 * when the buffer runs out it loads the next sector or the next piece. The other methods either
 * forward to the cursors or compare filePosition with their charPos.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.convert.doc.model.CharacterPropsBuffer;
import com.fenlerel.office.word.convert.doc.model.ModelElement;
import com.fenlerel.office.word.convert.doc.model.ModelNode;
import com.fenlerel.office.word.convert.doc.model.PieceTable;
import com.fenlerel.office.word.convert.doc.model.PropertyHeader;
import com.fenlerel.office.word.convert.doc.model.TextBuffer;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;

public class CharacterStreamReader
{
    protected PoiDocumentStream stream;
    /**
     * charPosition is the character position of the next getChar. filePosition is set by seekToCp
     * or loadCurrentPiece, and after each getChar it takes the value of textBuffer.next().
     */
    int charPosition;
    PieceCursor textReader;
    SpanCursor styleReader;
    protected int filePosition;
    protected TextBuffer textBuffer;
    int pieceIndex;
    protected PieceTable pieceTable;

    public CharacterStreamReader(PoiDocumentStream stmIn,
                                 ConverterContext context,
                                 PieceTable pd,
                                 ModelElement oleStyleConverter,
                                 ModelElement pageBuilder,
                                 PoiDocumentStream dataStream)
    {
        stream = stmIn;
        textBuffer = new TextBuffer();
        textReader = new PieceCursor(stmIn, pd, pageBuilder, context, dataStream);
        styleReader = new SpanCursor(stmIn, pd, oleStyleConverter, context);

        pieceTable = pd;
    }

    public CharacterPropsBuffer convertStyle(SpanStyle target)
    {
        return styleReader.readSpan(target);
    }

    public void processElement(TableStateTracker target) throws EOFStreamException
    {
        textReader.writeElement(target);
    }

    protected void advancePiece()
    {
        pieceIndex++;
        loadCurrentPiece();
    }

    protected void loadCurrentPiece()
    {
        // When pieceIndex has just passed the last piece, this returns without loading and leaves
        // textBuffer unchanged; any larger index throws.
        if (pieceIndex == pieceTable.pieces.length)
            return;

        if (pieceIndex > pieceTable.pieces.length)
            throw new BadWordFormatException();
        PropertyHeader header = pieceTable.pieces[pieceIndex];

        // filePosition is taken from header.getLength(), and its 512-byte sector is loaded only if
        // textBuffer holds a different one. The range length is the piece's character count from
        // characterPositions, which needs an entry at pieceIndex + 1.
        this.filePosition = header.getLength();
        int sector = filePosition / 512;
        if (textBuffer.sector != sector)
            textBuffer.loadSector(stream, sector, header.isCompressed());
        textBuffer.setRange(filePosition,
                               pieceTable.characterPositions[pieceIndex + 1] -
                               pieceTable.characterPositions[pieceIndex]);
    }

    public ModelNode readNextNode() throws EOFStreamException
    {
        return textReader.readElement();
    }

    public void advanceText() throws NoMorePiecesException
    {
        textReader.advanceRun();
    }

    public boolean isOffsetDiverged()
    {
        return filePosition != textReader.charPos;
    }

    public boolean hasMoreStyleRuns()
    {
        // The style cursor advances only once filePosition has reached its charPos; until then the
        // current run still applies and true is returned.
        if (filePosition == styleReader.charPos)
            return styleReader.advanceRun();
        else
            return true;
    }

    public boolean isStyleOffsetDiverged()
    {
        return filePosition != styleReader.charPos;
    }

    public char getChar()
    {
        if (textBuffer.atEnd())
        {
            // If the piece still has characters, the next sector is loaded and limited to the
            // characters left in the piece; otherwise the next piece is loaded.
            if (charPosition < pieceTable.characterPositions[pieceIndex + 1])
            {
                textBuffer.loadNextSector(stream, textBuffer.sector + 1);
                int availLen = pieceTable.characterPositions[pieceIndex + 1] - charPosition;
                textBuffer.setRemaining(availLen);
            }
            else
                advancePiece();
        }
        // If neither refill produced data, the text is treated as malformed.
        if (textBuffer.atEnd())
            throw new BadWordFormatException();

        // An index outside the buffer also means malformed input, so it is reported as
        // BadWordFormatException.
        try
        {
            char c = textBuffer.getChar();
            filePosition = textBuffer.next();
            charPosition++;
            return c;
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new BadWordFormatException();
        }
    }

    public void seekToCp(int cp)
    {
        this.charPosition = cp;
        pieceIndex = pieceTable.findPiece(cp);
        if (pieceIndex >= pieceTable.pieces.length)
            throw new BadWordFormatException();
        PropertyHeader currentPiece = pieceTable.pieces[pieceIndex];
        // Example: a piece starting at cp 100 with getLength() 1024 and cp 110 gives 1024 + 1 * 10
        // = 1034 when not compressed, which is in sector 2. When compressed the factor is 2,
        // giving 1044.
        this.filePosition =
                      currentPiece.getLength() +
                      (currentPiece.isCompressed() ? 2 : 1) *
                      (cp - pieceTable.characterPositions[pieceIndex]);
        int sector = filePosition / 512;
        if (textBuffer.sector != sector)
            textBuffer.loadSector(stream, sector, currentPiece.isCompressed());
        textBuffer.setRange(filePosition,
                               pieceTable.characterPositions[pieceIndex + 1] -
                               pieceTable.characterPositions[pieceIndex]);
        // Both cursors are moved to the same cp so that text, style and element reads stay aligned
        // with the characters.
        styleReader.seekTo(cp);
        textReader.seekTo(cp);
    }
}
