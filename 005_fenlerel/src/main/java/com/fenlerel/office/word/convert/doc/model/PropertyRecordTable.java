/*
 * Specializes ItemList for TextboxInfo records: the reading constructor hands the stream and byte
 * count to ItemList, readItem builds each record from the stream, and writeItem writes one back.
 * getDataSize reports TextboxInfo.getDataSize() as the item size.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class PropertyRecordTable extends ItemList
{
  @Override
  protected int writeItem(OLEOutputStream2 out, Object item) throws IOException
  {
    // Items must be TextboxInfo; any other object fails the cast with ClassCastException.
    return writeRecord(out, (TextboxInfo) item);
  }

  @Override
  protected Object readItem(PoiDocumentStream in) throws EOFStreamException
  {
    return createRecord(in);
  }

  protected int writeRecord(OLEOutputStream2 out, TextboxInfo item) throws IOException
  {
    int bytesWritten = item.write(out);
    return bytesWritten;
    
  }

  protected TextboxInfo createRecord(PoiDocumentStream in) throws EOFStreamException
  {
    return new TextboxInfo(in);
  }

  public PropertyRecordTable(PoiDocumentStream in, int byteCount) throws EOFStreamException
  {
    super(in, byteCount);
  }
  
  public PropertyRecordTable()
  {
    
  }

  @Override
  public int getDataSize()
  {
    return TextboxInfo.getDataSize();
  }

  
}
