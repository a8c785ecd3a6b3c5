/*
 * An ItemList whose items are CharEndRecord objects of 4 bytes each; readItem and writeItem pass
 * through readData and writeData, so subclasses change the per-item handling in one place.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class FixedSizeRecord extends ItemList
{
  protected int writeItem(OLEOutputStream2 str, Object record) throws IOException
  {
    // The cast fails with a ClassCastException if an item of another type was added to the list.
    return writeData(str, (CharEndRecord)record);
  }

  protected Object readItem(PoiDocumentStream istr) throws EOFStreamException {
    return readData(istr);
  }

  public FixedSizeRecord(PoiDocumentStream istr, int offsetClosed) throws EOFStreamException
  {
    super(istr, offsetClosed);
  }

  public FixedSizeRecord()
  {
  }

  public int getDataSize()
  {
    return 4;
  }

  protected CharEndRecord readData(PoiDocumentStream istr) throws EOFStreamException {
    return new CharEndRecord(istr);
  }

  protected int writeData(OLEOutputStream2 ostr, CharEndRecord rec) throws IOException {
    return rec.write(ostr);
  }
}
