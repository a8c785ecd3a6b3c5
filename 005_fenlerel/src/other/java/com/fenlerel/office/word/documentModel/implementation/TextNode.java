/*
 * Holds a run of text pieces with cumulative end offsets: slot 0 is a sentinel with end 0 and no
 * piece, and piece i covers text from _ends[i-1] up to _ends[i], with _length counting the
 * sentinel too. Remove and insert operations cut the piece at the edit point into a head and a
 * tail, place the new pieces in their slots, and shift the later slots while adjusting their ends
 * by the change in text length. split, leftPart and rightPart build new nodes from ranges of slots
 * with their offsets rebased.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.Piece;

public class TextNode extends TextNodeBase
{
  private static final long serialVersionUID = -3297025517406294565L;

  @Override
  protected Piece[] createArray(int initialSize)
  {
    // Slot arrays are TextPiece arrays, which the TextPiece[] casts throughout this class rely on.
    return newPieceArray(initialSize);
  }

  public TextNode()
  {
  }

  private TextNode(TextNode source, int start, int end)
  {
    // start must be at least 1 because slot start-1 supplies the base offset that is subtracted.
    assert (start >= 1);
    assert (end <= source._length);

    this._length = (end - start + 1);
    this._ends = new int[this._length];
    this._objects = new TextPiece[this._length];

    this._ends[0] = 0;
    ((TextPiece[])this._objects)[0] = null;
    System.arraycopy(source._ends, start, this._ends, 1, end - start);
    // Rebases offsets to start at 0. Example: source ends [0,5,9,14], start 2, end 4 copy ends
    // [9,14]; subtracting 5 gives [0,4,9].
    int firstEnd = source._ends[(start - 1)];
    if (firstEnd > 0)
    {
      for (int i = 1; i < this._length; ++i)
        this._ends[i] -= firstEnd;
    }
    System.arraycopy(source._objects, start, this._objects, 1, end - start);
  }

  protected TextPiece[] newPieceArray(int initialSize)
  {
    return new TextPiece[initialSize];
  }

  @Override
  protected int getNodeCapacity()
  {
    return 64;
  }

  @Override
  protected int getMaxSize()
  {
    // split asserts exactly this size before halving a node.
    return 512;
  }

  public boolean isFull2()
  {
    return this._length == 256;
  }

  public TextNode[] split()
  {
    assert (this._length == 512);
    TextNode[] result = new TextNode[2];
    int mid = this._length / 2;
    result[0] = new TextNode(this, 1, mid);
    // With 512 slots, mid is 256: the first node gets slots 1 to 255 and the second gets slots 256
    // to 511, each behind its own sentinel.
    result[1] = new TextNode(this, mid, this._length);
    return result;
  }

  public void removeText(int position, int length)
  {
    assert ((position >= 0) && (length > 0) && (position < getTextLength()) && (position + length <= getTextLength()));
    int firstChildIndex = findChildIndex(position);
    int firstChildEnd = this._ends[(firstChildIndex - 1)];
    // A head is kept only when the removal starts inside a piece rather than at its start
    // boundary.
    TextPiece firstPiece = position > firstChildEnd ? new TextPiece(((TextPiece[])this._objects)[firstChildIndex], 0, position - firstChildEnd) : null;

    TextPiece lastPiece = null;
    int lastChildIndex;
    // When the removal runs to the node's end, no tail is kept and the last affected slot is the
    // final slot.
    if (position + length < this._ends[(this._length - 1)]) {
      lastChildIndex = findChildIndex(position + length - 1);
      int end = position + length;
      if (end < this._ends[lastChildIndex]) {
        lastPiece = new TextPiece(((TextPiece[])this._objects)[lastChildIndex], end - this._ends[(lastChildIndex - 1)]);
      }
    }
    else {
      lastChildIndex = this._length - 1;
    }

    int sizeDecrease;
    // Removal inside a single piece splits it into two fragments. Example: ends [0,5,10], removing
    // 2 chars at 2 gives a head of 2 chars and a tail of 1 char, and the ends become [0,2,3,8].
    if ((firstChildIndex == lastChildIndex) && (firstPiece != null) && (lastPiece != null))
    {
      // In this branch sizeDecrease holds a slot index, not a count.
      sizeDecrease = lastChildIndex;

      if (getSpareCapacity() < 1) {
        grow();
      }
      shiftRight(sizeDecrease, 1, -length);

      ((TextPiece[])this._objects)[sizeDecrease] = firstPiece;
      this._ends[sizeDecrease] = position;
      ((TextPiece[])this._objects)[(lastChildIndex + 1)] = lastPiece;
      ++this._length;
    }
    else {
      // Each kept head or tail reuses one of the covered slots, so it lowers the number of slots
      // to drop by one.
      sizeDecrease = lastChildIndex - firstChildIndex + 1;
      if (firstPiece != null) {
        this._ends[firstChildIndex] = position;
        ((TextPiece[])this._objects)[firstChildIndex] = firstPiece;
        --sizeDecrease;
        ++firstChildIndex;
      }
      if (lastPiece != null) {
        this._ends[firstChildIndex] = (position + lastPiece.getTextLength());
        ((TextPiece[])this._objects)[firstChildIndex] = lastPiece;
        ++firstChildIndex;
        --sizeDecrease;
      }

      // Drops the remaining covered slots and lowers every later end by the removed length.
      shiftLeft(lastChildIndex + 1, sizeDecrease, length);

      this._length -= sizeDecrease;
    }
  }

  public void insertPieces(int position, int length, TextPiece[] pieces)
  {
    assert (pieces.length + 1 <= getRemainingSize());
    int sizeIncrease = pieces.length;

    // Appending at the node's end needs no cutting, only room for the new pieces.
    if (position == this._ends[(this._length - 1)])
    {
      while (getSpareCapacity() < sizeIncrease)
      {
        grow();
      }

      for (int i = 0; i < pieces.length; ++i) {
        appendUnchecked(pieces[i]);
      }
    }
    else {
      int firstChildIndex = findChildIndex(position);
      int firstChildEnd = this._ends[(firstChildIndex - 1)];

      // Example: ends [0,6], inserting pieces of 1 and 2 chars at 2 keeps a 2-char head and a
      // 4-char tail. The slot count grows by 3, and the ends become [0,2,3,5,9].
      TextPiece firstPiece = position > firstChildEnd ? new TextPiece(((TextPiece[])this._objects)[firstChildIndex], 0, position - firstChildEnd) : null;

      TextPiece lastPiece = null;
      // At a piece boundary there is no head, and the tail is the whole piece starting at offset
      // 0.
      if (position < this._ends[firstChildIndex]) {
        lastPiece = new TextPiece(((TextPiece[])this._objects)[firstChildIndex], position - firstChildEnd);
      }

      if (firstPiece != null)
        ++sizeIncrease;
      if (lastPiece != null) {
        ++sizeIncrease;
      }
      while (getSpareCapacity() < sizeIncrease - 1)
      {
        grow();
      }

      // The cut piece's own slot is reused, so the shift opens one slot fewer than sizeIncrease.
      shiftRight(firstChildIndex + 1, sizeIncrease - 1, length);
      int currentNode = firstChildIndex;
      if (firstPiece != null) {
        this._ends[currentNode] = position;
        ((TextPiece[])this._objects)[currentNode] = firstPiece;
        ++currentNode;
      }
      for (int i = 0; i < pieces.length; ++i) {
        TextPiece piece = pieces[i];
        this._ends[currentNode] = (this._ends[(currentNode - 1)] + piece.getTextLength());
        ((TextPiece[])this._objects)[currentNode] = piece;
        ++currentNode;
      }
      if (lastPiece != null) {
        this._ends[currentNode] = (this._ends[(currentNode - 1)] + lastPiece.getTextLength());
        ((TextPiece[])this._objects)[currentNode] = lastPiece;
      }

      this._length += sizeIncrease - 1;
    }
  }

  /**
   * Returns null at position 0. Otherwise it copies the whole pieces before the slot holding
   * position - 1, then a head of that slot. Example: ends [0,5,10] and position 7 copy piece 1 and
   * the first 2 chars of piece 2.
   */
  public TextNode leftPart(int position)
  {
    TextNode result;
    if (position == 0) {
      result = null;
    }
    else {
      result = new TextNode();
      int lastChildIndex = findChildIndex(position - 1);
      result.ensureCapacity(lastChildIndex + 1);
      for (int i = 1; i < lastChildIndex; ++i) {
        result.appendUnchecked(((TextPiece[])this._objects)[i]);
      }
      TextPiece lastPiece = new TextPiece(((TextPiece[])this._objects)[lastChildIndex], 0, position - this._ends[(lastChildIndex - 1)]);

      result.appendUnchecked(lastPiece);
    }

    return result;
  }

  /**
   * Returns null at the node's end. Example: ends [0,5,10] and position 7 give the last 3 chars of
   * piece 2 as the first piece.
   */
  public TextNode rightPart(int position)
  {
    TextNode result;
    if (position == getTextLength())
      result = null;
    else {
      result = new TextNode();
      int firstChildIndex = findChildIndex(position);
      result.ensureCapacity(this._length - firstChildIndex + 1);
      // The offset inside the piece is position - previous end, and the length runs to that
      // piece's end.
      TextPiece firstPiece = new TextPiece(((TextPiece[])this._objects)[firstChildIndex], position - this._ends[(firstChildIndex - 1)], this._ends[firstChildIndex] - position);

      result.appendUnchecked(firstPiece);
      for (int i = firstChildIndex + 1; i < this._length; ++i) {
        result.appendUnchecked(((TextPiece[])this._objects)[i]);
      }
    }
    return result;
  }

  /**
   * index must be at least 1, because the new end is computed from the end in slot index - 1.
   */
  public void insertPiece(TextPiece piece, int index)
  {
    assert (1 <= getRemainingSize());
    assert (index <= this._length);

    int pieceLength = 1;
    if (pieceLength > getSpareCapacity()) {
      grow();
    }
    int pieceTextLength = piece.getTextLength();
    // One slot is opened at index, and every later end rises by the piece's text length.
    shiftRight(index, pieceLength, pieceTextLength);

    this._ends[index] = (pieceTextLength + this._ends[(index - 1)]);
    ((TextPiece[])this._objects)[index] = piece;
    this._length += pieceLength;
  }

  /**
   * Only the final cumulative end moves, so the node's total text length rises by grow while
   * earlier offsets stay unchanged.
   */
  public void growLast(int grow)
  {
    this._ends[(this._length - 1)] += grow;
  }
}
