/*
 * Eight-byte record header with three fields, read and written in this order: a 16-bit options
 * word, a 16-bit record id and a 32-bit data size. The options word holds a 4-bit version in its
 * low bits and the instance above them. The size is the last field, so writers patch it four bytes
 * before the record's data.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.Serializable;

public class EscherHeader
  implements Serializable
{
  private static final long serialVersionUID = -2883376366527971073L;
  protected short _options;
  protected short _recordId;
  protected int _size;

  public EscherHeader(byte version, short instance, short recordId, int size)
  {
    // For example, version 15 and instance 2 give options 0x2F; any higher bits of version are
    // dropped.
    this._options = (short)(version & 0xF);
    this._options = (short)(this._options | instance << 4);
    this._recordId = recordId;
    this._size = size;
  }

  public EscherHeader(PoiDocumentStream stream)
    throws EOFStreamException
  {
    readHeader(stream);
  }

  public EscherHeader(short instance, short recordId, int size)
  {
    this((byte)0, instance, recordId, size);
  }

  public static final int getHeaderSize()
  {
    return 8;
  }

  public final boolean isContainer()
  {
    // A version nibble of 15 marks a container record.
    return (0xF & this._options) == 15;
  }

  public final short getRecordId()
  {
    return this._recordId;
  }

  public final short getInstance()
  {
    // The shift keeps the sign, so an instance with its twelfth bit set reads back negative.
    return (short)(this._options >> 4);
  }

  protected void readHeader(PoiDocumentStream stream)
    throws EOFStreamException
  {
    this._options = stream.getShort();
    this._recordId = stream.getShort();
    this._size = stream.getInt();
  }

  protected void writeHeader(OLEOutputStream2 out)
    throws IOException
  {
    out.writeShort(this._options);
    out.writeShort(this._recordId);
    out.writeDword(this._size);
  }

  public final int getSize()
  {
    return this._size;
  }

  public void setSize(int size)
  {
    this._size = size;
  }

  public final void setInstance(short instance)
  {
    // Keeps the version nibble and replaces the instance bits.
    this._options = (short)(this._options & 0xF);
    this._options = (short)(this._options | instance << 4);
  }
}
