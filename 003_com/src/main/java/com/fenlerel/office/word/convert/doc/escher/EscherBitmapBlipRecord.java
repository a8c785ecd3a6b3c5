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

  public EscherBitmapBlipRecord(EscherHeader paramEscherHeader)
  {
    super(paramEscherHeader);
  }

  public EscherBitmapBlipRecord(EscherHeader paramEscherHeader, IImageSource paramIImageSource)
  {
    super(paramEscherHeader);
    int i = this._header.getInstance();
    assert (!((i == 1131) || (i == 1763) || (i == 1761) || (i == 1961)));
    this._header.setSize(17);
    this._imageSource = paramIImageSource;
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
    case -4064:
    }
    return "image/tiff";
  }

  public void readData(PoiDocumentStream paramPoiDocumentStream)
    throws EOFStreamException
  {
    int i = this._header.getSize();
    this._rgbUid1 = new byte[16];
    paramPoiDocumentStream.read(this._rgbUid1);
    int j = i - this._rgbUid1.length;
    int k = this._header.getInstance();
    if ((k == 1131) || (k == 1763) || (k == 1761) || (k == 1961) || (k == 1765))
    {
      this._rgbUid2 = new byte[16];
      paramPoiDocumentStream.read(this._rgbUid2);
      j -= this._rgbUid2.length;
    }
    // skip the tag byte that precedes the picture data
    paramPoiDocumentStream.readByte();
    int m = j - 1;
    assert (m >= 0);
    this._dataSize = m;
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
      return this._dataSize + 33;
    return this._dataSize + 17;
  }

  public void writeData(OLEOutputStream2 paramOLEOutputStream2)
    throws IOException
  {
    long l1 = paramOLEOutputStream2.position();
    paramOLEOutputStream2.write(this._rgbUid1);
    int i = this._header.getInstance();
    if ((i == 1131) || (i == 1763) || (i == 1761) || (i == 1961) || (i == 1765))
    {
      if (this._rgbUid2 == null)
      {
        this._rgbUid2 = new byte[16];
        this._rgbUid2 = createUid();
        assert (false);
      }
      paramOLEOutputStream2.write(this._rgbUid2);
    }
    paramOLEOutputStream2.writeByte((byte)-1);
    if (this._imageSource != null)
    {
      InputStream localInputStream = this._imageSource.openStream();
      byte[] arrayOfByte = new byte[8192];
      int j = 0;
      try
      {
        int k;
        while ((k = localInputStream.read(arrayOfByte)) != -1)
        {
          j += k;
          paramOLEOutputStream2.write(arrayOfByte, 0, k);
        }
      }
      finally
      {
        localInputStream.close();
      }
      this._dataSize = j;
      // patch the record size in the header written before this data
      OLEOutputStream2.SeekType localSeekType = OLEOutputStream2.SeekType.begin;
      int m = (int)(l1 - 4L);
      paramOLEOutputStream2.seek(localSeekType, m);
      int n = getDataSize();
      paramOLEOutputStream2.writeDword(n);
      paramOLEOutputStream2.seek(OLEOutputStream2.SeekType.end, 0);
      return;
    }
    writePictureData(paramOLEOutputStream2);
  }
}
