/*
 * Holds a chart series line format as five public fields, read from a record stream in a fixed
 * order and written back as a 16-byte little-endian record with a 4-byte header. The copy method
 * backs clone and both override hooks, so each of them yields a separate record with the same
 * field values. getArgb turns the stored color into an opaque ARGB value.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.hssf.comment.q;
import org.apache.poi.util.LittleEndian;

public final class SeriesLineFormatRecord extends Record implements Cloneable
{
  /**
   * The serializer writes this id as the first two header bytes, and bzs returns it.
   */
  public final static short   sid                               = 0x1007;

    public int   m_color;
    public short m_line;
    public short m_weight;
    public short m_flags;
    public short m_colIndex;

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

    public SeriesLineFormatRecord()
    {
        m_color = 0;
        m_line = 0;
        m_weight = 0;
        m_flags = 0;
        m_colIndex = 0;
    }

  public void setLine(short m_line)
    {
        this.m_line = m_line;
    }

  public void setColor(int m_color)
    {
        this.m_color = m_color;
    }

  public void setWeight(short m_weight)
    {
        this.m_weight = m_weight;
    }

  public void setFlags(short m_flags)
    {
        this.m_flags = m_flags;
    }

  public void setColIndex(short m_colIndex)
    {
        this.m_colIndex = m_colIndex;
    }


    /**
     * Constructs a SeriesLineFormatRecord record and sets its fields appropriately.
     *
     * @param in the RecordInputStream to read the record from
     */
    public SeriesLineFormatRecord(RecordInputStream in)
    {
        // The fields must be read in the same order that the write method emits them: a 4-byte
        // color, then four 2-byte values, 12 body bytes in all.
        m_color = in.readInt();
        m_line = in.readShort();
        m_weight = in.readShort();
        m_flags = in.readShort();
        m_colIndex = in.readShort();
    }

    /**
     * Converts the stored 0x00BBGGRR color to an opaque ARGB value.
     */
    public int getArgb()
    {
        // The top byte of m_color is dropped and the red and blue bytes swap places; for example,
        // 0x00112233 gives 0x11 | 0x2200 | 0x330000 | 0xFF000000 = 0xFF332211.
        return 0xFF000000 | ((m_color & 0xff0000) >> 16) | (m_color & 0xff00) | ((m_color & 0xff) << 16);
    }

    @Override
    public short bzs()
    {
        return sid;
    }

    @Override
    public int a(int offset, byte[] data, q encCtx)
    {
        // The caller must supply at least aFJ() bytes from offset; the header is written first,
        // then the body from offset + 4.
        int pOffset = offset;

        LittleEndian.a(data, 0 + pOffset, sid);
        // The length field excludes the 4-byte header, so it holds 16 - 4 = 12.
        LittleEndian.a(data, 2 + pOffset, (short) (aFJ() - 4));

        pOffset += 4;

        LittleEndian.E(data, pOffset, m_color);
        pOffset+=4;

        LittleEndian.E(data, pOffset, m_line);
        pOffset+=2;

        LittleEndian.a(data, pOffset, m_weight);
        pOffset+=2;

        LittleEndian.a(data, pOffset, m_flags);
        pOffset+=2;

        LittleEndian.a(data, pOffset, m_colIndex);

        return aFJ();
    }

    @Override
    public final int aFJ()
    {
        // The size is 4 header bytes, 4 color bytes and four 2-byte fields: 4 + 4 + 8 = 16.
        return 0x10;
    }

    @Override
    public final String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "[" ).append( "SeriesLineFormatRecord" ).append( "] (0x" ).append( Integer.toHexString( sid ).toUpperCase() + ")\n" );

        sb.append( "m_color" ).append( " = " )
            .append( "0x" ).append( org.apache.poi.util.e.LZ( m_color ) )
            .append( "      " );
        sb.append( "m_line" ).append( " = " )
            .append( "0x" ).append( org.apache.poi.util.e.dU( m_line ) )
            .append( "      " );
        sb.append( "m_weight" ).append( " = " )
            .append( "0x" ).append( org.apache.poi.util.e.dU( m_weight ) )
            .append( "      " );
        sb.append( "m_flags" ).append( " = " )
            .append( "0x" ).append( org.apache.poi.util.e.dU( m_flags ) )
            .append( "      " );
        sb.append( "m_colIndex" ).append( " = " )
            .append( "0x" ).append( org.apache.poi.util.e.dU( m_colIndex ) )
            .append( "      " );

        sb.append( "[/" ).append( "SeriesLineFormatRecord" ).append( "]" ).append( "\n" );
        return sb.toString();
    }

  public SeriesLineFormatRecord copy()
  {
      // Every field is a primitive, so the copy shares no state with this record.
      SeriesLineFormatRecord rec = new SeriesLineFormatRecord();
      rec.m_color = this.m_color;
      rec.m_line = this.m_line;
      rec.m_weight = this.m_weight;
      rec.m_flags = this.m_flags;
      rec.m_colIndex = this.m_colIndex;
      return rec;
  }
}
