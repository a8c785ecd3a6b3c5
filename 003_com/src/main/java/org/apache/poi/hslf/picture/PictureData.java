/*
 * Base for picture records located by an offset and a length within the slide show's picture
 * stream. create selects the subclass from the record type. openRecordStream gives subclasses a
 * stream limited to the record's bytes, decrypted when the document supplies an Rc4Key, and PC and
 * PE read from it. The key is taken from the document once, when the record is constructed.
 */
package org.apache.poi.hslf.picture;

import android.util.Log;

import com.fenlerel.LimitedInputStream;
import com.fenlerel.office.crypto.DecryptingInputStream;
import com.fenlerel.office.crypto.Rc4Key;
import com.fenlerel.office.exceptions.FileCorruptedException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.c.a;
import org.apache.poi.poifs.POIFSException;

public abstract class PictureData extends a
{
  private HSLFSlideShow document;
  private int offset;
  private int length;
  /**
   * Null when the document returns no key, in which case streams are read without decryption.
   */
  private Rc4Key key;
  
  protected PictureData(HSLFSlideShow document, int offset, int length, a parent)
  {
    super(parent);
    this.document = document;
    this.offset = offset;
    this.length = length;
    this.key = this.document.aHP();
  }

  /**
   * Maps type minus 61464 (0xF018) to a subclass: 2 EMF, 3 WMF, 4 PNG, 5 DIB, 6 and 8 JPEG, 7 BMP.
   * Example: type 0xF01E gives 6 and a JpegPictureData. A length of zero or less, or any other
   * type, logs a warning and returns null.
   */
  public static PictureData create(int type, HSLFSlideShow document, int offset, int length, a parent)
  {
    PictureData retval = null;
    if (length > 0)
    {
      switch (type - 61464)
      {
        case 2:
          retval = new EmfPictureData(document, offset, length, parent);
          break;
        case 3:
          retval = new WmfPictureData(document, offset, length, parent);
          break;
        case 4:
          retval = new PngPictureData(document, offset, length, parent);
          break;
        case 5:
          retval = new DibPictureData(document, offset, length, parent);
          break;
        case 6:
          retval = new JpegPictureData(document, offset, length, parent);
          break;
        case 7:
          retval = new BmpPictureData(document, offset, length, parent);
          break;
        case 8:
          retval = new JpegPictureData(document, offset, length, parent);
          break;
        default:
          break;
      }
    }
    if (retval == null)
    {
      Log.w("PowerPoint", "Problem reading picture: image type " + Integer.toHexString(type) + ", on picture with length " + length + ".");
    }
    return retval;
  }
  
  @Override
  protected byte[] PC() throws IOException
  {
    byte[] data = new byte[16];
    // Returns the first 16 bytes of the record body; a short single read throws.
    if (16 != openRecordStream().read(data)) throw new FileCorruptedException();
    return data;
  }
  
  @Override
  protected int PE()
  {
    return length;
  }
    
  protected Rc4Key getKey()
  {
    return this.key;
  }

  /**
   * Opens a new stream on each call, so every caller starts at the record start. The stream is
   * capped at PE() bytes and wrapped for decryption when a key is present. A POIFSException while
   * opening is reported as FileCorruptedException.
   */
  protected InputStream openRecordStream() throws IOException
  {
    try
    {
      InputStream stream = this.document.aIb();
      // skip the 8-byte record header
      int skip = getOffset() + 8;
      if (skip != stream.skip(skip)) throw new FileCorruptedException();
      stream.mark(Integer.MAX_VALUE);
      stream = new LimitedInputStream(stream, PE());
      Rc4Key key = getKey();
      if (key != null) stream = new DecryptingInputStream(stream, key, 0);
      return stream;
    }
    catch (POIFSException e)
    {
      throw new FileCorruptedException();
    }
  }

  public int getOffset()
  {
    return this.offset;
  }
}
