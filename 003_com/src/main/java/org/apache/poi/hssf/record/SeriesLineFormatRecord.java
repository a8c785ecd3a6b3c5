/*
 * Holds a chart series' line formatting as a record with id 4103 and a fixed size of 16 bytes: a
 * 32-bit colour plus line, weight, flags and colour-index shorts. The stream constructor reads
 * these fields for the body that serialize writes after the four-byte header. bcW makes the
 * field-by-field copy that aUk, aUl and clone all return. bcV turns the stored colour into an int
 * with the alpha byte set. Fields are public and can also be set through the short setters and
 * setColor.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.HexDump;
import org.apache.poi.util.LittleEndian;

public final class SeriesLineFormatRecord
  extends Record
  implements Cloneable
{
  public static final short sid = 4103;
  public int m_color = 0;
  public short m_line = 0;
  public short m_weight = 0;
  public short m_flags = 0;
  public short m_colIndex = 0;
  
  public SeriesLineFormatRecord() {}
  
  /**
   * Reads 12 body bytes in all: the colour int first, then four shorts in field order.
   */
  public SeriesLineFormatRecord(RecordInputStream ris)
  {
    this.m_color = ris.readInt();
    
    this.m_line = ris.readShort();
    
    this.m_weight = ris.readShort();
    
    this.m_flags = ris.readShort();
    
    this.m_colIndex = ris.readShort();
  }
  
  @Override
  public short getSid()
  {
    return sid;
  }
  
  @Override
  public Record aUk()
  {
    return bcW();
  }
  
  @Override
  public RecordBase aUl()
  {
    return bcW();
  }
  
  @Override
  public final int getRecordSize()
  {
    // Four header bytes plus a 12-byte body.
    return 16;
  }
  
  // Swaps the red and blue bytes of the stored colour and sets full alpha.
  public int bcV()
  {
    // For example, a stored 0x00112233 yields 0xFF332211. The 0x11 moves to the low byte, 0x22
    // stays in the middle and 0x33 moves up to the third byte.
    return 0xFF000000 | (this.m_color & 0xFF0000) >> 16 | this.m_color & 0xFF00 | (this.m_color & 0xFF) << 16;
  }
  
  /**
   * Any new field must be copied here, since aUk, aUl and clone all rely on this method.
   */
  public SeriesLineFormatRecord bcW()
  {
    SeriesLineFormatRecord rec = new SeriesLineFormatRecord();
    
    rec.m_color = this.m_color;
    rec.m_line = this.m_line;
    rec.m_weight = this.m_weight;
    rec.m_flags = this.m_flags;
    rec.m_colIndex = this.m_colIndex;
    return rec;
  }
  
  public void cD(short line)
  {
    this.m_line = line;
  }
  
  public void cE(short weight)
  {
    this.m_weight = weight;
  }
  
  public void cF(short flags)
  {
    this.m_flags = flags;
  }
  
  public void cG(short colIndex)
  {
    this.m_colIndex = colIndex;
  }
  
  @Override
  public Object clone()
  {
    return bcW();
  }
  
  @Override
  public final int serialize(int offset, byte[] data)
  {
    LittleEndian.putShort(data, 0 + offset, sid);
    
    // The length field leaves out the header, so it is 12.
    LittleEndian.putShort(data, 2 + offset, (short)(getRecordSize() - 4));
    
    LittleEndian.putInt(data, 4 + 0 + offset, this.m_color);
    
    LittleEndian.putInt(data, 8 + 0 + offset, this.m_line);
    
    LittleEndian.putShort(data, 10 + 0 + offset, this.m_weight);
    
    LittleEndian.putShort(data, 12 + 0 + offset, this.m_flags);
    
    LittleEndian.putShort(data, 14 + offset + 0, this.m_colIndex);
    return getRecordSize();
  }
  
  public void setColor(int c)
  {
    this.m_color = c;
  }
  
  @Override
  public final String toString()
  {
    StringBuffer buffer = new StringBuffer();
    
    buffer.append("[").append("SeriesLineFormatRecord").append("] (0x");
    
    buffer.append(Integer.toHexString(sid).toUpperCase() + ")" + "\n");
    
    buffer.append("m_color = ").append("0x").append(HexDump.toHex(this.m_color));
    
    buffer.append("      ");
    
    buffer.append("m_line = ").append("0x").append(HexDump.toHex(this.m_line));
    
    buffer.append("      ");
    
    buffer.append("m_weight = ").append("0x").append(HexDump.toHex(this.m_weight));
    
    buffer.append("      ");
    
    buffer.append("m_flags = ").append("0x").append(HexDump.toHex(this.m_flags));
    
    buffer.append("      ");
    
    buffer.append("m_colIndex = ").append("0x").append(HexDump.toHex(this.m_colIndex));
    
    buffer.append("      ");
    buffer.append("[/").append("SeriesLineFormatRecord").append("]" + "\n");
    
    return buffer.toString();
  }
}
