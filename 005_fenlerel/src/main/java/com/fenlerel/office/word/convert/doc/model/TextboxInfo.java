/*
 * A fixed 22-byte record of five 32-bit fields and one 16-bit field, read and written in the same
 * order; write returns getDataSize as its byte count.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class TextboxInfo
{
  private int _cTxbx;
  private int reserved1;
  private short flags;
  private int reserved2;
  private int lid;
  private int reserved3;

  public TextboxInfo()
  {
    // The no-argument form sets _cTxbx to -1, while the numbered form sets it to 1 and stores the
    // given id in lid.
    this._cTxbx = -1;
    this.reserved1 = 0;
    this.flags = 0;
    this.reserved2 = 0;
    this.lid = 0;
    this.reserved3 = 0;
  }

  public TextboxInfo(int nextTextboxId) {
    this._cTxbx = 1;
    this.reserved1 = 0;
    this.flags = 0;
    this.reserved2 = 0;
    this.lid = nextTextboxId;
    this.reserved3 = 0;
  }

  public TextboxInfo(PoiDocumentStream istr) throws EOFStreamException
  {
    this._cTxbx = istr.getInt();
    this.reserved1 = istr.getInt();
    this.flags = istr.getShort();
    this.reserved2 = istr.getInt();
    this.lid = istr.getInt();
    this.reserved3 = istr.getInt();
  }

  public int write(OLEOutputStream2 ostr) throws IOException
  {
    // The fields take 4+4+2+4+4+4 bytes in this order, which gives the 22 returned below.
    ostr.writeDword(this._cTxbx);
    ostr.writeDword(this.reserved1);
    ostr.writeShort(this.flags);
    ostr.writeDword(this.reserved2);
    ostr.writeDword(this.lid);
    ostr.writeDword(this.reserved3);

    return getDataSize();
  }

  public static int getDataSize()
  {
    return 22;
  }
}
