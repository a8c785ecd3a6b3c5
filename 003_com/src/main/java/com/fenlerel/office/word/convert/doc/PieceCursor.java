/*
 * Walks a piece table piece by piece, turning character positions into byte offsets in the
 * document stream. It keeps a PieceRunReader on the page that covers the current offset, found
 * through cpMap. seekTo places the cursor, advanceRun steps it to the next run boundary across
 * pages and pieces, and readElement or writeElement read at the current position. atEnd is set
 * when cpMap has no page for an offset, and the read methods assert that it is false.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.convert.doc.model.ModelElement;
import com.fenlerel.office.word.convert.doc.model.ModelNode;
import com.fenlerel.office.word.convert.doc.model.PieceRunReader;
import com.fenlerel.office.word.convert.doc.model.PieceTable;
import com.fenlerel.office.word.convert.doc.model.PropertyHeader;

public class PieceCursor
{	
	protected ModelElement cpMap;

	
	protected PoiDocumentStream source;
	protected PieceTable pieceTable;
	protected PieceRunReader charReader;
	protected int pieceStart;
	protected int pieceEnd;
	protected boolean atEnd;
	protected int charPos;
			
	protected int mapIndex;
	protected int pieceIndex;
		
	public PieceCursor(PoiDocumentStream stream, PieceTable table, ModelElement map, ConverterContext ctx, PoiDocumentStream docIn)
	{			
		source = stream;
		pieceTable = table;
		cpMap = map;
		charReader = new PieceRunReader(ctx,docIn);
		
	}
	
	/**
	 * Moves to the next piece and computes its byte range from the file offset and the character
	 * size. It repeats while selectMapping finds no page for the piece start, and throws
	 * NoMorePiecesException once the last piece is passed.
	 */
	private void advancePiece() throws NoMorePiecesException
	{
		do
		{
			if (pieceIndex + 1 >= pieceTable.pieces.length)
				throw new NoMorePiecesException();
			
			pieceIndex++;
			
			PropertyHeader chpx = pieceTable.pieces[pieceIndex];
			
			int charSize = chpx.isUnicode() ? 2 : 1;
			
			int pieceLen = pieceTable.cps[pieceIndex + 1] - pieceTable.cps[pieceIndex];
			
			pieceStart = chpx.getFileOffset();
			// A Unicode piece at file offset 1024 covering cps 10..30 gives pieceEnd = 1024 + 2 *
			// 20 = 1064.
			pieceEnd = pieceStart + charSize * pieceLen;
			
			selectMapping(pieceStart);
			charPos = pieceStart;
			
		} while (atEnd && pieceIndex + 1 <= pieceTable.pieces.length);
	}
	
	
	/**
	 * Looks up the page for the byte offset and reloads the reader only when that page differs
	 * from the one already loaded, then positions the reader at the offset.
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
					
			if (charReader.currentPage != streamPos)
			{
				charReader.loadPage(source, streamPos);
				assert mapIndex < (cpMap.offsets.size()-1);
			}
			
			charReader.setPosition(cp);
		}
	}
	
	public void writeElement(TableStateTracker tracker) throws EOFStreamException
	{
		assert !atEnd;
		
		charReader.readInto(tracker);
	}
	
	public ModelNode readElement() throws EOFStreamException
	{			
		assert !atEnd;
		
		return charReader.readElement();
	}
	
	/**
	 * Finds the next run boundary inside the current piece. When the loaded page ends at or before
	 * charPos and a later page exists, that page is loaded. When the boundary falls past pieceEnd,
	 * or no later page exists, the cursor moves to the next piece and tries again. The loop ends
	 * at a boundary, or NoMorePiecesException ends it.
	 */
	public void advanceRun() throws NoMorePiecesException
	{		
		if (charPos == pieceEnd || atEnd)
		{
			advancePiece();
		}
		
		while (pieceIndex + 1 <= pieceTable.pieces.length)
		{
			if (charReader.getPageEnd() > charPos || mapIndex + 1 < cpMap.pageNumbers.size())
			{
				if (charReader.getPageEnd() <= charPos)
				{		
					mapIndex++;
					assert mapIndex < cpMap.pageNumbers.size();
									
					int streamPos = cpMap.pageNumbers.get(mapIndex);
					charReader.loadPage(source, streamPos);		
					// The next page must start exactly where the previous one ended.
					assert charReader.getPageStart() == charPos;
				}
									
				int _nextCp = charReader.nextBoundary();
				
				if (_nextCp <= pieceEnd)
				{
					charReader.setPosition(_nextCp);
					charPos = _nextCp;
					break;
				}
				else
				{
					advancePiece();
				}
			}
			else
			{
				advancePiece();
			}
		}		
	}
	
	
	public void seekTo(int cp)
	{
		pieceIndex = pieceTable.findPieceIndex(cp);
		
		if (pieceIndex < 0 || pieceIndex >= pieceTable.pieces.length)
			throw new BadWordFormatException();
		
		PropertyHeader chpx = pieceTable.pieces[pieceIndex];
		int charSize = chpx.isUnicode() ? 2 : 1;		
		int pieceLen = pieceTable.cps[pieceIndex + 1] - pieceTable.cps[pieceIndex];
		
		// The cp is converted to a byte offset. cp 15 in a Unicode piece that starts at cp 10 and
		// file offset 1024 gives 1024 + (15 - 10) * 2 = 1034.
		charPos =  chpx.getFileOffset() + (cp - pieceTable.cps[pieceIndex]) * charSize;
		pieceStart = chpx.getFileOffset();
		pieceEnd = pieceStart + charSize * pieceLen;
		
		selectMapping(charPos);
		
		if(!atEnd)
			charReader.setPosition(charPos);
	}
	
	
	
}
