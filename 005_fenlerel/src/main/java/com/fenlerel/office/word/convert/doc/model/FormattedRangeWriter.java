/*
 * Collects run start positions and the FormatRecords built by append, then writes them as a marker
 * byte, a dword byte count, all positions and all records. The seeded 0 keeps positions one longer
 * than entries, which write relies on.
 */
package com.fenlerel.office.word.convert.doc.model;

import java.io.IOException;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.util.ArrayList;

public class FormattedRangeWriter
{
  public IntArrayList positions = new IntArrayList();
  public ArrayList<FormatRecord> entries = new ArrayList<FormatRecord> ();

  public FormattedRangeWriter()
  {
    positions.add(0);    
  }

  public int write(OLEOutputStream2 out) throws IOException
  {
    out.writeByte((byte) 0x02);
    int len = entries.size();
    // (len + 1) ints for cp
    int bcLen = len * FormatRecord.getSize() + (len + 1) * 4;
    out.writeDword(bcLen);
    for (int i = 0; i < len + 1; i++) 
    {
      out.writeDword(positions.get(i));
    }
    for (int i = 0; i < len; i++)
    {
      entries.get(i).write(out);
    }
    // Adds 5 for the marker byte and the count dword, neither of which bcLen includes.
    return bcLen + 5;
  }
  
  public void append(int position, int pnBF)
  {
    positions.add(position);
    FormatRecord rec = new FormatRecord(pnBF, true);
    entries.add(rec);
  }

  
}
