package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class CharEndRecord
{
  int endIndex;
  short extra;
  
  public CharEndRecord(int endIndex)
  {
    this.endIndex = endIndex;
  }

  public CharEndRecord(DocumentStream in)
  {
    endIndex = in.readInt();
    extra = in.getShort();
  }
  
  public int getEndIndex()
  {
    return endIndex;
  }

  public int write(OLEOutputStream2 out)
  {
    out.writeWord(endIndex);
    out.writeWord(0);
    return 4;
  }
  
}
