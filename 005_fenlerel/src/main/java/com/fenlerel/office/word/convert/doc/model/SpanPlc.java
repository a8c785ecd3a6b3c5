/*
 * Reads one 512-byte page of character-run formatting. Byte 511 holds the run count, followed by
 * count+1 ascending boundaries and one word offset per run that points at property bytes inside
 * the page. setPosition moves currentIndex to match a text position, and getSpan builds a
 * CharacterRun from the selected run's properties through SpanPropertyReader.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.BadWordFormatException;
import com.fenlerel.office.word.convert.doc.ByteArrayDataStream;
import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.util.ArrayUtils;

import org.apache.poi.util.LittleEndian;

public class SpanPlc extends SectorBuffer
{
  int _count;
  int[] cpArray = new int[102];
  short[] offsetArray = new short[101];
  int currentIndex;
  ByteArrayDataStream pieceBuffer = new ByteArrayDataStream();
  SpanPropertyReader styleReader;

  public SpanPlc(ConverterContext context)
  {
    this.styleReader = new SpanPropertyReader(context);
  }

  public void loadSector(PoiDocumentStream istr, int sector)
  {
    super.loadSector(istr, sector);
    this._count = LittleEndian.getUByte(this.data, 511);

    // A count of 0, or one above 101, which cannot fit the boundary and offset arrays, is
    // rejected, and so are boundaries that do not strictly increase.
    if ((this._count <= 0) || (this._count > 101))
    {
      throw new BadWordFormatException();
    }

    for (int i = 0; i < this._count + 1; i++) {
      this.cpArray[i] = LittleEndian.getInt(this.data, i * 4);
    }
    for (int i = 0; i < this._count; i++) {
      if (this.cpArray[i] >= this.cpArray[(i + 1)])
        throw new BadWordFormatException();
    }
    // With a count of 2, the boundaries fill bytes 0-11 and the offset bytes sit at 12 and 13.
    int offset = (this._count + 1) * 4;
    for (int i = 0; i < this._count; i++)
    {
      this.offsetArray[i] = LittleEndian.getUByte(this.data, offset + i);
    }
    this.currentIndex = 1;
  }

  public void setPosition(int newPos)
  {
    // The index stays put while newPos lies in [cpArray[currentIndex-1], cpArray[currentIndex]);
    // otherwise it is searched again and moved past any boundary equal to newPos.
    if ((this.currentIndex >= this.cpArray.length) || (newPos >= this.cpArray[this.currentIndex]) || (newPos < this.cpArray[(this.currentIndex - 1)]))
    {
      this.currentIndex = ArrayUtils.binarySearch(this.cpArray, newPos, 0, this._count);

      while ((this.currentIndex < this.cpArray.length) && (this.cpArray[this.currentIndex] == newPos))
        this.currentIndex += 1;
    }
  }

  public CharacterRun getSpan(SpanStyle defaultProps)
  {
    assert (this.currentIndex - 1 <= this._count);

    // stored offsets are in 2-byte words
    return buildSpan((short)(this.offsetArray[(this.currentIndex - 2)] * 2), defaultProps);
  }

  private CharacterRun buildSpan(short offset, SpanStyle defaultProps) {
    CharacterRun span;
    // An offset of 0 means no stored properties and gives a run with default values; otherwise the
    // byte at offset is the property length and the bytes after it are parsed.
    if (offset == 0)
    {
      span = new CharacterRun();
    }
    else
    {
      short cb = (short)(this.data[offset] & 0xFF);
      this.pieceBuffer.setBuffer(this.data, offset + 1, cb);
      span = this.styleReader.parseSpanProperties(this.pieceBuffer, defaultProps);
    }

    return span;
  }

  public int getCurrentStart()
  {
    // When setPosition kept the index, this is the first boundary above the current position.
    assert (this.currentIndex <= this._count);
    return this.cpArray[this.currentIndex];
  }

  public int getEnd() {
    return this.cpArray[this._count];
  }

  public int getStart() {
    return this.cpArray[0];
  }
}
