/*
 * Holds one four-byte record: an unsigned 16-bit end index followed by a 16-bit word. It is either
 * read from a document stream or built from an index alone, and written back in the same layout.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class CharEndRecord
{
  int endIndex;
  short extra;
  
  public CharEndRecord(int endIndex)
  {
    this.endIndex = endIndex;
  }

  public CharEndRecord(PoiDocumentStream in) throws EOFStreamException
  {
    endIndex = in.readUnsignedShort();
    extra = in.getShort();
  }
  
  public int getEndIndex()
  {
    return endIndex;
  }

  public int write(OLEOutputStream2 out) throws IOException
  {
    out.writeWord(endIndex);
    // The second word is always written as zero, whatever was read into extra.
    out.writeWord(0);
    return 4;
  }
  
}
