/*
 * Holds a list of strings read from or written to a string table. The read constructor handles
 * both the 16-bit and the 8-bit string forms and discards each string's extra data, while write
 * always emits the 16-bit form with no extra data.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.util.Vector;

public class StringTable2
{
  private Vector<String> strings;
  private int skipBytes;
  private boolean unicode;

  public StringTable2()
  {
    this.strings = new Vector();
    this.skipBytes = 0;
    this.unicode = true;
  }

  public StringTable2(PoiDocumentStream istr) throws EOFStreamException {
    int nItems = istr.readUnsignedShort();

    // 0xFFFF marks a table of 16-bit character strings
    if (nItems == 65535) {
      nItems = istr.readUnsignedShort();
      this.unicode = true;
    }
    this.skipBytes = istr.readUnsignedShort();
    this.strings = new Vector(nItems);

    for (int i = 0; i < nItems; i++) {
      String str;
      // unicode is only true here after the 0xFFFF marker; otherwise each string is a one-byte
      // length followed by single-byte characters widened to char.
      if (this.unicode) {
        int szLen = istr.readUnsignedShort();
        char[] data = new char[szLen];
        for (int ich = 0; ich < data.length; ich++) {
          data[ich] = istr.getChar();
        }
        str = new String(data);
      }
      else {
        short szLen = istr.readUnsignedByte();
        char[] data = new char[szLen];
        for (int ich = 0; ich < data.length; ich++) {
          data[ich] = (char)istr.readUnsignedByte();
        }

        str = new String(data);
      }

      this.strings.add(str);

      // skipBytes of extra data follow each string and are discarded, so write cannot reproduce
      // them.
      if (this.skipBytes > 0)
        istr.seek(IOLEDataStream.SeekType.current, this.skipBytes);
    }
  }

  public int write(OLEOutputStream2 ostr) throws IOException
  {
    // Only takes effect when assertions are enabled
    assert (this.unicode = true);
    ostr.writeWord(65535);
    int nItems = this.strings.size();
    ostr.writeWord(nItems);
    ostr.writeWord(0);
    // The 6 header bytes are the marker, the count and a zero extra-data size.
    int writeLen = 6;
    for (int i = 0; i < nItems; i++) {
      writeLen += ostr.writeCountedString(this.strings.get(i));
    }

    return writeLen;
  }

  public String getString(int iString)
  {
    // An index past the end returns null.
    return iString < this.strings.size() ? this.strings.elementAt(iString) : null;
  }

  public void addString(String str) {
    this.strings.add(str);
  }

  public int getLength() {
    return this.strings.size();
  }
}
