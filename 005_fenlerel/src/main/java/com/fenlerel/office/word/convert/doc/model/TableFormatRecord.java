package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.DocumentStream;

public class TableFormatRecord extends OffsetList
{
  
  public TableFormatRecord(DocumentStream data, int datasize)
  {
    super(data, datasize);
  }

  public TableFormatRecord()
  {
    
  }
  
}
