package com.fenlerel.office.word.convert.doc.usermodel;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.model.PICFAndOfficeArtData;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.EOFException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.zip.InflaterInputStream;

public class Picture implements Serializable, Cloneable
{
	/**
	 * Reads one byte range of the shared data stream. Every access seeks first while holding the
	 * lock on dataStream, so several of these streams can share one PoiDocumentStream without
	 * disturbing each other's position.
	 */
	class PictureStream extends InputStream
	{
		long startOffset, endOffset;
		long position;

		public PictureStream(int startOffset, int length)
		{
			this.startOffset = startOffset;
			// A negative length gives an empty range. The long cast keeps start plus length from
			// overflowing int.
			this.endOffset = startOffset + (long) Math.max(0, length);
			position = startOffset;

		}

		/**
		 * Past the end of the range this throws EOFException rather than returning -1.
		 */
		public int read() throws EOFException, EOFStreamException
		{
			synchronized (dataStream)
			{
				if (position >= endOffset)
					throw new EOFException();

				dataStream.seek(IOLEDataStream.SeekType.begin, position);
				byte b = dataStream.readByte();
				position++;
				return b & 0xFF;
			}
		}

		public int available()
		{
			return (int) (endOffset - position);
		}

		public int read(byte[] b, int offset, int len)
		{
			synchronized (dataStream)
			{
				if (position >= endOffset)
					return -1;

				// Clamped so a read never runs past endOffset. position then advances by the count
				// the stream actually returned.
				len = (int) Math.min(len, endOffset - position);
				dataStream.seek(IOLEDataStream.SeekType.begin, position);
				len = dataStream.read(b, offset, len);
				position += len;
				return len;
			}
		}

		public int read(byte[] b)
		{
			return read(b, 0, b.length);
		}

		public void reset()
		{
			synchronized (dataStream)
			{
				position = startOffset;
			}
		}

		/**
		 * Clamps at endOffset, and at zero for negative counts, and returns the distance actually
		 * moved. With 10 bytes left, skip(25) moves 10 and returns 10.
		 */
		public long skip(long pos)
		{
			synchronized (dataStream)
			{
				long oldPosition = position;
				position += pos;
				if (position < 0)
				{
					position = 0;
					pos = oldPosition;
				}
				else if (position > endOffset)
				{
					position = endOffset;
					pos = position - oldPosition;
				}
				return pos;
			}
		}
	}

	/**
	 * <p>
	 * enum ImageType, describe the various picture types Picture can read
	 * </p>
	 */
	public enum ImageType
	{
		eJpg, ePng, eGif, eBmp, eTiff, eWmf, eEmf, eDib, ePict, eUnknown
	}

	private static final long serialVersionUID = 7496449134464687983L;
	private boolean _isCompressed;
	private int _pictureBytesStartOffset;
	// the size of the image or metafile data in bytes
	private int _pictureSize;
	private static final HashSet<String> MIME_TYPES = new HashSet<String>();
	/**
	 * Not serialized. After deserialization, setDataStream must supply a stream before
	 * getInputStream is used.
	 */
	private transient PoiDocumentStream dataStream;
	private int dataBlockSize; // lcb

	static
	{
		MIME_TYPES.add("image/jpeg");
		MIME_TYPES.add("image/png");
		MIME_TYPES.add("image/x-wmf");
		MIME_TYPES.add("image/x-emf");
		MIME_TYPES.add("image/bmp");
		MIME_TYPES.add("image/dib");
		MIME_TYPES.add("image/gif");
		MIME_TYPES.add("image/tiff");
		MIME_TYPES.add("image/pict");
	}

	private int cbHeader;

	private short mfp_mm;
	private short mfp_xExt;
	private short mfp_yExt;
	private short mfp_hMF;
	private int dxaGoal;
	private int dyaGoal;
	private int _aspectRatioX;

	private int _aspectRatioY;
	private int _dataBlockStartOfsset;

	private ImageType _imageType = ImageType.eUnknown;

	private int _height = -1;

	private int _width = -1;
	private String _name;
	private PICFAndOfficeArtData _picf;
	private int _imageID = -1;

	/**
	 * Constructor which takes the picture information from parsed PICF data
	 * 
	 * @param data
	 *            the PICF and OfficeArt data of the picture.
	 * @param dataStream
	 *            the stream holding the picture bytes.
	 * @param dataBlockOffset
	 *            the offset of the picture data block.
	 */
	public Picture(PICFAndOfficeArtData data, PoiDocumentStream dataStream, int dataBlockOffset)
	{
		_picf = data;
		this.dataStream = dataStream;
		_dataBlockStartOfsset = dataBlockOffset;
		loadFromPicf();
	}

	public Picture(String type, int width, int height, int goalDxa, int goalDya, int id)
	{
		setMimeType(type);
		// 0x44 = 68, the size of the header that write() emits before the shape records: 4 + 2 + 8
		// + 14 + 8 + 8 + 24.
		cbHeader = 0x44;
		mfp_mm = 100;
		mfp_xExt = 0;
		mfp_yExt = 0;
		mfp_hMF = 0;
		// A goal of 0 means the size comes from width or height. Nonzero goals are the drawing's
		// size in EMU and converted to twips.
		if (goalDxa == 0)
			dxaGoal = UnitConverter.convertToTwips(width, 240);
		else
			dxaGoal = UnitConverter.toTwips(goalDxa);
		if (goalDya == 0)
			dyaGoal = UnitConverter.convertToTwips(height, 240);
		else
			dyaGoal = UnitConverter.toTwips(goalDya);
		// Scale is in thousandths, so 1000 leaves the goal size unchanged in
		// getDisplayWidth/Height.
		_aspectRatioX = 1000;
		_aspectRatioY = 1000;
		_imageID = id;

	}

	/**
	 * When the blip is null, offset, size and compression keep their defaults and the type stays
	 * eUnknown, so getInputStream yields an empty stream.
	 */
	protected void loadFromPicf()
	{
		BlipRecord blip = _picf._picture.blipData;

		if (blip != null)
		{
			_pictureBytesStartOffset = blip.getDataOffset();
			_pictureSize = blip.getDataLength();

			_imageType = blip.getImageType();
			_isCompressed = blip.isCompressed();

			_imageID = blip._imageID;
		}

		dataBlockSize = _picf._picf._lcb;

		cbHeader = _picf._picf._cbHeader;

		mfp_mm = _picf._picf._mfpf._mm;
		dxaGoal = _picf._picf._picmid._dxaGoal;
		dyaGoal = _picf._picf._picmid._dyaGoal;
		_aspectRatioX = _picf._picf._picmid._mx;
		_aspectRatioY = _picf._picf._picmid._my;
	}

	/**
	 * Returns the mime type string of object.
	 * 
	 * @return the mime type string of object.
	 */
	public String getMimeType()
	{
		// Returns null for eUnknown. Inverse of setMimeType.
		return _imageType == ImageType.eJpg ? "image/jpeg"
				:
				_imageType == ImageType.ePng ? "image/png"
						: _imageType == ImageType.eWmf ? "image/x-wmf"
								: _imageType == ImageType.eEmf ? "image/x-emf" : _imageType == ImageType.eBmp ? "image/bmp" : _imageType == ImageType.eDib ? "image/dib" : _imageType == ImageType.eGif ? "image/gif" : _imageType == ImageType.eTiff ? "image/tiff" : _imageType == ImageType.ePict ? "image/pict" : null;
	}

	public byte getBlipType()
	{
		// BMP and DIB share code 7. Unknown types fall back to 1.
		return (byte) (_imageType == ImageType.eJpg ? 0x05
				: _imageType == ImageType.ePng ? 0x6
						: _imageType == ImageType.eWmf ? 0x3
								: _imageType == ImageType.eEmf ? 0x2 : _imageType == ImageType.eBmp ? 0x7 : _imageType == ImageType.eDib ? 0x7 : _imageType == ImageType.eGif ? 0x6 : _imageType == ImageType.eTiff ? 0x11 : _imageType == ImageType.ePict ? 0x4 : 0x1);
	}

	public void setMimeType(String mimeType)
	{
		// Matching ignores case. A null type throws. An unrecognized type trips the assert when
		// assertions are on; otherwise _imageType is left unchanged.
		mimeType = mimeType.toLowerCase();

		if (mimeType.compareTo("image/jpeg") == 0)
			_imageType = ImageType.eJpg;
		else if (mimeType.compareTo("image/png") == 0)
			_imageType = ImageType.ePng;
		else if (mimeType.compareTo("image/x-wmf") == 0)
			_imageType = ImageType.eWmf;
		else if (mimeType.compareTo("image/x-emf") == 0)
			_imageType = ImageType.eEmf;
		else if (mimeType.compareTo("image/bmp") == 0)
			_imageType = ImageType.eBmp;
		else if (mimeType.compareTo("image/dib") == 0)
			_imageType = ImageType.eDib;
		else if (mimeType.compareTo("image/gif") == 0)
			_imageType = ImageType.eGif;
		else if (mimeType.compareTo("image/tiff") == 0)
			_imageType = ImageType.eTiff;
		else if (mimeType.compareTo("image/pict") == 0)
			_imageType = ImageType.ePict;
		else
			assert false;
	}

	/**
	 * Returns an input stream which allows the picture data to be read.
	 * 
	 * @return an input stream which allows the picture data to be read.
	 */
	public InputStream getInputStream()
	{
		// The range is inflated on the fly only when the blip reported compressed data.
		return _isCompressed ? new InflaterInputStream(new PictureStream(
				_pictureBytesStartOffset, _pictureSize))
				: new PictureStream(_pictureBytesStartOffset, _pictureSize);
	}

	/**
	 * displayed picture width in EMU, the drawing's unit.
	 */
	public int getDisplayWidth()
	{
		// Scale is in thousandths, and adding 500 rounds to nearest. 1440 twips (914400 EMU) at
		// scale 500 give 457200. long keeps the product from overflowing.
		long x = UnitConverter.fromTwips(dxaGoal);
		x *= _aspectRatioX;
		x += 0x1F4L;
		x /= 0x3E8L;

		return (int) x;
	}

	/**
	 * displayed picture height in EMU, the drawing's unit.
	 */
	public int getDisplayHeight()
	{
		long y = UnitConverter.fromTwips(dyaGoal);
		y *= _aspectRatioY;
		y += 0x1F4L;
		y /= 0x3E8L;
		return (int) y;
	}

	public void setDataStream(PoiDocumentStream ds)
	{
		dataStream = ds;
	}

	/**
	 * Writes the picture header, the shape records and the blip, then patches lcb at the start.
	 * Leaves os positioned just after lcb, not at the end of the data.
	 */
	public void write(OLEOutputStream2 os, InputStream imgStream) throws IOException
	{
		int startPos = (int) os.position();
		int dataSize;

		_dataBlockStartOfsset = startPos;

		// Placeholder, overwritten once the blip size is known.
		os.writeDword(0); // lcb

		os.writeWord(cbHeader);

		os.writeShort(mfp_mm);
		os.writeShort(mfp_xExt);
		os.writeShort(mfp_yExt);
		os.writeShort(mfp_hMF);
		for (int i = 0; i < 14; i++)
			os.writeByte((byte) 0);

		os.writeWord(dxaGoal);
		os.writeWord(dyaGoal);
		os.writeWord(_aspectRatioX);
		os.writeWord(_aspectRatioY);

		os.writeShort((short) 0);
		os.writeShort((short) 0);
		os.writeShort((short) 0);
		os.writeShort((short) 0);

		for (int i = 0; i < 24; i++)
			os.writeByte((byte) 0);

		// 0x30 = 48 is the fixed contents: shape info 16, property table 20, trailing record 12.
		writeRecordHeader(os, 0x000F, 0xF004, 0x30); // shape container

		// shape info
		writeRecordHeader(os, 0x04B2, 0xF00A, 0x8);
		os.writeDword(_imageID); // shape id
		os.writeDword(0xA00);
		// end shape info

		writeRecordHeader(os, 0x0023, 0xF00B, 0xC); // shape properties

		// Two properties of 6 bytes each (2-byte id, 4-byte value) make the 0xC length.
		os.writeWord(0x4104);
		os.writeDword(0x01);
		os.writeWord(0x1FF);
		os.writeDword(0x80000);

		writeRecordHeader(os, 0x0000, 0xF010, 4);
		os.writeDword(0x80000000);

		// blip
		BlipRecord blipRecord = new BlipRecord(getBlipType());
		dataSize = blipRecord.write(os, imgStream, dxaGoal, dyaGoal);

		// Taken back from the written blip so a later getInputStream reads exactly what was
		// written.
		_pictureBytesStartOffset = blipRecord.getDataOffset();
		_pictureSize = blipRecord.getDataLength();

		// 0x80 = 68 header bytes + 56 bytes of shape records + the 4 blip bytes that the returned
		// size leaves out.
		dataBlockSize = dataSize + 0x80;

		os.seek(OLEOutputStream2.SeekType.begin, startPos);
		os.writeDword(dataBlockSize);

	}

	private void writeRecordHeader(OLEOutputStream2 os, int instance,
			int type, int length) throws IOException
	{
		os.writeWord(instance);
		os.writeWord(type);
		os.writeDword(length);
	}

	public int getImageID()
	{
		return _imageID;
	}

	/**
	 * gets a value indicating whether the MIME type is valid or not.
	 * 
	 * @param mimeType
	 *            the MIME type to be tested
	 */
	public static boolean isSupportedMimeType(String mimeType)
	{
		mimeType = mimeType.toLowerCase();
		return MIME_TYPES.contains(mimeType);
	}

	/** Same as getImageID. */
	public int getImageId()
	{
		return getImageID();
	}
}
