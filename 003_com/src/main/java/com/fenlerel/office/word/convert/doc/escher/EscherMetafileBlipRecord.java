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

  public EscherMetafileBlipRecord(EscherHeader paramEscherHeader)
  {
    super(paramEscherHeader);
    this._metafileHeader = new MetafileHeader();
  }

  public EscherMetafileBlipRecord(EscherHeader paramEscherHeader, IImageSource paramIImageSource, ImageInfo paramImageInfo)
  {
    super(paramEscherHeader);
    int i = this._header.getInstance();
    assert (!((i == 981) || (i == 535) || (i == 1347)));
    this._header.setSize(50);
    this._imageSource = paramIImageSource;
    this._rgbUid1 = createUid();
    this._metafileHeader = new MetafileHeader(0, 0, paramImageInfo.w, paramImageInfo.height, UnitConverter.toEmu(paramImageInfo.w), UnitConverter.toEmu(paramImageInfo.height), (byte)0);
  }

  public InputStream getInputStream()
  {
    InputStream localObject;
    if (this._metafileHeader._compression == 0)
      localObject = new InflaterInputStream(new OleSegmentInputStream(this.dataStream, this._dataPosition, this._dataSize));
    else
      localObject = super.getInputStream();
    return localObject;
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
    case -4068:
    }
    return "image/pict";
  }

  public void readData(PoiDocumentStream paramPoiDocumentStream)
    throws EOFStreamException
  {
    int i = this._header.getSize();
    this._rgbUid1 = new byte[16];
    paramPoiDocumentStream.read(this._rgbUid1);
    int j = i - this._rgbUid1.length;
    int k = this._header.getInstance();
    if ((k == 981) || (k == 535) || (k == 1347))
    {
      this._rgbUid2 = new byte[16];
      paramPoiDocumentStream.read(this._rgbUid2);
      j -= this._rgbUid2.length;
    }
    this._metafileHeader.readData(paramPoiDocumentStream);
    j -= this._metafileHeader.getSize();
    assert (j >= 0);
    this._dataSize = j;
    this._dataPosition = paramPoiDocumentStream.position();
    paramPoiDocumentStream.seek(IOLEDataStream.SeekType.current, this._dataSize);
    this.dataStream = paramPoiDocumentStream;
    assert (paramPoiDocumentStream.isAtEnd());
  }

  public byte[] getUid()
  {
    return this._rgbUid1;
  }

  public int getDataSize()
  {
    if (this._rgbUid2 != null)
      return this._dataSize + 66;
    return this._dataSize + 50;
  }

  public void writeData(OLEOutputStream2 paramOLEOutputStream2)
    throws IOException
  {
    long l1 = paramOLEOutputStream2.position();
    paramOLEOutputStream2.write(this._rgbUid1);
    int i = this._header.getInstance();
    if ((i == 981) || (i == 535) || (i == 1347))
    {
      assert (this._rgbUid2 != null);
      paramOLEOutputStream2.write(this._rgbUid2);
    }
    this._metafileHeader.writeData(paramOLEOutputStream2);
    if (this._imageSource != null)
    {
      InputStream localInputStream = this._imageSource.openStream();
      int m = (int)paramOLEOutputStream2.position();
      int n = 0;
      byte[] arrayOfByte1 = new byte[1024];
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DeflaterOutputStream localDeflaterOutputStream = new DeflaterOutputStream(localByteArrayOutputStream);
      try
      {
      if (localInputStream.available() > 22)
      {
        // a 22 byte placeable metafile header (key 0x9AC6CDD7) is dropped
        int i6 = localInputStream.read(arrayOfByte1, 0, 22);
        if (!((i6 == 22) && (arrayOfByte1[0] == -41) && (arrayOfByte1[1] == -51) && (arrayOfByte1[2] == -58) && (arrayOfByte1[3] == -102)))
        {
          n += i6;
          localDeflaterOutputStream.write(arrayOfByte1, 0, i6);
        }
      }
      int i4;
      while ((i4 = localInputStream.read(arrayOfByte1)) != -1)
      {
        if (i4 != -1)
        {
          n += i4;
          localDeflaterOutputStream.write(arrayOfByte1, 0, i4);
        }
      }
      }
      finally
      {
        localInputStream.close();
      }
      localDeflaterOutputStream.finish();
      localDeflaterOutputStream.close();
      byte[] arrayOfByte2 = localByteArrayOutputStream.toByteArray();
      paramOLEOutputStream2.write(arrayOfByte2, 0, arrayOfByte2.length);
      int i5 = (int)paramOLEOutputStream2.position() - m;
      this._dataSize = i5;
      // patch the record size, the uncompressed size and the compressed size
      OLEOutputStream2.SeekType localSeekType2 = OLEOutputStream2.SeekType.begin;
      int i7 = (int)(l1 - 4L);
      paramOLEOutputStream2.seek(localSeekType2, i7);
      paramOLEOutputStream2.writeDword(i5 + 50);
      OLEOutputStream2.SeekType localSeekType3 = OLEOutputStream2.SeekType.begin;
      int i8 = (int)(l1 + 16L);
      paramOLEOutputStream2.seek(localSeekType3, i8);
      paramOLEOutputStream2.writeDword(n);
      OLEOutputStream2.SeekType localSeekType4 = OLEOutputStream2.SeekType.begin;
      int i9 = (int)(l1 + 16L + 28L);
      paramOLEOutputStream2.seek(localSeekType4, i9);
      paramOLEOutputStream2.writeDword(i5);
      paramOLEOutputStream2.seek(OLEOutputStream2.SeekType.end, 0);
      return;
    }
    writePictureData(paramOLEOutputStream2);
  }
}
