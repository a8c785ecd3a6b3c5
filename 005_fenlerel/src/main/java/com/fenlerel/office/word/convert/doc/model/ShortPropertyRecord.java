/*
 * Reads and writes a six-byte record that carries one short value. The two shorts after it are
 * skipped when read and written as zero, so write always returns 6.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class ShortPropertyRecord
{
  short value;
  
  public ShortPropertyRecord(short value)
  {
    this.value = value;
  }
  
  public ShortPropertyRecord(PoiDocumentStream in) throws EOFStreamException
  {
    value = in.getShort();
    // Skip the two trailing shorts of the record.
    in.getShort();
    in.getShort();
  }

  public int write(OLEOutputStream2 out) throws IOException
  {
    out.writeShort(value);
    out.writeShort((short)0);
    out.writeShort((short)0);
    return 6;
  }

  
}
