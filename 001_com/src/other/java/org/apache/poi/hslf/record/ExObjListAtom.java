package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * ExObjListAtom.
 */
public class ExObjListAtom extends bl
{

  /** Header, as an array of 8 bytes */
  private byte[] header;
  /** Data, which this atom joyfully puts straight into... */
  private byte[] _data;

  /**
   * Create a new ExObjListAtom, with blank data
   */
  protected ExObjListAtom() {
    header = new byte[8];
    _data = new byte[4];

    // Size for us is fixed at 4
    
    // Set our header
    LittleEndian.a(header,2,(short)bqu());
    LittleEndian.E(header,4,_data.length);
  }

  /**
   * Create a ExObjListAtom from a pre-existing one
   */
  protected ExObjListAtom(byte[] source, int start, int len) {
    header = new byte[8];
    System.arraycopy(source, start, header, 0, 8);
    _data = new byte[len-8];
    System.arraycopy(source, start+8, _data, 0, len-8);

    if(_data.length < 4) {
      throw new IllegalArgumentException("The length of the data for a ExObjListAtom must be at least 4 bytes, but was only " + _data.length);
    }
  }

  /**
   * Return object id counter
   *
   * @return the object id counter
   */
  public long getObjectIdCounter()
  {
      return LittleEndian.T(_data, 0);
  }

  /**
   * Sets the object id counter.
   * @param objectIDCounter the new counter value
   */
  public void setObjectIdCounter(int objectIDCounter){
    LittleEndian.E(_data, 0, objectIDCounter);
  }

  /**
   * Fetch the RecordType for this Record
   *
   * @return the RecordType for this Record
   */
  @Override
  public long bqu() { return bn.ExObjListAtom.fcF; }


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
   * Return the length of the record.
   *
   * @return length of the record in bytes
   */
  @Override
  public int getSize() {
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
