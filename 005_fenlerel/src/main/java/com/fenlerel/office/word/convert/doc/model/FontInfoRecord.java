/*
 * An ItemList of NamedRange entries stored as fixed 30-byte records: a name length, a
 * nine-character name slot, a 16-bit start, four unused bytes and a 32-bit end. readFont and
 * writeFont mirror each other byte for byte. The two lookups search either the inherited index
 * list or the items' end values.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class FontInfoRecord extends ItemList
{
  protected int writeItem(OLEOutputStream2 str, Object font) throws IOException
  {
    return writeFont(str, (NamedRange)font);
  }

  protected Object readItem(PoiDocumentStream istr) throws EOFStreamException
  {
    return readFont(istr);
  }

  public FontInfoRecord()
  {
  }

  public FontInfoRecord(PoiDocumentStream istr, int offsetClosed) throws EOFStreamException
  {
    super(istr, offsetClosed);
  }

  /**
   * All nine UTF-16 slots are read even when the name is shorter, so the stream stays aligned;
   * only the first min(nameLen, 9) characters are kept, so a length of 5 over "Arial" and zero
   * padding yields "Arial".
   */
  protected NamedRange readFont(PoiDocumentStream istr) throws EOFStreamException
  {
    NamedRange font = new NamedRange();
    char[] fontName = new char[9];

    int nameLen = istr.readUnsignedShort();
    for (int i = 0; i < fontName.length; i++) {
      fontName[i] = istr.getChar();
    }
    String fontFamily = new String(fontName, 0, Math.min(nameLen, 9));
    font.name = fontFamily;
    font.start = istr.readUnsignedShort();
    istr.seek(IOLEDataStream.SeekType.current, 4L);
    font.end = istr.getInt();

    return font;
  }

  public int getDataSize()
  {
    return 30;
  }

  public int indexOfInt(int find) {
    int foundIt = -1;

    for (int i = 0; i < this.indices.size(); i++) {
      if (((Integer)this.indices.get(i)).intValue() == find)
      {
        foundIt = i;
        break;
      }
    }
    return foundIt;
  }

  /**
   * Names longer than nine characters are cut to nine and shorter ones are padded with zero
   * characters; start is cut to 16 bits, and the two zero words fill the four bytes that readFont
   * skips.
   */
  protected int writeFont(OLEOutputStream2 str, NamedRange font) throws IOException
  {
    int writeLen = 0;
    str.writeWord(Math.min(font.name.length(), 9));
    for (int i = 0; i < 9; i++) {
      if (i < font.name.length())
      {
        char charAt = font.name.charAt(i);
        str.writeChar(charAt);
      }
      else {
        str.writeChar('\000');
      }
    }
    str.writeWord((short)font.start);
    str.writeWord((short)0);
    str.writeWord((short)0);
    str.writeDword(font.end);
    writeLen = getDataSize();
    return writeLen;
  }

  /**
   * Returns the position of the first item whose end equals find, or -1 if none matches;
   * indexOfInt does the same over the indices list.
   */
  public int indexOfFontId(int find) {
    int foundIt = -1;

    for (int i = 0; i < this.items.size(); i++)
      if (((NamedRange)this.items.get(i)).end == find)
      {
        foundIt = i;
        break;
      }
    return foundIt;
  }
}
