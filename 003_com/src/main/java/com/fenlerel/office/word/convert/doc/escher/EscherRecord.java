/*
 * Base of all records: it holds the header and leaves reading, writing and the data size to
 * subclasses. A record is written as its header followed by its data. Its full size is the 8-byte
 * header plus getDataSize, and containers sum these full sizes for their own size. toString prints
 * the class name and the record id in hex through POI's HexDump.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.Serializable;

import org.apache.poi.util.HexDump;

public abstract class EscherRecord
  implements Serializable
{
  private static final long serialVersionUID = 3990397727837256550L;
  protected EscherHeader _header;

  public EscherRecord(EscherHeader header)
  {
    // A null header fails here only when assertions are enabled.
    assert (header != null);
    this._header = header;
  }

  public abstract int getDataSize();

  public short getInstance()
  {
    return this._header.getInstance();
  }

  public short getRecordId()
  {
    return this._header.getRecordId();
  }

  public final int getRecordSize()
  {
    // For example, an EscherRectRecord counts 8 + 16 = 24 bytes.
    return EscherHeader.getHeaderSize() + getDataSize();
  }

  public abstract void readData(PoiDocumentStream stream)
    throws EOFStreamException;

  public String toString()
  {
    return toString("");
  }

  public String toString(String indent)
  {
    String newLine = System.getProperty("line.separator");
    return indent + getClass().getSimpleName() + "[" + HexDump.toHex(this._header._recordId) + "]" + newLine;
  }

  public abstract void writeData(OLEOutputStream2 out)
    throws IOException;

  public void writeHeader(OLEOutputStream2 out)
    throws IOException
  {
    this._header.writeHeader(out);
  }
}
