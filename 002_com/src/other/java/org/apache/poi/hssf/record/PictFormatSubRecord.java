package org.apache.poi.hssf.record;

import org.apache.poi.hssf.comment.q;
import org.apache.poi.util.LittleEndian;

public class PictFormatSubRecord extends SubRecord implements Cloneable
{
  public final static short   sid                               = 0x07;
  /**
   * -1 is kept only when built by the no-argument constructor; the stream constructor and copy()
   * always overwrite it.
   */
  protected short _formatType = -1;

  /**
   * Every duplication route here goes through copy(), so a new field only needs adding there.
   */
  @Override
  public Record bzu()
  {
    return copy();
  }

  @Override
  public RecordBase bzv()
  {
    return copy();
  }

  @Override
  public Object clone()
  {
    return copy();
  }

      public PictFormatSubRecord() {}

    /**
     * Constructs a PictFormatSubRecord record and reads its format type.
     *
     * @param in the RecordInputStream to read the record from
     */
      public PictFormatSubRecord(RecordInputStream in)
      {
      this._formatType = in.readShort();
      }

      @Override
      public String toString()
      {
      StringBuffer buffer = new StringBuffer();

      buffer.append( "[ftCf]" );
      buffer.append( "  formatType = " ).append(org.apache.poi.util.e.dU(this._formatType));
      buffer.append( "[/ftCf]" );
      return buffer.toString();
      }

    /**
     * Writes this record to a byte array.
     *
     * @param offset starting offset for writing
     * @param data byte array to stream to
     * @return number of bytes written, always equal to aFJ()
     */
      @Override
      public int a(int offset, byte [] data, q encCtx)
      {
      LittleEndian.a(data,0 + offset, sid);
      // The length field excludes the 4-byte header: 6 - 4 = 2, the single format type short.
      LittleEndian.a(data,2 + offset, (short) (aFJ() - 4));
      LittleEndian.a(data,4 + offset, this._formatType);

      return aFJ();
      }

    /**
     * Returns the size of this record in bytes, including the 4-byte header.
     *
     * @return size
     */
      @Override
      public int aFJ()
      {
      // 4-byte header plus the 2-byte format type; must match what a() writes.
      return 4 + 2 ;
      }


      @Override
      public short bzs()
      {
      return sid;
      }

      public PictFormatSubRecord copy()
      {
      PictFormatSubRecord rec = new PictFormatSubRecord();
      rec._formatType=this._formatType;
      return rec;
      }

}
