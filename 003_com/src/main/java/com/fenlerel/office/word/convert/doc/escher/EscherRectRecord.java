/*
 * Rectangle record of four 32-bit values stored as left, top, right, bottom, in that order on both
 * read and write. Its data size is fixed at 16 bytes whatever the header says. The second
 * constructor takes the values in that stored order, not in the order the fields are declared.
 * toString lists each value on its own line, one space deeper than the record line.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;

public class EscherRectRecord extends EscherRecord
{
  private static final long serialVersionUID = 7745851206829186423L;
  protected int _xLeft;
  protected int _xRight;
  protected int _yBottom;
  protected int _yTop;

  public EscherRectRecord(EscherHeader header)
  {
    super(header);
  }

  public EscherRectRecord(EscherHeader header, int left, int top, int right, int bottom)
  {
    super(header);
    this._xLeft = left;
    this._yTop = top;
    this._xRight = right;
    this._yBottom = bottom;
  }

  public int getBottom()
  {
    return this._yBottom;
  }

  public int getDataSize()
  {
    // Fixed at four 4-byte values, independent of the header's size field.
    return 16;
  }

  public int getLeft()
  {
    return this._xLeft;
  }

  public int getRight()
  {
    return this._xRight;
  }

  public int getTop()
  {
    return this._yTop;
  }

  public void readData(PoiDocumentStream stream)
    throws EOFStreamException
  {
    // The read order must match writeData: left, top, right, bottom.
    this._xLeft = stream.getInt();
    this._yTop = stream.getInt();
    this._xRight = stream.getInt();
    this._yBottom = stream.getInt();
  }

  public String toString(String indent)
  {
    String newLine = System.getProperty("line.separator");
    String recordText = super.toString(indent);
    String fieldIndent = indent + " ";
    String withLeft = recordText + fieldIndent + "_xLeft: " + this._xLeft + newLine;
    String withTop = withLeft + fieldIndent + "_yTop: " + this._yTop + newLine;
    String withRight = withTop + fieldIndent + "_xRight: " + this._xRight + newLine;
    return withRight + fieldIndent + "_yBottom: " + this._yBottom + newLine;
  }

  public void writeData(OLEOutputStream2 out)
    throws IOException
  {
    out.writeDword(this._xLeft);
    out.writeDword(this._yTop);
    out.writeDword(this._xRight);
    out.writeDword(this._yBottom);
  }
}
