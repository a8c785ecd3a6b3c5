/*
 * Holds a run of TextPieces with a cumulative _ends array, where entry 0 is an empty sentinel with
 * end 0 and each later entry records where its piece ends within the node. insertPieces,
 * insertPiece and removeRange edit the run by position, cutting a piece in two where a boundary
 * falls inside it and shifting later ends through the base class helpers. split divides a full
 * node in two, and subNodeBefore and subNodeFrom copy the text before or from a position into a
 * new node.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.ILengthProvider;

/**
 * A node that stores the local ends of TextPieces.
 * Each node can contain up to 512 entries.
 */
public class TextNode extends TextNodeBase
{
	private static final long serialVersionUID = -3297025517406294565L;
	
	public TextNode()
	{
	}
	
	/**
	 * Copies entries firstIndex to lastIndex - 1 behind a fresh sentinel and rebases their ends to
	 * start at 0; the arrays are sized exactly, so the copy has no free slots.
	 */
	private TextNode(TextNode src, int firstIndex, int lastIndex)
	{
		assert firstIndex >= 1;
		assert lastIndex <= src._length;
		_length = lastIndex - firstIndex + 1;
		_ends = new int[_length];
		_objects = new TextPiece[_length];
		_ends[0] = 0;
		_objects[0] = null;
		
		System.arraycopy(src._ends, firstIndex, _ends, 1, lastIndex - firstIndex);
		int offset = src._ends[firstIndex - 1];
		if (offset > 0)
		{
			for (int i = 1; i < _length; i++)
			{
				_ends[i] -= offset;
			}
		}
		
		System.arraycopy(src._objects, firstIndex, _objects, 1, lastIndex - firstIndex);
	}
	
	
	/**
	 * Inserts newPieces, holding len characters in total, at position pos.
	 */
	public void insertPieces(int pos, int len, TextPiece[] newPieces)
	{
		assert newPieces.length + 1 <= getRemainingCapacity();
		int newIndexesCount = newPieces.length;
		TextPiece frontPiece = null;
		
		if (pos == _ends[_length - 1])
		{
			while (getFreeSlots() < newPieces.length)
			{
				grow();
			}
			
			for (int i = 0; i < newPieces.length; i++)
			{
				append(newPieces[i]);
			}
			return;
		}
		
		TextPiece content;
		// Example: ends [0, 10] with pieces of 2 and 3 characters inserted at 4 give a front of 4,
		// a tail of 6, newIndexesCount 4 and ends [0, 4, 6, 9, 15].
		int index = findIndex(pos);
		int endOfPreviousPiece = _ends[index - 1];
		if (pos > endOfPreviousPiece)
		{
			++newIndexesCount;
			frontPiece = new TextPiece(((TextPiece[])_objects)[index], 0, pos - endOfPreviousPiece);
		}

		TextPiece lastPiece = null;
		if (pos < _ends[index])
		{
			++newIndexesCount;
			lastPiece = new TextPiece(((TextPiece[])_objects)[index], pos - endOfPreviousPiece);
		}

		while (getFreeSlots() < newIndexesCount - 1)
		{
			grow();
		}
		
		shiftEntries(index + 1, newIndexesCount - 1, len);

		if (frontPiece != null)
		{
			_ends[index] = pos;
			((TextPiece[])_objects)[index] = content = frontPiece;
			++index;
		}

		for (int i = 0; i < newPieces.length; i++)
		{
			content = newPieces[i];
			_ends[index] = _ends[index - 1] + content.getLength();
			((TextPiece[])_objects)[index] = content;
			++index;
		}
		
		if (lastPiece != null)
		{
			_ends[index] = _ends[index - 1] + lastPiece.getLength();
			((TextPiece[])_objects)[index] = lastPiece;
		}

		_length += newIndexesCount - 1;
	}
	
	public void insertPiece(TextPiece piece, int lowerNodeIndex)
	{
		assert 1 <= getRemainingCapacity();
		assert lowerNodeIndex <= _length;
		
		if(1 > getFreeSlots())
		{
			grow();	
		}
		
		int len = piece.getLength();
		shiftEntries(lowerNodeIndex, 1, len);//insert by shifting exactly one entry
		_ends[lowerNodeIndex] = _ends[lowerNodeIndex -1] + len;
		((TextPiece[])_objects)[lowerNodeIndex] = piece;
		++_length;
	}
	

	@Override
	protected int getInitialCapacity()
	{
		return 64;
	}
	
	public boolean isHalfFull()
	{
		return _length == 256;
	}

	/**
	 * With 512 entries, middle is 256: the first node takes entries 1 to 255 and the second
	 * entries 256 to 511, each behind its own sentinel.
	 */
	public TextNode[] split()
	{
		assert _length == 512;
		TextNode[] retVal = new TextNode[2];
		
		int middle = _length / 2;
		retVal[0] = new TextNode(this, 1, middle);
		retVal[1] = new TextNode(this, middle, _length);
		
		return retVal;
	}
	
	public void removeRange(int pos, int len)
	{
		assert pos >= 0 && len > 0 && pos < getLength() && pos + len <= getLength();
		
		TextPiece frontPiece = null;
		TextPiece lastPiece = null;

		int startElemInd = findIndex(pos);
		int endElemInd = _length - 1;
		int startOfLast = 0;
		if(pos > _ends[startElemInd - 1])
		{
			frontPiece = new TextPiece(((TextPiece[])_objects)[startElemInd], 0, pos - _ends[startElemInd - 1]);
		}
		int end = pos + len;

		if (end < _ends[_length - 1])
		{
			endElemInd = findIndex(end - 1);
			startOfLast = _ends[endElemInd - 1];
			if (end < _ends[endElemInd])
			{
				lastPiece = new TextPiece(((TextPiece[])_objects)[endElemInd], end - startOfLast);
			}
		}
		
		// Removing strictly inside one piece turns it into two: ends [0, 10] with pos 3 and len 4
		// become [0, 3, 6], holding the first 3 and the last 3 characters.
		if(startElemInd == endElemInd && frontPiece != null && lastPiece != null)
		{
			if(1 > getFreeSlots())
			{
				grow();
			}
			shiftEntries(startElemInd, 1, -len); //use 1 instead of 2 because they are two records now for pos and pos + len
			((TextPiece[])_objects)[startElemInd] = frontPiece;
			_ends[startElemInd] = pos;
			((TextPiece[])_objects)[startElemInd + 1] = lastPiece;
			++_length;
		}
		else
		{
			// Otherwise the kept front and tail reuse the first slots of the removed span and
			// removeEntries closes the rest: ends [0, 5, 10, 15] with pos 3 and len 9 become [0,
			// 3, 6].
			int indexesCount = endElemInd - startElemInd + 1;
			if (frontPiece != null)
			{
				_ends[startElemInd] = pos;
				((TextPiece[])_objects)[startElemInd] = frontPiece;
				--indexesCount;
				++startElemInd;
			}
			if (lastPiece != null)
			{
				int splitElement = startElemInd;
				_ends[splitElement] = pos + lastPiece.getLength();
				((TextPiece[])_objects)[splitElement] = lastPiece;
				++startElemInd;
				--indexesCount;
			}

			removeEntries(endElemInd + 1, indexesCount, len);
			_length -= indexesCount;
		}		
	}

	/**
	 * The limit counts the sentinel, so a full node holds 511 pieces.
	 */
	@Override
	protected int getMaxSize()
	{
		return 512;
	}

	protected TextPiece[] createPieceArray(int len)
	{
		return new TextPiece[len];
	}

	public TextNode subNodeBefore(int pos)
	{
		if(pos == 0)
		{
			return null;
		}
		TextNode retVal = new TextNode();
		
		// The entry holding the last kept character, pos - 1, is cut to its prefix; the entries
		// before it are appended as the same TextPiece objects, not copies.
		int index = findIndex(pos - 1);
		retVal.ensureCapacity(index + 1);
		
		for(int i = 1; i < index; ++i)
		{
			retVal.append(((TextPiece[])_objects)[i]);
		}
		
		int diff = pos - _ends[index - 1];
		retVal.append(new TextPiece(((TextPiece[])_objects)[index], 0, diff));
		
		return retVal;
	}	
	
	public TextNode subNodeFrom(int pos)
	{
		if(pos == getLength())
		{
			return null;
		}
		TextNode retVal = new TextNode();

		int index = findIndex(pos);
		retVal.ensureCapacity(_length - index + 1);
		retVal.append(new TextPiece(((TextPiece[])_objects)[index], pos - _ends[index -1], _ends[index] - pos));
		
		for(int i = index + 1; i < _length; ++i)
		{
			retVal.append(((TextPiece[])_objects)[i]);
		}
		
		return retVal;
	}
	
	public void extendLastEnd(int numRemovedChrs)
	{
		// Only the end of the last entry moves; the node's length then exceeds the sum of its
		// pieces unless the last piece grows by the same count.
		_ends[_length - 1] += numRemovedChrs;		
	}

	/**
	 * Backing arrays are real TextPiece arrays, which is what lets the (TextPiece[]) casts on
	 * _objects succeed.
	 */
	@Override
	protected ILengthProvider[] createArray(int len)
	{
		return createPieceArray(len);
	}
}
