/*
 * A CountedRecord subtype that adds no members; the reading constructor passes the stream and data
 * size straight to CountedRecord.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;

public class TableFormatRecord extends CountedRecord
{
  
  public TableFormatRecord(PoiDocumentStream data, int datasize) throws EOFStreamException
  {
    super(data, datasize);
  }

  public TableFormatRecord()
  {
    
  }
  
}
