package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.util.ArrayList;

public class StringTable
{
  protected ArrayList<String> strings = new ArrayList<String>();

  public StringTable()
  {
    
  }
  
  public StringTable(PoiDocumentStream in, int byteCount) throws EOFStreamException
  {
    while (byteCount >= 2)
    {
      // grab the count of characters we're to read
      int count = in.readUnsignedShort();
      byteCount -= 2;

      if (count > 0)
      {
        strings.add(in.readCharString(count));
        byteCount -= count * 2;
      }
      else
        // an empty string is its count alone
        strings.add("");
    }
  }
  
  public int addString(String string)
  {
    strings.add(string);

    // return 0-based index
    return strings.size() - 1; 
  }
  
  public String getString(int index)
  {
    String string;
    if (index >= 0 && index < strings.size())
      string = strings.get(index);
    else
    {
      string = null;
      assert(false);
    }
    return string;
  }

  public int size()
  {
    return strings.size();
  }

  /**
   * Writes every string of this table and returns the number of bytes written.
   */
  public int write(OLEOutputStream2 out) throws IOException
  {
    int bytesWritten = 0;
    for (int i = 0; i < strings.size(); i++)
    {
      bytesWritten += out.writeCountedString(strings.get(i));
    }
    return bytesWritten;
  }


  
}
