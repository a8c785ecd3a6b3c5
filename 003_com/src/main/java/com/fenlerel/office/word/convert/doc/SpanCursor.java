/*
 * Steps through character property runs the same way PieceCursor steps through elements, using a
 * SpanReader. seekTo maps a character position to a byte offset in its piece and loads the
 * covering page. advanceRun moves to the next run end and clamps it to the piece end, and readSpan
 * reads the properties at the current position. Running past the last piece throws
 * BadWordFormatException.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.convert.doc.model.CharacterPropsBuffer;
import com.fenlerel.office.word.convert.doc.model.ModelElement;
import com.fenlerel.office.word.convert.doc.model.PieceTable;
import com.fenlerel.office.word.convert.doc.model.PropertyHeader;
import com.fenlerel.office.word.convert.doc.model.SpanReader;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;

public class SpanCursor
{	
	protected ModelElement cpMap;

	
	protected PoiDocumentStream source;
	protected PieceTable pieceTable;
	protected SpanReader spanReader;
	protected int pieceStart;
	protected int pieceEnd;
	protected boolean atEnd;
	protected int charPos;
			
	protected int mapIndex;
	protected int pieceIndex;
		
	public SpanCursor(PoiDocumentStream stream, PieceTable table, ModelElement map, ConverterContext ctx)
	{			
		source = stream;
		pieceTable = table;
		cpMap = map;
		spanReader = new SpanReader(ctx);
		
	}
	
	/**
	 * Advances to the next piece and sets its byte range. Unlike PieceCursor, it throws
	 * BadWordFormatException when no piece follows, and it keeps going while the piece start has
	 * no page.
	 */
	private void advancePiece()
	{
		do
		{
			if (pieceIndex + 1 >= pieceTable.pieces.length)
				throw new BadWordFormatException();
			
			pieceIndex++;
			
			PropertyHeader chpx = pieceTable.pieces[pieceIndex];
			
			int charSize = chpx.isUnicode() ? 2 : 1;
			
			int pieceLen = pieceTable.cps[pieceIndex + 1] - pieceTable.cps[pieceIndex];
			
			pieceStart = chpx.getFileOffset();
			pieceEnd = pieceStart + charSize * pieceLen;
			
			selectMapping(pieceStart);
			charPos = pieceStart;
			
		} while (atEnd && pieceIndex + 1 <= pieceTable.pieces.length);
	}
	
	
	/**
	 * Reloads the page only when its number changes, then positions the reader at the byte offset.
	 */
	private void selectMapping(int cp)
	{
		mapIndex = cpMap.getIndex(cp);
		
		if (mapIndex == -1)
		{
			atEnd = true;
		}
		else
		{	
			atEnd = false;
			int streamPos = cpMap.pageNumbers.get(mapIndex);
					
			if (spanReader.currentPage != streamPos)
			{
				spanReader.loadPage(source, streamPos);
				assert mapIndex < (cpMap.offsets.size()-1);
			}
			
			spanReader.setPosition(cp);
		}
	}
	
	
	
	public CharacterPropsBuffer readSpan(SpanStyle hintStyle)
	{					
		assert !atEnd;
		
		return spanReader.readSpan(hintStyle);
	}
	
	/**
	 * Moves one run forward. A call made when charPos equals pieceEnd first moves to the next
	 * piece. Unlike PieceCursor there is no loop: each call makes exactly one step.
	 */
	public boolean advanceRun()
	{	
		boolean result = true;
		
		if (charPos == pieceEnd)
		{
			advancePiece();
		}
		
		if (pieceIndex + 1 <= pieceTable.pieces.length)
		{
			if (spanReader.getPageEnd() <= charPos)
			{		
				mapIndex++;
				assert mapIndex < cpMap.pageNumbers.size();
				
				// The assert above acts only when assertions are enabled; this check returns false
				// instead of indexing past the page list.
				if (mapIndex >= cpMap.pageNumbers.size())
					return false;
				
				int streamPos = cpMap.pageNumbers.get(mapIndex);
				spanReader.loadPage(source, streamPos);		
				assert spanReader.getPageStart() == charPos;
			}
								
			int _nextCp = spanReader.nextRunEnd();
			
			if (_nextCp <= pieceEnd)
			{
				spanReader.setPosition(_nextCp);
				charPos = _nextCp;
			}
			else
			{
				// A run end past the piece end leaves charPos at pieceEnd, while the reader sits
				// at the run end. The next call then moves to the next piece, which reloads the
				// mapping for it.
				spanReader.setPosition(_nextCp);
				charPos = pieceEnd;
			}
		}
		
		return result;
	}
	
	
	public void seekTo(int cp)
	{
		pieceIndex = pieceTable.findPieceIndex(cp);
		
		if (pieceIndex < 0 || pieceIndex >= pieceTable.pieces.length)
			throw new BadWordFormatException();
		
		PropertyHeader chpx = pieceTable.pieces[pieceIndex];
		int charSize = chpx.isUnicode() ? 2 : 1;		
		int pieceLen = pieceTable.cps[pieceIndex + 1] - pieceTable.cps[pieceIndex];
		
		// cp 12 in a one-byte piece that starts at cp 10 and file offset 2048 gives 2048 + 2 * 1 =
		// 2050.
		charPos =  chpx.getFileOffset() + (cp - pieceTable.cps[pieceIndex]) * charSize;
		pieceStart = chpx.getFileOffset();
		pieceEnd = pieceStart + charSize * pieceLen;
		
		selectMapping(charPos);
		spanReader.setPosition(charPos);
	}
	
	
}
