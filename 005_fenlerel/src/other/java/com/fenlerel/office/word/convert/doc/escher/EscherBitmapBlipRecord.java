/*
 * Models a bitmap picture record whose body is one or two 16-byte UIDs, a one-byte tag and the
 * image bytes. read only notes where the image bytes lie in the source stream and skips past them.
 * write emits the UIDs and the tag, then either bytes pulled from an IImageSource or the original
 * range copied back from the source. After streaming new image data it seeks back to patch the
 * size field of the header, so writeHeader must be called just before write.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.InputStream;

import lombok.SneakyThrows;

public class EscherBitmapBlipRecord extends EscherBlipRecord
{
	private static final long      serialVersionUID = -5690793457085451581L;

	protected byte[]               _rgbUid1;

	protected byte[]               _rgbUid2;

	protected IImageSource         _imageSource;

	/**
	 * Builds a new record around an image source. The header size starts at 17 (one UID plus the
	 * tag) and is corrected once write knows the image length.
	 */
	public EscherBitmapBlipRecord(EscherHeader header, IImageSource _source)
	{
		super(header);
		short version = _header.getVersion();

		// New records are created with a single UID only.
		assert (version != 1131
			&& version != 1763
			&& version != 1761 && version != 1961);
		_header.setSize(17);
		_imageSource = _source;
		_rgbUid1 = generateUid();
	}

	public EscherBitmapBlipRecord(EscherHeader header)
	{
		super(header);
	}

	@Override 
	public int getDataSize()
	{
		// The fixed part is 16 bytes per UID plus 1 for the tag. A 1000-byte image with one UID
		// gives 1017; with two UIDs it gives 1033.
		if (_rgbUid2 != null)
			return _dataSize + 33;
		return _dataSize + 17;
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
		// For these five version values the body carries a second UID.
		if (version == 1131
			|| version == 1763
			|| version == 1761
			|| version == 1961
			|| version == 1765)
		{
			_rgbUid2 = new byte[16];
			inputStream.read(_rgbUid2);
			bytesRemaining -= _rgbUid2.length;
		}

		// Read tag.
		inputStream.readByte();
		--bytesRemaining;

		assert (bytesRemaining >= 0);
		// Whatever is left is the image payload: a size of 1017 with one UID leaves 1000. Its
		// offset is noted and the stream moves past it without copying.
		_dataSize = bytesRemaining;
		_dataPosition = inputStream.position();

		inputStream.seek(IOLEDataStream.SeekType.current, _dataSize);

		// Keeping the stream lets getInputStream and writeRawData fetch the payload later.
		dataStream = inputStream;
	}

	@Override
	@SneakyThrows
	public void write(OLEOutputStream2 outputStream)
	{
		long startPosition = outputStream.position();

		// Write rgbUid1.
		outputStream.write(_rgbUid1);

		// Write rgbUid2 if present.
		short version = _header.getVersion();
		if (version == 1131
			|| version == 1763
			|| version == 1761
			|| version == 1961
			|| version == 1765)
		{
			if (_rgbUid2 == null)
			{
				_rgbUid2 = new byte[16];
				_rgbUid2 = generateUid();
				assert false;
			}
			outputStream.write(_rgbUid2);
		}

		// Write tag.
		outputStream.writeByte((byte) 0xFF);

		// Write data.
		if (_imageSource != null)
		{
			int recSize = 0;
			InputStream is = _imageSource.getInputStream();

			if (is != null)
			{
				byte[] buf = new byte[8192];
				int len, total = 0;
				while ((len = is.read(buf)) != -1)
				{
					total += len;
					outputStream.write(buf, 0, len);
				}
				is.close();
				recSize = total;

				// Patch the record size in the header, then return to the end.
				_dataSize = total;
				// startPosition - 4 is the size field at the end of the 8-byte header written just
				// before this body. The seek to the end puts the stream back for the next record.
				outputStream.seek(OLEOutputStream2.SeekType.begin, (int) (startPosition - 4));
				outputStream.writeInt(getDataSize());
				outputStream.seek(OLEOutputStream2.SeekType.end, 0);
			}
			else
				writeRawData(outputStream);
		}
		else
			writeRawData(outputStream);
	}
	
	@Override
	public String getMimeType()
	{
		String mimeType = null;

		// Maps the record id to a MIME type; any other id returns null.
		switch (_header.getRecordId())
		{
		case -4065:
			mimeType = "image/dib";
			break;
		case -4067:
			mimeType = "image/jpeg";
			break;
		case -4066:
			mimeType = "image/png";
			break;
		case -4064:
			mimeType = "image/tiff";
			break;
		}

		return mimeType;
	}

	@Override
	public byte[] getUid()
	{
		return _rgbUid1;
	}
}
