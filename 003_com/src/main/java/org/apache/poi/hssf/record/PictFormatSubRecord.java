/*
 * Holds one 16-bit format type as a sub-record with id 7. The value is read from a
 * RecordInputStream and written as a fixed six-byte block of id, body length and value. bbv
 * returns a field-by-field copy, and aUk, aUl and clone all return that copy, so any field added
 * here must also be copied in bbv.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.HexDump;
import org.apache.poi.util.LittleEndian;

public class PictFormatSubRecord
  extends SubRecord
  implements Cloneable
{
  public static final short sid = 7;
  /**
   * Keeps -1 unless the stream constructor replaces it.
   */
  protected short _formatType = -1;
  
  public PictFormatSubRecord() {}
  
  public PictFormatSubRecord(RecordInputStream in)
  {
    this._formatType = in.readShort();
  }
  
  @Override
  public short getSid()
  {
    return sid;
  }
  
  @Override
  public Record aUk()
  {
    return bbv();
  }
  
  @Override
  public RecordBase aUl()
  {
    return bbv();
  }
  
  @Override
  public int getRecordSize()
  {
    // Four header bytes plus the two-byte format type. serialize uses this value both for the
    // length field and for its return value.
    return 6;
  }
  
  public PictFormatSubRecord bbv()
  {
    PictFormatSubRecord rec = new PictFormatSubRecord();
    
    rec._formatType = this._formatType;
    return rec;
  }
  
  @Override
  public Object clone()
  {
    return bbv();
  }
  
  @Override
  public int serialize(int offset, byte[] data)
  {
    LittleEndian.putShort(data, offset + 0, sid);
    
    LittleEndian.putShort(data, offset + 2, (short)(getRecordSize() - 4));
    
    LittleEndian.putShort(data, offset + 4, this._formatType);
    return getRecordSize();
  }
  
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    
    buffer.append("[ftCf]");
    buffer.append("  formatType = ").append(HexDump.toHex(this._formatType));
    buffer.append("[/ftCf]");
    return buffer.toString();
  }
}
