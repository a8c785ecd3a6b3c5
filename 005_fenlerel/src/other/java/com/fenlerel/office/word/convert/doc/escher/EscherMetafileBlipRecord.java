/*
 * Models a metafile picture record: one or two 16-byte UIDs, a metafile header and the stored
 * picture bytes. read records the payload's offset and length in the source and skips it;
 * getInputStream inflates it when the header's compression field is 0. write either deflates fresh
 * bytes from an IImageSource, then seeks back to patch the record size and two fields after
 * rgbUid1, or copies the original range back. The header must be written right before write,
 * because the patch reaches 4 bytes before the body.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.office.word.convert.doc.RangeInputStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import lombok.SneakyThrows;

public class EscherMetafileBlipRecord extends EscherBlipRecord 
{
	private static final long   serialVersionUID = -8489249537908479841L;

	protected byte[]            _rgbUid1;

	protected byte[]            _rgbUid2;

	protected IImageSource      _imageSource;

	MetafileHeader              _metafileHeader;

	/**
	 * New records start with a header size of 50, the fixed part with one UID. The metafile header
	 * is built from the image width and height, also converted with UnitConverter.toEmu.
	 */
	public EscherMetafileBlipRecord(EscherHeader header, IImageSource _source, ImageInfo ii)
	{
		super(header);
		short version = _header.getVersion();

		// New records are created with a single UID only.
		assert (version != 981 
				&& version != 535
				&& version != 1347);

		_header.setSize(50);
		_imageSource = _source;
		_rgbUid1 = generateUid();

		_metafileHeader = new MetafileHeader(
			0, 0, ii.w, ii.h, 
			UnitConverter.toEmu(ii.w), UnitConverter.toEmu(ii.h), (byte) 0x00);
	}

	public EscherMetafileBlipRecord(EscherHeader header)
	{
		super(header);
		_metafileHeader = new MetafileHeader();
	}

	@Override
	public int getDataSize()
	{
		// 50 covers one UID and the fixed fields; a second UID adds 16.
		if (_rgbUid2 != null)
			return _dataSize + 66;
		return _dataSize + 50;
	}

	@Override
	public void read(DocumentStream inputStream)
	{
		int bytesRemaining = _header.getSize();

		// Read rgbUid1.
		_rgbUid1 = new byte[16];
		inputStream.read(_rgbUid1);
		bytesRemaining -= _rgbUid1.length;

		// Read rgbUid2 if present.
		short version = _header.getVersion();
		if (version == 981
				|| version == 535
				|| version == 1347) 
		{
			_rgbUid2 = new byte[16];
			inputStream.read(_rgbUid2);
			bytesRemaining -= _rgbUid2.length;
		}

		// Read metafile header.
		_metafileHeader.read(inputStream);
		// What remains after the UIDs and the metafile header is the stored payload.
		bytesRemaining -= _metafileHeader.getSize();

		assert (bytesRemaining >= 0);
		_dataSize = bytesRemaining;
		_dataPosition = inputStream.position();

		inputStream.seek(IOLEDataStream.SeekType.current, _dataSize);

		dataStream = inputStream;

		assert (inputStream.readBoolean());
	}

	@Override
	@SneakyThrows
	public void write(OLEOutputStream2 outputStream)
	{
		long recPosition = outputStream.position();

		// Write rgbUid1.
		outputStream.write(_rgbUid1);

		// Write rgbUid2 if present.
		short version = _header.getVersion();
		if (version == 981
			|| version == 535
			|| version == 1347) 
		{
			assert (_rgbUid2 != null);
			outputStream.write(_rgbUid2);
		}

		// Write metafile header.
		_metafileHeader.write(outputStream);

		// Write the data.
		if (_imageSource != null) 
		{
			// A placeable metafile starts with the bytes D7 CD C6 9A;
			// its 22-byte header is skipped.
			InputStream is = _imageSource.getInputStream();
			try
			{

			int recSizeOffset = (int) outputStream.position();

			// These bytes are skipped and do not count into respective field.
			final int placeableMetafileLeadSize = 22;

			// Prepare a temporary buffer for read 
			// data and deflate them.
			byte[] tmp = new byte[1024];

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DeflaterOutputStream dos = new DeflaterOutputStream(bos);

			int totalIn = 0;
			// The first 22 bytes are read only when more than 22 are reported available. A
			// matching signature drops them; otherwise they go to the deflater like the rest.
			if (is.available() > placeableMetafileLeadSize)
			{
				int bytesRead = is.read(tmp, 0, placeableMetafileLeadSize);
				if (bytesRead == placeableMetafileLeadSize && 
					tmp[0] == (byte) 0xD7 &&
					tmp[1] == (byte) 0xCD &&
					tmp[2] == (byte) 0xC6 &&
					tmp[3] == (byte) 0x9A)
				{
					// this is a placeable metafile. Skip first 22 bytes.
				}
				else
				{
					totalIn += bytesRead;
					dos.write(tmp, 0, bytesRead);
				}
			}

			int bytesRead;
			// totalIn counts uncompressed bytes, so a 100-byte placeable file yields 78. The
			// compressed array decides the new size.
			while ((bytesRead = is.read(tmp)) != -1) 
			{
				if (bytesRead != -1) 
				{
					totalIn += bytesRead;
					dos.write(tmp, 0, bytesRead);
				}
			}

			dos.finish();
			dos.close();

			byte[] compressed = bos.toByteArray();
			outputStream.write(compressed, 0, compressed.length);

			// newSize is the compressed length written after the metafile header.
			int newSize = (int) outputStream.position() - recSizeOffset;
			// _dataSize holds the compressed count stored in the record.
			_dataSize = newSize;

			// Patch the record size, the uncompressed size and the saved size,
			// then return to the end.
			outputStream.seek(OLEOutputStream2.SeekType.begin, (int) (recPosition - 4));
			// Offsets are counted from the start of rgbUid1. -4 is the header size field, +16 is
			// the first field after rgbUid1 and gets the uncompressed count, and +44 gets the
			// compressed count.
			outputStream.writeInt(newSize + 50);
			outputStream.seek(OLEOutputStream2.SeekType.begin, (int) (recPosition + 16));
			outputStream.writeInt(totalIn);

			outputStream.seek(OLEOutputStream2.SeekType.begin, (int) (recPosition + 16 + 28));
			outputStream.writeInt(newSize);
			
			outputStream.seek(OLEOutputStream2.SeekType.end, 0);
			}
			finally
			{
				// Closing in finally releases the image source stream even if compression or
				// writing fails.
				is.close();
			}
		} 
		else
			writeRawData(outputStream);
	}

	@Override
	public String getMimeType() 
	{
		String mimeType = null;

		switch (_header.getRecordId()) 
		{
		case -4070:
			mimeType = "image/x-emf";
			break;
		case -4068:
			mimeType = "image/pict";
			break;
		case -4069:
			mimeType = "image/x-wmf";
			break;
		}

		return mimeType;
	}

	@Override
	public InputStream getInputStream() 
	{
		InputStream result = null;

		// A compression value of 0 means the bytes are deflate data and are inflated on the fly;
		// any other value returns them as stored.
		if (_metafileHeader._compression == 0) 
		{
			InputStream dataStream = new RangeInputStream(this.dataStream,
					this._dataPosition, this._dataSize);
			result = new InflaterInputStream(dataStream);
		} else
			result = super.getInputStream();

		return result;
	}

	@Override
	public byte[] getUid()
	{
		return _rgbUid1;
	}

}
