/*
 * A CountedRecord that carries one 32-bit position per item, read and written right after the base
 * record, with one fewer position than indices.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class PositionRecord extends CountedRecord
{
  IntArrayList positions = new IntArrayList();

  public PositionRecord()
  {
  }

  public PositionRecord(PoiDocumentStream istr, int offsetClosed) throws EOFStreamException
  {
    super(istr, offsetClosed);

    // Reads getLength() positions, each 4 bytes, right after the base data.
    for (int i = 0; i < getLength(); i++)
      this.positions.add(istr.getInt());
  }

  public int getDataSize()
  {
    int result = 4;

    return result;
  }

  public int getPositionAt(int i)
  {
    return this.positions.get(i);
  }

  public void addValue(int pos) {
    this.positions.add(pos);
  }

  public int write(OLEOutputStream2 ostr) throws IOException
  {
    assert (this.positions.size() == this.indices.size() - 1);
    int writeLen = super.write(ostr);

    for (int i = 0; i < this.positions.size(); i++) {
      ostr.writeDword(this.positions.get(i));
    }

    // Adds 4 bytes per position to the base length, for example 12 for three positions.
    writeLen += this.positions.size() * 4;

    return writeLen;
  }

  public void setPositionAt(int ch, int newPosition) {
    assert (ch < this.positions.size());
    this.positions.set(ch, newPosition);
  }
}
