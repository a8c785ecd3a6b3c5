/*
 * Parses a table of character-position boundaries with one FormatRecord per block. It then maps a
 * character position to its block by binary search over the boundaries.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import com.fenlerel.office.word.convert.doc.BadWordFormatException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;

import java.util.Arrays;

public class FormattedRangeTable
{
  public FormatRecord[] entries;
  public int[] cpBoundaries;

  public FormattedRangeTable()
  {
  }
  
  public FormattedRangeTable(PoiDocumentStream in) throws EOFStreamException
  {
    int bytesRemaining = in.getInt();
    bytesRemaining -= 4;

    // A leading int byte count gives the size; after subtracting 4, each entry takes 12 bytes. A
    // count of 28 gives 2 records and 3 boundaries, and any count below 16 throws.
    int len = bytesRemaining / 12;
    if (len <= 0)
      throw (new BadWordFormatException());
    entries = new FormatRecord[len];
    cpBoundaries = new int[len + 1];
    for (int entry = 0; entry < len + 1; ++entry)
    {
      cpBoundaries[entry] = in.getInt();
    }
    for (int entry = 0; entry < len; ++entry)
    {
      entries[entry] = new FormatRecord(in);
    }
  }

  /*
   * Scans the table boundaries, compares to the input position, and determines
   * which index the position lies within.
   * 
   * *** this function does a binary search.
   */
  public int findBlockIndex(int nCharPosition)
  {
    int index = Arrays.binarySearch(cpBoundaries, nCharPosition);
    if (index < 0)
    {
      // A miss returns -(insertion point)-1, so these two steps yield the insertion point minus
      // one: searching 15 in 0, 10, 20 returns -3, giving block 1.
      index += 2;
      index = -index;
    }
    return index;
  }
  
}
