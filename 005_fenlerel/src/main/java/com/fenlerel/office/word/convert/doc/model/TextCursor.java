package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;

import org.apache.poi.util.LittleEndian;

public class TextCursor extends SectorBuffer
{
  int charStride = 1;
  int validLength;
  boolean isUnicode;
  int position;


  public TextCursor()
  {
  }
  
  public TextCursor(int fileOffset, boolean isUnicode)
  {
    super(fileOffset);

    position = _startOffset;
    this.isUnicode = isUnicode;
    charStride = isUnicode ? 2 : 1;
  }
  
  public void loadBuffer(PoiDocumentStream in, int fileOffset)
  {
    super.loadSector(in, fileOffset);
    position = _startOffset;
  }

  public void loadBuffer(PoiDocumentStream in, int fileOffset, boolean isUnicode)
  {
    super.loadSector(in, fileOffset);
    this.isUnicode = isUnicode;
    charStride = isUnicode ? 2 : 1;

    position = _startOffset;
  }
  
  public char getChar()
  {
    assert position < (this._startOffset + validLength);

    char c;
    int fileOffset;
    if (isUnicode)
    {
      fileOffset = position - _startOffset;
      c = (char)LittleEndian.getUShort(data, fileOffset);
    }
    else
    {
      fileOffset = position - _startOffset;
      int sbyte = data[fileOffset];
      // Bytes 0x80..0x9f are mapped through the table.
      if (sbyte < -96)
      {
        sbyte += 128;
        c = c2table[sbyte];
      }
      else
      {
        c = (char)(sbyte & 0xff);
      }
    }
    return c;
  }

  /*
   * @return true once all valid chars in the buffer have been read.
   */
  public boolean atEnd()
  {
    return position == (this._startOffset + validLength);
  }
  
  /*
   * Returns the position of the next char.
   */
  public int next()
  {
    position += charStride;
    return position;
  }

  /**
   * Set the number of chars we expect from now.
   */
  public void setCharCount(int count)
  {
    validLength = Math.min(bytesRead, charStride * count);
  }

  public void seek(int newOffset, int charsToRead)
  {
    assert newOffset - _startOffset <= bytesRead;

    validLength = Math.min(bytesRead, newOffset - _startOffset + charStride * charsToRead);
    position = newOffset;
  }

  /*
   * Restarts this buffer at the given position.
   * @param newPosition is the start position for the buffer.
   */
  public void reset(int newPosition)
  {
    super.reset();

    this.position = newPosition;
    validLength = 0;
    _startOffset = this.position;
    sectorIndex = _startOffset / 512;
  }

  public void writeChar(char c)
  {
    assert position < (this._startOffset + 512);

    int ofs = position - _startOffset;
    // Write the low part first
    data[ofs] = (byte)(c & 0x00ff);
    data[ofs + 1] = (byte)((c & 0xff00) >> 8);
    position += 2;
    validLength += 2;
  }

  public boolean isFull()
  {
    return position == _startOffset + 512;
  }

  public int getPosition()
  {
    return position;
  }

  private static final char[] c2table = {};

}
