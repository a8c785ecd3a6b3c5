package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class FixedSizeRecord extends ItemList
{
  protected int writeItem(OLEOutputStream2 str, Object record)
  {
    return writeData(str, (CharEndRecord)record);
  }

  protected Object readItem(DocumentStream istr) {
    return readData(istr);
  }

  public FixedSizeRecord(DocumentStream istr, int offsetClosed)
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

  protected CharEndRecord readData(DocumentStream istr) {
    return new CharEndRecord(istr);
  }

  protected int writeData(OLEOutputStream2 ostr, CharEndRecord rec) {
    return rec.write(ostr);
  }
}
