/*
 * Holds a bitmap picture record. readData reads a 16-byte uid, a second 16-byte uid for the
 * instance values it lists, and a one-byte tag. It then notes where the picture bytes sit in the
 * shared stream and skips them without copying. writeData writes the same layout and takes the
 * picture from one of two places: from an attached image source, after which it patches the
 * header's size field, or from the span noted at read time, through writePictureData. getMimeType
 * maps the record id to a MIME type string.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.InputStream;

public class EscherBitmapBlipRecord extends EscherBlipRecord
{
  private static final long serialVersionUID = -5690793457085451581L;
  protected IImageSource _imageSource;
  protected byte[] _rgbUid1;
  protected byte[] _rgbUid2;

  public EscherBitmapBlipRecord(EscherHeader header)
  {
    super(header);
  }

  public EscherBitmapBlipRecord(EscherHeader header, IImageSource imageSource)
  {
    super(header);
    int instance = this._header.getInstance();
    assert (!((instance == 1131) || (instance == 1763) || (instance == 1761) || (instance == 1961)));
    // The 17 counts the uid and the tag byte; writeData adds the picture length once it has
    // streamed the image.
    this._header.setSize(17);
    this._imageSource = imageSource;
    this._rgbUid1 = createUid();
  }

  public String getMimeType()
  {
    switch (this._header.getRecordId())
    {
    default:
      return null;
    case -4067:
      return "image/jpeg";
    case -4066:
      return "image/png";
    case -4065:
      return "image/dib";
    // Id -4064 has no return of its own and falls out of the switch to the tiff result; ids not
    // listed give null.
    case -4064:
    }
    return "image/tiff";
  }

  public void readData(PoiDocumentStream stream)
    throws EOFStreamException
  {
    int size = this._header.getSize();
    this._rgbUid1 = new byte[16];
    stream.read(this._rgbUid1);
    // For example, a record size of 100 with one uid leaves 84 here, and 83 picture bytes after
    // the tag byte; with the second uid it would leave 67.
    int remaining = size - this._rgbUid1.length;
    int instance = this._header.getInstance();
    if ((instance == 1131) || (instance == 1763) || (instance == 1761) || (instance == 1961) || (instance == 1765))
    {
      this._rgbUid2 = new byte[16];
      stream.read(this._rgbUid2);
      remaining -= this._rgbUid2.length;
    }
    // skip the tag byte that precedes the picture data
    stream.readByte();
    int pictureSize = remaining - 1;
    assert (pictureSize >= 0);
    this._dataSize = pictureSize;
    // The bytes stay in the stream; the position, the length and the stream itself are kept so
    // getInputStream and writePictureData can reach them later.
    this._dataPosition = stream.position();
    stream.seek(IOLEDataStream.SeekType.current, this._dataSize);
    this.dataStream = stream;
    // This holds only if the caller limited the stream to this record, as
    // EscherContainerRecord.readData does.
    assert (stream.isAtEnd());
  }

  public byte[] getUid()
  {
    return this._rgbUid1;
  }

  public int getDataSize()
  {
    // 33 is two 16-byte uids plus the tag byte; 17 is one uid plus the tag byte.
    if (this._rgbUid2 != null)
      return this._dataSize + 33;
    return this._dataSize + 17;
  }

  public void writeData(OLEOutputStream2 out)
    throws IOException
  {
    // start is where this record's data begins, just after its header.
    long start = out.position();
    out.write(this._rgbUid1);
    int instance = this._header.getInstance();
    if ((instance == 1131) || (instance == 1763) || (instance == 1761) || (instance == 1961) || (instance == 1765))
    {
      // A record that lacks its second uid gets a random one, so the written layout matches the
      // instance.
      if (this._rgbUid2 == null)
      {
        this._rgbUid2 = new byte[16];
        this._rgbUid2 = createUid();
        assert (false);
      }
      out.write(this._rgbUid2);
    }
    // The tag byte is written as 0xFF on both paths.
    out.writeByte((byte)-1);
    if (this._imageSource != null)
    {
      InputStream input = this._imageSource.openStream();
      byte[] buffer = new byte[8192];
      int size = 0;
      try
      {
        int count;
        while ((count = input.read(buffer)) != -1)
        {
          size += count;
          out.write(buffer, 0, count);
        }
      }
      finally
      {
        input.close();
      }
      // For example, a 1000-byte image with one uid patches 1017 into the header's size field,
      // which lies four bytes before start; the seek to the end lets later records append.
      this._dataSize = size;
      // patch the record size in the header written before this data
      out.seek(OLEOutputStream2.SeekType.begin, (int)(start - 4L));
      out.writeDword(getDataSize());
      out.seek(OLEOutputStream2.SeekType.end, 0);
      return;
    }
    // Without an image source, the bytes noted by readData are copied and the header's size stays
    // as it was read.
    writePictureData(out);
  }
}
