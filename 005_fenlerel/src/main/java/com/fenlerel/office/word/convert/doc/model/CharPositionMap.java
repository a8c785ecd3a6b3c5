/*
 * Keeps a run table of character positions with one int value per run. positions holds one more
 * entry than values, so run i spans positions i up to i+1. It is read as all positions and then
 * all values, searched linearly by getIndex, extended by append, and written back in the order it
 * was read.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.word.convert.doc.BadWordFormatException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class CharPositionMap
{
  public IntArrayList positions;
  public IntArrayList values;
  
  public CharPositionMap(int pos)
  {
    positions = new IntArrayList();
    values = new IntArrayList();
    positions.add(pos);    
  }
  
  public CharPositionMap(PoiDocumentStream bookReader, int len) throws EOFStreamException
  {
    int bytesRemaining = len;
    bytesRemaining -= 4;
    // Each run costs 8 bytes after the leading extra position: len 20 gives (20-4)/8 = 2 values
    // and 3 positions. Integer division truncates, so len 0 still reads one position.
    int num = (bytesRemaining) / (8);
    if (num < 0)
      throw (new BadWordFormatException());
    positions = new IntArrayList(num + 1);
    values = new IntArrayList(num);
    for (int i = 0; i < num + 1; i++) 
    {
      positions.add(bookReader.getInt());
    }
    for (int i = 0; i < num; i++)
    {
      values.add(bookReader.getInt());                
    }
  }

  public int getIndex( int cp )
  {
    // Runs are half-open: with positions 0, 10, 20, cp 10 gives 1, while cp 20 or cp -1 gives -1.
    for (int i = 0; i < positions.size() - 1; i++)
    {
      if (positions.get(i) <= cp && cp < positions.get(i + 1))
      {
        return i;
      }
    }
    return -1;
  }

  public int write(OLEOutputStream2 out) throws IOException
  {
    for (int i = 0; i < positions.size(); i++) 
    {
      out.writeDword(positions.get(i));
    }
      
    for (int i = 0; i < values.size(); i++) 
    {
      out.writeDword(values.get(i));
    }
    return (positions.size() + values.size()) * 4;
  }

  public void append(int nCP, int nBF)
  {
    positions.add(nCP);
    values.add(nBF);
  }

  
}
