/*
 * Holds a metafile picture record. readData reads a 16-byte uid, a second one for the instance
 * values it lists, and a MetafileHeader, then notes where the picture bytes lie in the stream
 * without copying them. getInputStream inflates those bytes when the header marks them as
 * compressed. writeData writes the same layout. With an attached image source it drops a leading
 * placeable header, deflates the image in memory, writes it, and then patches the record size and
 * two size fields of the metafile header. Otherwise it copies the stored bytes through
 * writePictureData.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.image.ImageInfo;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.OleSegmentInputStream;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class EscherMetafileBlipRecord extends EscherBlipRecord
{
  private static final long serialVersionUID = -8489249537908479841L;
  protected IImageSource _imageSource;
  protected byte[] _rgbUid1;
  protected byte[] _rgbUid2;
  MetafileHeader _metafileHeader;

  public EscherMetafileBlipRecord(EscherHeader header)
  {
    super(header);
    this._metafileHeader = new MetafileHeader();
  }

  public EscherMetafileBlipRecord(EscherHeader header, IImageSource imageSource, ImageInfo imageInfo)
  {
    super(header);
    int instance = this._header.getInstance();
    assert (!((instance == 981) || (instance == 535) || (instance == 1347)));
    // The 50 covers the uid and the metafile header, matching getDataSize; writeData patches in
    // the compressed length later.
    this._header.setSize(50);
    this._imageSource = imageSource;
    this._rgbUid1 = createUid();
    // The bounds run from 0,0 to the image width and height, the size is the same in EMU, and
    // compression 0 matches the deflated data that writeData produces.
    this._metafileHeader = new MetafileHeader(0, 0, imageInfo.w, imageInfo.height, UnitConverter.toEmu(imageInfo.w), UnitConverter.toEmu(imageInfo.height), (byte)0);
  }

  public InputStream getInputStream()
  {
    InputStream input;
    // A compression value of 0 means deflated bytes, which are inflated on the fly; any other
    // value returns the stored bytes as they are.
    if (this._metafileHeader._compression == 0)
      input = new InflaterInputStream(new OleSegmentInputStream(this.dataStream, this._dataPosition, this._dataSize));
    else
      input = super.getInputStream();
    return input;
  }

  public String getMimeType()
  {
    switch (this._header.getRecordId())
    {
    default:
      return null;
    case -4070:
      return "image/x-emf";
    case -4069:
      return "image/x-wmf";
    // Id -4068 falls out of the switch to the pict result; ids not listed give null.
    case -4068:
    }
    return "image/pict";
  }

  public void readData(PoiDocumentStream stream)
    throws EOFStreamException
  {
    int size = this._header.getSize();
    this._rgbUid1 = new byte[16];
    stream.read(this._rgbUid1);
    int remaining = size - this._rgbUid1.length;
    int instance = this._header.getInstance();
    if ((instance == 981) || (instance == 535) || (instance == 1347))
    {
      this._rgbUid2 = new byte[16];
      stream.read(this._rgbUid2);
      remaining -= this._rgbUid2.length;
    }
    this._metafileHeader.readData(stream);
    // The picture bytes are whatever the header size leaves after the uids and the metafile
    // header.
    remaining -= this._metafileHeader.getSize();
    assert (remaining >= 0);
    this._dataSize = remaining;
    this._dataPosition = stream.position();
    stream.seek(IOLEDataStream.SeekType.current, this._dataSize);
    this.dataStream = stream;
    assert (stream.isAtEnd());
  }

  public byte[] getUid()
  {
    return this._rgbUid1;
  }

  public int getDataSize()
  {
    // 66 and 50 are the fixed parts with two uids and with one uid.
    if (this._rgbUid2 != null)
      return this._dataSize + 66;
    return this._dataSize + 50;
  }

  public void writeData(OLEOutputStream2 out)
    throws IOException
  {
    long start = out.position();
    out.write(this._rgbUid1);
    int instance = this._header.getInstance();
    if ((instance == 981) || (instance == 535) || (instance == 1347))
    {
      assert (this._rgbUid2 != null);
      out.write(this._rgbUid2);
    }
    this._metafileHeader.writeData(out);
    if (this._imageSource != null)
    {
      InputStream input = this._imageSource.openStream();
      // dataStart marks where the compressed bytes begin, so their length can be measured from the
      // output position.
      int dataStart = (int)out.position();
      int uncompressedSize = 0;
      byte[] buffer = new byte[1024];
      ByteArrayOutputStream compressed = new ByteArrayOutputStream();
      DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
      try
      {
      // available() is only an estimate, so a stream that reports 22 bytes or fewer skips this
      // check and is compressed whole.
      if (input.available() > 22)
      {
        // a 22 byte placeable metafile header (key 0x9AC6CDD7) is dropped
        int count = input.read(buffer, 0, 22);
        // If fewer than 22 bytes were read, or the first four bytes do not match, those bytes are
        // kept as image data.
        if (!((count == 22) && (buffer[0] == -41) && (buffer[1] == -51) && (buffer[2] == -58) && (buffer[3] == -102)))
        {
          uncompressedSize += count;
          deflater.write(buffer, 0, count);
        }
      }
      int count;
      while ((count = input.read(buffer)) != -1)
      {
        if (count != -1)
        {
          uncompressedSize += count;
          deflater.write(buffer, 0, count);
        }
      }
      }
      finally
      {
        input.close();
      }
      // finish writes the deflate trailer; without it, toByteArray would return an incomplete
      // stream.
      deflater.finish();
      deflater.close();
      byte[] compressedBytes = compressed.toByteArray();
      out.write(compressedBytes, 0, compressedBytes.length);
      int compressedSize = (int)out.position() - dataStart;
      this._dataSize = compressedSize;
      // patch the record size, the uncompressed size and the compressed size
      out.seek(OLEOutputStream2.SeekType.begin, (int)(start - 4L));
      out.writeDword(compressedSize + 50);
      // start + 16 is just past the first uid, where the metafile header's first dword receives
      // the uncompressed size; the compressed size goes 28 bytes further on.
      out.seek(OLEOutputStream2.SeekType.begin, (int)(start + 16L));
      out.writeDword(uncompressedSize);
      out.seek(OLEOutputStream2.SeekType.begin, (int)(start + 16L + 28L));
      out.writeDword(compressedSize);
      // Returning to the end lets the following records append.
      out.seek(OLEOutputStream2.SeekType.end, 0);
      return;
    }
    // Without an image source, the stored bytes are copied as read, so their compression state and
    // the header's size are kept.
    writePictureData(out);
  }
}
