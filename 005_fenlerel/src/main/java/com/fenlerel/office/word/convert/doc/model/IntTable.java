/*
 * Reads a table of 32-bit values from 12-byte entries; each entry starts with two 16-bit words
 * expected to be 0 and 256 and ends with four skipped bytes. Values are returned by index.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import com.fenlerel.office.word.convert.doc.BadWordFormatException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;

public class IntTable
{
  int[] values;

  public IntTable(PoiDocumentStream istr, int lcb) throws EOFStreamException
  {
    int itemCount = istr.readUnsignedShort();

    assert (itemCount == 65535);

    // 0xFFFF marks an extended header whose next word is the real count, capped at 16380 and
    // otherwise rejected; without the marker, the first word is the count.
    if (itemCount == 65535)
    {
      itemCount = istr.readUnsignedShort();

      assert (itemCount <= 16380);

      if ((itemCount < 0) || (itemCount > 16380)) {
        throw new BadWordFormatException();
      }
    }

    int cbExtra = istr.readUnsignedShort();

    assert (cbExtra == 10);

    this.values = new int[itemCount];
    for (int i = 0; i < this.values.length; i++) {
      int nil = istr.readUnsignedShort();
      assert (nil == 0);
      nil = istr.readUnsignedShort();
      assert (nil == 256);

      this.values[i] = istr.getInt();
      istr.seek(IOLEDataStream.SeekType.current, 4L);
    }
  }

  /**
   * When assertions are disabled, an index outside the table returns -1.
   */
  public int getValue(int vlx)
  {
    assert (this.values != null);
    assert (vlx >= 0);
    assert (vlx < this.values.length);

    int value = -1;
    if ((vlx >= 0) && (vlx < this.values.length))
    {
      value = this.values[vlx];
    }

    return value;
  }
}
