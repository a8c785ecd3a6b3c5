/*
 * Fills one 512-byte page with ranges and their property bytes. Boundaries and one offset byte per
 * entry grow from the front, property data grows down from the end, and byte 511 holds the entry
 * count. Callers check canFit before each addEntry and then call writeTable to lay out the
 * boundaries and offsets; reset clears the page so it can be reused.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.util.DynamicByteArray;

import org.apache.poi.util.LittleEndian;

public class PlcBuilder extends SectorBuffer
{
  int _count;
  int[] cpArray = new int[102];
  short[] offsetArray = new short[101];
  int dataOffset;
  int cbOffset;
  int usedBytes;

  public PlcBuilder()
  {
    init();
  }

  protected void init() {
    // dataOffset starts at 5 to cover the first boundary and the count byte, and cbOffset is the
    // low edge of the property data.
    this.cbOffset = 511;
    this._count = 0;
    this.dataOffset = 5;
    this.usedBytes = 0;
  }

  public void reset()
  {
    super.reset();
    init();
  }

  /**
   * Each entry needs 5 bytes for a boundary and an offset byte, plus length+1 property bytes, plus
   * a pad byte when the data would start at an odd offset; on a fresh page, 10 bytes need 5 + 5 +
   * 11 = 21, which is below 512.
   */
  public boolean canFit(int byteCount)
  {
    boolean canAdd = true;

    if (byteCount == 0)
    {
      if (this.dataOffset + 5 >= 512) {
        canAdd = false;
      }
    } else if (((this.cbOffset - (byteCount + 1) & 0x1) == 0) && ((this.dataOffset + byteCount + 5 + 1 >= 512)))
    {
      canAdd = false;
    }
    // an odd offset needs one extra padding byte
    else if (((this.cbOffset - (byteCount + 1) & 0x1) != 0) && ((this.dataOffset + byteCount + 5 + 1 + 1 >= 512)))
    {
      canAdd = false;
    }

    return canAdd;
  }

  public void addEntry(int cpStart, int cpEnd, DynamicByteArray value) {
    assert (canFit(value.getLength()));

    // Only the first entry records cpStart; each later entry starts at the previous entry's end.
    if (this._count == 0) {
      this.cpArray[this._count] = cpStart;
    }
    this.cpArray[(this._count + 1)] = cpEnd;
    if (value.getLength() > 0)
    {
      this.cbOffset -= value.getLength() + 1;
      this.usedBytes += value.getLength() + 1;

      // keep the property data word-aligned
      if ((this.cbOffset & 0x1) != 0)
      {
        this.cbOffset -= 1;
        this.dataOffset += 1;
        this.usedBytes += 1;
      }

      // For 10 bytes on a fresh page, cbOffset becomes 500, and writeTable stores it as 250 in
      // 2-byte words.
      this.offsetArray[this._count] = (short)this.cbOffset;

      this.data[this.cbOffset] = (byte)value.getLength();
      System.arraycopy(value.getData(), 0, this.data, this.cbOffset + 1, value.getLength());

      this.dataOffset += value.getLength() + 1;
    }
    else {
      this.offsetArray[this._count] = 0;
    }
    this._count += 1;
    this.dataOffset += 5;

    assert (this._count * 5 + 5 + this.usedBytes == this.dataOffset);
    assert (this._count * 5 + 5 + this.usedBytes < 512);
  }

  public void writeTable()
  {
    assert (this._count != 0);

    // Only the low byte of the count is written to the last byte of the page.
    this.data[511] = (byte)(this._count & 0xFF);

    for (int i = 0; i < this._count + 1; i++) {
      LittleEndian.putInt(this.data, i * 4, this.cpArray[i]);
    }
    int offset = (this._count + 1) * 4;
    for (int i = 0; i < this._count; i++)
    {
      LittleEndian.putByte(this.data, i * 1 + offset, this.offsetArray[i] / 2 & 0xFF);
    }
  }

  public boolean isEmpty()
  {
    return this._count == 0;
  }

  public int getCount() {
    return this._count;
  }

  public int getPosition(int index) {
    assert (index <= this._count);

    return this.cpArray[index];
  }
}
