/*
 * Specializes ItemList for ShortPropertyRecord entries, delegating reading to the
 * ShortPropertyRecord constructor, which reads three shorts, and writing to its write method.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class ShortRecordTable extends ItemList
{
  @Override
  protected int writeItem(OLEOutputStream2 out, Object item) throws IOException
  {
    // The cast throws ClassCastException if the list holds anything other than ShortPropertyRecord
    // items.
    return writeShortRecord(out, (ShortPropertyRecord) item);
  }

  @Override
  protected Object readItem(PoiDocumentStream data) throws EOFStreamException
  {
    return createEntry(data);
  }

  protected ShortPropertyRecord createEntry(PoiDocumentStream data) throws EOFStreamException
  {
    return new ShortPropertyRecord(data);
  }
  
  protected int writeShortRecord(OLEOutputStream2 out, ShortPropertyRecord entry) throws IOException
  {
    return entry.write(out);
  }

  
}
