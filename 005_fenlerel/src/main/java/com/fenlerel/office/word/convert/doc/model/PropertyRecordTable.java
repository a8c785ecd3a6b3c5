package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class PropertyRecordTable extends ItemList
{
  @Override
  protected int writeItem(OLEOutputStream2 out, Object item)
  {
    return writeRecord(out, (TextboxInfo) item);
  }

  @Override
  protected Object readItem(DocumentStream in)
  {
    return createRecord(in);
  }

  protected int writeRecord(OLEOutputStream2 out, TextboxInfo item)
  {
    int bytesWritten = item.write(out);
    return bytesWritten;
    
  }

  protected TextboxInfo createRecord(DocumentStream in)
  {
    TextboxInfo item = new TextboxInfo(in);
    return item;
  }

  public PropertyRecordTable(DocumentStream in, int byteCount)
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
