package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * Header atom holding an instance and a type for extended paragraph data.
 * Not quite sure what to do about these, so keeping the bytes
 *  for now...
 */
public class ExtendedParagraphHeaderAtom extends bl
{
  /** Instance */
  private int instance;
  /** Type */
  private int type;

  /** Split up header, for passing through */
  private byte[] header;
  /** Body, for passing through */
  private byte[] _data;

  /**
   * Create a ExtendedParagraphHeaderAtom one of the given instance
   * and type.
   */
  public ExtendedParagraphHeaderAtom(int instance, int type) {
    this.instance = instance;
    this.type = type;

    header = new byte[8];
    long recType = bqu();
    header[2] = (byte)recType;
    header[3] = (byte)(recType >>> 8);
    header[4] = 8;

    _data = new byte[8];
    for (int i = 0; i < 4; i++) {
      _data[i] = (byte)(instance >>> (8 * i));
      _data[4 + i] = (byte)(type >>> (8 * i));
    }
  }

  /**
   * For the Pass-through
   */
  protected ExtendedParagraphHeaderAtom( byte[] source, int start, int len )
  {
    // Get the header
    header = new byte[8];
    System.arraycopy(source,start,header,0,8);

    // Grab the body
    _data = new byte[len-8];
    System.arraycopy(source,start+8,_data,0,len-8);

    instance = LittleEndian.S(_data,0);
    type = LittleEndian.S(_data,4);
  }

  /**
   * Two of these records are equal if their instances and type is
   */
  @Override
  public boolean equals(Object o) {
    if(o instanceof ExtendedParagraphHeaderAtom) {
      ExtendedParagraphHeaderAtom e = (ExtendedParagraphHeaderAtom)o;
      if(e.getInstance() == instance && e.getType() == type) {
        return true;
      }
    }
    return false;
  }


  /**
   * Return our defined hasCode
   */
  @Override
  public int hashCode() {
    return type << (instance + 0x8);
  }

  /**
   * Returns the instance
   */
  public int getInstance() { return instance; }

  /**
   * Returns the type
   */
  public int getType() { return type; }


  /**
   * Fetch the RecordType for this Record
   *
   * @return the RecordType for this Record
   */
  @Override
  public long bqu() { return bn.ExtendedParagraphHeaderAtom.fcF; }


  /**
   * Write the contents of the record back, so it can be written
   *  to disk
   */
  @Override
  public void m(OutputStream out) {
    try {
      out.write(header);
      out.write(_data);
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Returns the record size
   * @return the record size
   */
  @Override
  public int getSize()
  {
    return header.length + _data.length;
  }

  /**
   * Rethrows the given exception without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
