/*
 * Finds the piece table in a stream of tagged blocks and parses it into a FormattedRangeTable; the
 * no-argument constructor gives an empty table instead.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import com.fenlerel.office.word.convert.doc.BadWordFormatException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;

public class PieceTableReader
{
  protected FormattedRangeTable pieceTable;

  public PieceTableReader()
  {
    this.pieceTable = new FormattedRangeTable();
  }

  public PieceTableReader(PoiDocumentStream istr) throws EOFStreamException {
    byte b;
    // skip property blocks (type 1) until the piece table (type 2)
    for (b = istr.readByte(); b == 1; b = istr.readByte())
    {
      // Each skipped block is a 16-bit length followed by that many bytes.
      short clxt = istr.getShort();
      istr.seek(IOLEDataStream.SeekType.current, clxt);
    }

    // Any tag other than 1 or 2 ends the scan as a format error.
    if (b != 2)
    {
      throw new BadWordFormatException("The text piece table is corrupted");
    }

    this.pieceTable = new FormattedRangeTable(istr);
  }

  public FormattedRangeTable getPieceTable()
  {
    return this.pieceTable;
  }
}
