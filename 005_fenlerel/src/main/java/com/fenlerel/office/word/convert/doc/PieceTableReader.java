/*
 * Reads document text one character at a time through a piece table, which maps character
 * positions to byte offsets in the stream. Each piece stores either one or two bytes per
 * character. seek finds the piece that holds a position, computes its byte offset and positions a
 * text buffer indexed in 512-byte units, then moves the span and paragraph cursors to the same
 * position. getChar walks forward from there, refilling the buffer inside a piece or moving on to
 * the next piece. The change and end checks compare the current byte offset with the offsets of
 * the two cursors.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.convert.doc.model.CharPositionMap;
import com.fenlerel.office.word.convert.doc.model.CharacterRun;
import com.fenlerel.office.word.convert.doc.model.FormatRecord;
import com.fenlerel.office.word.convert.doc.model.FormattedRangeTable;
import com.fenlerel.office.word.convert.doc.model.ParagraphState;
import com.fenlerel.office.word.convert.doc.model.TextCursor;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;

public class PieceTableReader
{
	protected PoiDocumentStream stream;
	protected FormattedRangeTable pieceTable;
	protected TextCursor pieceBuffer;
	/**
	 * Byte offset in the stream just past the last character read. It is compared with the
	 * cursors' offsets to detect span and paragraph boundaries.
	 */
	protected int fileOffset;
	/* Current file char position */
	int characterPosition;

	/**
	 * Index into pieceTable.entries of the piece being read. cpBoundaries[pieceIndex] and
	 * cpBoundaries[pieceIndex + 1] bound its character range, so cpBoundaries needs one more entry
	 * than entries.
	 */
	int pieceIndex;

	PieceTableCursor paragraphReader;
	StyleRunCursor spanReader;

	public PieceTableReader(PoiDocumentStream stream, ConverterContext converterContext, FormattedRangeTable pieceTable, CharPositionMap spanCharPositions, CharPositionMap paragraphCharPositions, PoiDocumentStream paragraphSource)
	{
		this.stream = stream;
		pieceBuffer = new TextCursor();

		// Both cursors share the main stream and the piece table; the paragraph cursor is also
		// given paragraphSource.
		paragraphReader = new PieceTableCursor(stream, pieceTable, paragraphCharPositions, converterContext, paragraphSource);
		spanReader = new StyleRunCursor(stream, pieceTable, spanCharPositions, converterContext);
		this.pieceTable = pieceTable;
	}

	/**
	 * Seek to character position in chars
	 */
	public void seek(int pos)
	{
		this.characterPosition = pos;

		pieceIndex = pieceTable.findBlockIndex(pos);

		// Invalid input
		if (pieceIndex < 0 || pieceIndex >= pieceTable.entries.length)
			throw new BadWordFormatException();

		// Set up the current piece & seek to the current position
		FormatRecord fr = pieceTable.entries[pieceIndex];
		// Example: a flagged piece that starts at character 100 with value 1024, sought to
		// character 110, gives 1024 + 2 * 10 = 1044.
		fileOffset = fr.getValue() + (fr.isFlagged() ? 2 : 1) * (pos - pieceTable.cpBoundaries[pieceIndex]);

		// Load new buffer if required
		int bufferPosition = (fileOffset / 512);
		// 1044 / 512 = 2, so sector 2 is needed. The buffer is reloaded only when it holds a
		// different sector.
		if (pieceBuffer.sectorIndex != bufferPosition)
			pieceBuffer.loadBuffer(stream, bufferPosition, fr.isFlagged());

		// The second argument is the length of the whole piece in characters.
		pieceBuffer.seek(fileOffset, pieceTable.cpBoundaries[pieceIndex + 1] - pieceTable.cpBoundaries[pieceIndex]);

		// The span and paragraph cursors must move to the same position, or the offset comparisons
		// below would refer to different places.
		spanReader.seek(pos);
		paragraphReader.seek(pos);
	}

	/** Read the current char and advance */
	public char getChar()
	{
		if (pieceBuffer.atEnd())
		{
			// Characters remain in this piece, so the next 512-byte sector of the same piece is
			// loaded and limited to the characters still left.
			if (characterPosition < pieceTable.cpBoundaries[pieceIndex + 1])
			{
				// New buffer needed(load the same piece)
				pieceBuffer.loadBuffer(stream, pieceBuffer.sectorIndex + 1);
				pieceBuffer.setCharCount(pieceTable.cpBoundaries[pieceIndex + 1] - characterPosition);
			}
			else
				// Go to next piece
				advancePiece();
		}

		// Invalid data
		if (pieceBuffer.atEnd())
			throw new BadWordFormatException();

		try
		{
			char c = pieceBuffer.getChar();
			// fileOffset follows each character read; isSpanEnd, isSpanChanged and
			// isParagraphChanged rely on it.
			fileOffset = pieceBuffer.next();
			characterPosition++;
			return c;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// Invalid data
			throw new BadWordFormatException();
		}
	}

	/** Move the pieceIndex to the next piece */
	protected void advancePiece()
	{
		pieceIndex++;
		loadPiece();
	}

	/** Load the piece pointed by pieceIndex */
	protected void loadPiece()
	{
		// At one past the last piece this returns without touching the buffer, so the atEnd check
		// that follows in getChar throws BadWordFormatException.
		if (pieceIndex == pieceTable.entries.length)
			return;
		if (pieceIndex > pieceTable.entries.length)
			throw new BadWordFormatException();

		// Load new buffer if needed
		FormatRecord fr = pieceTable.entries[pieceIndex];
		// A piece is entered at its first character, so its stored value is already the byte
		// offset.
		fileOffset = fr.getValue();
		int bufferPosition = (fileOffset / 512);
		if (pieceBuffer.sectorIndex != bufferPosition)
			pieceBuffer.loadBuffer(stream, bufferPosition, fr.isFlagged());
		pieceBuffer.seek(fileOffset, pieceTable.cpBoundaries[pieceIndex + 1] - pieceTable.cpBoundaries[pieceIndex]);
	}

	public CharacterRun convertSpan(SpanStyle defaultStyle)
	{
		return spanReader.getRun(defaultStyle);
	}

	public ParagraphState getParagraph() throws EOFStreamException
	{
		return paragraphReader.getRun();
	}

	public void applyParagraphProperties(TableStateTracker context) throws EOFStreamException
	{
		paragraphReader.applyProperties(context);
	}

	public void endParagraph() throws NoMorePiecesException
	{
		paragraphReader.next();
	}

	public boolean isParagraphChanged()
	{
		return fileOffset != paragraphReader.currentOffset;
	}

	public boolean isSpanEnd()
	{
		// Once the byte offset reaches the span cursor's offset, the result comes from advancing
		// that cursor; otherwise true is returned.
		if (fileOffset == spanReader.currentOffset)
			return spanReader.next();

		return true;
	}

	public boolean isSpanChanged()
	{
		return fileOffset != spanReader.currentOffset;
	}

}
