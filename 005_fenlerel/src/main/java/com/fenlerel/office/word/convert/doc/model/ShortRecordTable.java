package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class ShortRecordTable extends ItemList
{
  @Override
  protected int writeItem(OLEOutputStream2 out, Object item)
  {
    return writeShortRecord(out, (ShortPropertyRecord) item);
  }

  @Override
  protected Object readItem(DocumentStream data)
  {
    return createEntry(data);
  }

  protected ShortPropertyRecord createEntry(DocumentStream data)
  {
    ShortPropertyRecord rec = new ShortPropertyRecord(data);
    return rec;
  }
  
  protected int writeShortRecord(OLEOutputStream2 out, ShortPropertyRecord entry)
  {
    return entry.write(out);
  }

  
}
