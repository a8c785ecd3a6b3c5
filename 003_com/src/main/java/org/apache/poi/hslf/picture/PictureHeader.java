/*
 * Holds the 34-byte header of a compressed picture record and converts it to and from bytes in
 * little-endian order, with optional RC4 processing from block 0. In this layout dataSize sits at
 * 0, the bounds at 4 to 19, the extent at 20 to 27, the flags at 28, then two single bytes at 32
 * and 33.
 */
package org.apache.poi.hslf.picture;

import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.io.OutputStream;

import com.fenlerel.office.crypto.Rc4CipherState;
import com.fenlerel.office.crypto.Rc4Key;
import org.apache.poi.util.LittleEndian;

public class PictureHeader
{
  public Rect bounds;
  public int dataSize;
  public Point extent;
  public int flags;
  public int mode;
  /**
   * Defaults to 0xFE until read replaces it.
   */
  public int filter = 0xFE;

  public void write(OutputStream stream, Rc4Key key) throws IOException
  {
    byte[] data = new byte[34];
    LittleEndian.r(data, 0, this.dataSize);
    LittleEndian.r(data, 4, this.bounds.left);
    LittleEndian.r(data, 8, this.bounds.top);
    LittleEndian.r(data, 12, this.bounds.right);
    LittleEndian.r(data, 16, this.bounds.bottom);
    LittleEndian.r(data, 20, this.extent.x);
    LittleEndian.r(data, 24, this.extent.y);
    LittleEndian.r(data, 28, this.flags);
    // Byte 32 is always written as 0, and filter goes in byte 33.
    data[32] = 0;
    data[33] = (byte)this.filter;
    
    if (key != null)
    {
      Rc4CipherState state = new Rc4CipherState(key);
      state.setBlockIndex(0);
      // The whole 34-byte buffer is encrypted starting at block 0 before it is written.
      state.cryptAll(data);
    }
    stream.write(data);
  }

  /**
   * When a key is given, the caller's array is decrypted in place, so data is changed by this
   * call.
   */
  public void read(byte[] data, int offset, Rc4Key key)
  {
    if (key != null)
    {
      Rc4CipherState cipherState = new Rc4CipherState(key);
      cipherState.setBlockIndex(0);
      cipherState.crypt(data, offset, 34);        
    }
    this.dataSize = LittleEndian.Q(data, offset);
    offset += 4;
    this.bounds = new Rect(LittleEndian.Q(data, offset), LittleEndian.Q(data, offset + 4), LittleEndian.Q(data, offset + 8), LittleEndian.Q(data, offset + 12));
    offset += 16;
    this.extent = new Point(LittleEndian.Q(data, offset), LittleEndian.Q(data, offset + 4));
    offset += 8;
    this.flags = LittleEndian.Q(data, offset);
    offset += 4;
    // mode and filter are read one byte each, after four 4-byte fields.
    this.mode = LittleEndian.W(data, offset);
    offset += 1;
    this.filter = LittleEndian.W(data, offset);
    offset += 1;
  }
}
