/*
 * Holds one 16-bit flags value as a sub-record with id 8. The value is read from a
 * RecordInputStream and written as a fixed six-byte block: the id, then the body length, then the
 * flags. bbu builds a field-by-field copy, and aUk, aUl and clone all return it, so any new field
 * must also be copied there.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.HexDump;
import org.apache.poi.util.LittleEndian;

public class PictFlagsSubRecord
  extends SubRecord
  implements Cloneable
{
  public static final short sid = 8;
  /**
   * Defaults to 1 when the object is built with the no-argument constructor.
   */
  protected short _flags = 1;
  
  public PictFlagsSubRecord() {}
  
  public PictFlagsSubRecord(RecordInputStream in)
  {
    this._flags = in.readShort();
  }
  
  @Override
  public short getSid()
  {
    return sid;
  }
  
  @Override
  public Record aUk()
  {
    return bbu();
  }
  
  @Override
  public RecordBase aUl()
  {
    return bbu();
  }
  
  @Override
  public int getRecordSize()
  {
    return 6;
  }
  
  public PictFlagsSubRecord bbu()
  {
    PictFlagsSubRecord rec = new PictFlagsSubRecord();
    
    rec._flags = this._flags;
    return rec;
  }
  
  @Override
  public Object clone()
  {
    return bbu();
  }
  
  @Override
  public int serialize(int offset, byte[] data)
  {
    LittleEndian.putShort(data, offset + 0, sid);
    
    // The length field leaves out the four header bytes, so with a size of 6 it is always 2.
    LittleEndian.putShort(data, offset + 2, (short)(getRecordSize() - 4));
    
    LittleEndian.putShort(data, offset + 4, this._flags);
    return getRecordSize();
  }
  
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    
    buffer.append("[FtPioGrbit]");
    buffer.append("  lags = ").append(HexDump.toHex(this._flags));
    buffer.append("[/FtPioGrbit]");
    return buffer.toString();
  }
}
