/*
 * Reads and writes an image blip record. The outer record has a 36-byte header with version,
 * instance, UID, tag, size, reference count and flags, and it wraps an inner record whose type
 * selects metafile (EMF, WMF, PICT) or bitmap data. readRecord parses both headers, then
 * readMetafileData or readPictureData set dataOffset and _dataLength, which getDataOffset and
 * getDataLength expose to locate the image bytes in the stream. write emits the same layout with
 * placeholder lengths, streams the image (deflating metafiles), then seeks back to patch the
 * lengths.
 */
package com.fenlerel.office.word.convert.doc.usermodel;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.image.ImageUtils;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;

import lombok.SneakyThrows;

public class BlipRecord
{
	static class RecordHeader
	{
		/**
		 * Holds the whole first 16-bit word; readers shift it right by 4 to drop the low nibble
		 * before comparing.
		 */
		int recordInstance;
		int recordType;
		int recordLength;

		public int read(IOLEDataStream dataStream, int offset) throws EOFStreamException
		{
			dataStream.seek(IOLEDataStream.SeekType.begin, offset);

			recordInstance = dataStream.readUnsignedShort();
			recordType = dataStream.readUnsignedShort();
			recordLength = dataStream.getInt();

			// Two 16-bit words plus a 32-bit length.
			return (8);
		}

	}

	// signature looked for in PICT blips; when found, the real data offset
	// and length follow it
	public final static byte[] WORD_HEADER = { 0x14, 0, 0, 0, 0x26, 6, 15, 0,
			30, 0, -1, -1, -1, -1, 4, 0, 20, 0, 0, 0, 'W', 'o', 'r', 'd', 14,
			0, 'M', 'i', 'c', 'r', 'o', 's', 'o', 'f', 't', ' ', 'W', 'o', 'r',
			'd', 14, 0, 0, 0, 38, 6, 15, 0, 18, 0, 'W', 'o', 'r', 'd', -1, -1,
			8, 0, 0, 0 };
	/**
	 * Length of the image bytes, set by readPictureData, readMetafileData or write; reading clamps
	 * it to at least 0.
	 */
	public int _dataLength;
	public int _imageID;

	/**
	 * Absolute stream offset of the image bytes, paired with _dataLength.
	 */
	public int dataOffset;
	byte[] uid = new byte[16];
	public short recordType;
	byte version;
	byte recInstance;
	short tag;
	int size;
	int refCount;
	int cbSize;
	byte flagsA;
	byte flagsB;
	byte flagsC;
	byte flagsD;

	/**
	 * For metafile blips a value of 0 makes isCompressed true; the writing constructor's default
	 * 0xFE reports uncompressed.
	 */
	public byte compressionFlag;

	public BlipRecord()
	{

	}

	/**
	 * Builds a blip for writing. Type 4 gets version 3, types 2 and 3 use the type as version, and
	 * all three get instance 4; any other type uses the type for both. The UID is random and the
	 * other header fields are fixed defaults.
	 */
	public BlipRecord(byte blipType)
	{
		this.recordType = blipType;

		if (blipType == (byte) 0x04)
		{
			version = (byte) 0x03;
			recInstance = 0x04;
		}
		else if (blipType == (byte) 0x03 || blipType == (byte) 0x02)
		{
			version = blipType;
			recInstance = 4;
		}
		else
		{
			version = blipType;
			recInstance = blipType;
		}

		fillRandomUid(uid);

		tag = (short) 0xFF;
		size = 0x00;
		refCount = 0x01;
		cbSize = 0x44;
		flagsA = 0;
		flagsB = 0;
		flagsC = 0x26;
		flagsD = 0;
		compressionFlag = (byte) 0xFE;
	}

	private void fillRandomUid(byte[] uid)
	{
		Random rnd = new Random();

		for (int i = 0; i < 16; i++)
			uid[i] = (byte) (rnd.nextInt(256));

		// this section defines a type 4 UUID...
		uid[6] = (byte) ((uid[6] & 0xF) | (0x4 << 4));
		// The top two bits of byte 8 become binary 10, the RFC 4122 variant.
		uid[8] = (byte) ((uid[8] & 0x3F) | (0x2 << 6));

	}

	/**
	 * Fill the fields based on the contents of the listed blip
	 * 
	 * @param dataStream
	 *            the stream holding the blip record
	 * @param offset
	 *            the offset of the blip record header
	 */
	protected int readHeader(IOLEDataStream dataStream, int offset) throws EOFStreamException
	{
		dataStream.seek(IOLEDataStream.SeekType.begin, offset);

		this.version = dataStream.readByte();
		this.recInstance = dataStream.readByte();

		dataStream.read(uid);

		this.tag = dataStream.getShort();
		size = dataStream.getInt();
		refCount = dataStream.getInt();
		cbSize = dataStream.getInt();

		flagsA = dataStream.readByte();
		flagsB = dataStream.readByte();
		flagsC = dataStream.readByte();
		flagsD = dataStream.readByte();

		// Bytes consumed: 1+1+16+2+4+4+4+4 = 36.
		return (36);
	}

	public int readRecord(IOLEDataStream dataStream, int offset, int maxLength) throws EOFStreamException
	{
		RecordHeader rh = new RecordHeader();

		int amountRead = this.readHeader(dataStream, offset);
		// Each unit of flagsB adds two bytes before the inner header; with flagsB 0 the inner
		// header sits at offset+36.
		int multiUidExtra = flagsB * 2;
		amountRead += multiUidExtra;

		amountRead += rh.read(dataStream, offset + amountRead);

		// Inner types are stored as 0xF018 plus the blip code, so inner type 0xF01D yields 5.
		this.recordType = (short) (rh.recordType - 0xF018);

		// Codes outside 2 to 7 add nothing past the headers and leave dataOffset and _dataLength
		// as they were.
		switch (recordType)
		{
		// BLIP_EMF
		case 0x0002:
		case 0x0003:
		case 0x0004:
			amountRead += readMetafileData(rh, dataStream, offset + amountRead,
					rh.recordLength);
			break;

		case 0x0005: // BLIP_JPEG:
		case 0x0006: // BLIP_PNG:

		case 0x0007: // BLIP_DIB:
			amountRead += readPictureData(rh, dataStream, offset + amountRead,
					rh.recordLength);
			break;
		}

		return amountRead;
	}

	protected int readPictureData(RecordHeader rh, IOLEDataStream dataStream,
			int offset, int length)
	{
		boolean hasUID = true;

		int size = 0x10;

		// The instance bits above the low nibble decide whether a second 16-byte UID follows; when
		// they equal the value listed for the type, only one UID is present.
		switch (rh.recordType - 0xF018)
		{
		case 0x0005: // BLIP_JPEG:
			hasUID = (((rh.recordInstance >> 4) ^ 0x46a) != 0);
			break;

		case 0x0006: // BLIP_PNG:
			// no uid when rec instance is equal to 6E0
			hasUID = (((rh.recordInstance >> 4) ^ 0x6e0) != 0);
			break;

		case 0x0011: // BLIP_TIFF
			// no uid when rec instance is equal to 6E4
			hasUID = (((rh.recordInstance >> 4) ^ 0x6e4) != 0);
			break;

		case 0x0012:
			// no uid when rec instance is equal to 6E2
			hasUID = (((rh.recordInstance >> 4) ^ 0x6e2) != 0);
			break;

		case 0x0007: // BLIP_DIB:

			hasUID = (((rh.recordInstance >> 4) ^ 0x7A8) != 0);
			break;

		default:
			hasUID = false;
			break;
		}

		if (hasUID)
			size += 0x10; // has UID in the record

		// Example: recordLength 1000 with a second UID gives size 33, dataOffset offset+33,
		// _dataLength 967 and a return of 1000; without it size is 17.
		size += 0x01; // 1 byte, which is handled above..

		dataOffset = offset + size;
		_dataLength = Math.max(0, rh.recordLength - size);

		return size + _dataLength;
	}

	protected int readMetafileData(RecordHeader rh, IOLEDataStream dataStream,
			int offset, int length) throws EOFStreamException
	{
		boolean hasUID = true;

		int size = 0x10;

		switch (rh.recordType - 0xF018)
		{
		case 0x0002: // BLIP_EMF
			hasUID = (((rh.recordInstance >> 4) ^ 0x3D4) != 0);
			break;

		case 0x0003: // BLIP_WMF
			hasUID = (((rh.recordInstance >> 4) ^ 0x216) != 0);
			break;
		case 0x0004: // BLIP_PICT
			hasUID = (((rh.recordInstance >> 4) ^ 0x542) != 0);
			break;

		default:
			hasUID = false;
			break;
		}

		if (hasUID)
			size += 0x10; // has UID in the record

		// metafile header
		dataStream.seek(IOLEDataStream.SeekType.begin, offset + size);

		// Skips eight 32-bit header fields (32 bytes) to reach the compression byte.
		dataStream.getInt();
		dataStream.getInt();
		dataStream.getInt();
		dataStream.getInt();
		dataStream.getInt();
		dataStream.getInt();
		dataStream.getInt();
		dataStream.getInt();

		compressionFlag = dataStream.readByte();

		// 0x22 counts those 32 bytes, the compression byte and one more byte not read here.
		// Example: with a second UID size is 32+34 = 66, so dataOffset is offset+66 and
		// _dataLength is recordLength-66.
		size += 0x22;
		dataOffset = offset + size;

		dataStream.seek(IOLEDataStream.SeekType.begin, dataOffset);
		_dataLength = Math.max(0, rh.recordLength - size);

		// The return value is fixed here, so the PICT adjustment below narrows dataOffset and
		// _dataLength without changing how far the caller advances.
		size += _dataLength;

		// a PICT blip may carry the real data after a WORD_HEADER signature
		if (recordType == 0x04)
		{
			// The signature is looked for 18 bytes into the image data.
			dataStream.seek(IOLEDataStream.SeekType.current, 0x12);

			byte[] wordArt = new byte[WORD_HEADER.length];
			dataStream.read(wordArt);

			if (ImageUtils.regionMatches(wordArt, WORD_HEADER, 0))
			{
				int wordArtDataOffset = dataStream.getInt();
				int wordArtDataLength = dataStream.getInt();

				// The embedded range is taken only if it lies wholly inside the current data;
				// otherwise the full range stays.
				if (wordArtDataOffset >= 0 && wordArtDataLength >= 0
						&& wordArtDataOffset <= _dataLength
						&& wordArtDataLength <= _dataLength - wordArtDataOffset)
				{
					// correct the stream positions
					dataOffset += wordArtDataOffset;
					_dataLength = wordArtDataLength;
				}
			}
		}

		return size;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public int getDataLength()
	{
		return _dataLength;
	}

	public boolean isCompressed()
	{
		// Bitmap blips are never reported compressed, whatever compressionFlag holds.
		return isMetafileType() && compressionFlag == 0;
	}

	public Picture.ImageType getImageType()
	{
		return imageTypeFromCode(recordType);
	}

	public static Picture.ImageType imageTypeFromCode(int code)
	{
		// Codes with no case, such as 1 or 0x11, map to eUnknown.
		Picture.ImageType type = Picture.ImageType.eUnknown;
		switch (code)
		{
		case 2:
			type = Picture.ImageType.eEmf;
			break;
		case 3:
			type = Picture.ImageType.eWmf;
			break;
		case 4:
			type = Picture.ImageType.ePict;
			break;
		case 5:
			type = Picture.ImageType.eJpg;
			break;
		case 6:
			type = Picture.ImageType.ePng;
			break;
		case 7:
			type = Picture.ImageType.eDib;
			break;
		}
		return type;
	}

	public boolean isMetafileType()
	{
		switch (recordType)
		{
		case 0x0002:
		case 0x0003:
		case 0x0004:
			return true;
		}

		return false;
	}

	@SneakyThrows
	public int write(OLEOutputStream2 os, InputStream imgStream, int dxa,
			int dya)
	{
		int blipSize = 0;
		int headerSize = 0;
		int originalSize = 0;
		byte[] buf = new byte[1024];
		int readSize;
		int startPos = (int) os.position();
		// Outer header: the instance word is the type shifted left 4 with 2 in the low nibble
		// (0x52 for JPEG), the type is 0xF007, and the length placeholder at startPos+4 is patched
		// at the end.
		os.writeWord(((int) recordType << 4) | 0x02);
		os.writeWord(0xF007);

		os.writeDword(0); // length of blip excluding header

		os.writeByte(version);
		os.writeByte(recInstance);
		os.write(uid);

		os.writeShort(tag);
		os.writeDword(size);
		os.writeDword(refCount);
		os.writeDword(cbSize);

		os.writeByte(flagsA);
		os.writeByte(flagsB);
		os.writeByte(flagsC);
		os.writeByte(flagsD);

		// Each instance word, shifted right 4 on reading, equals the value readPictureData or
		// readMetafileData tests, so a reader expects only the single UID written below.
		if (recordType == 0x01)
		{
			os.writeWord(0x0000);
		}
		else if (recordType == 0x03)
		{
			os.writeWord(0x2160);
		}
		else if (recordType == 0x02)
		{
			os.writeWord(0x3d40);
		}
		else if (recordType == 0x04)
		{
			os.writeWord(0x5420);
		}
		else if (recordType == 0x06)
		{
			os.writeWord(0x6e00);
		}
		else if (recordType == 0x11)
		{
			os.writeWord(0x6e40);
		}
		else if (recordType == 0x05)
		{
			os.writeWord(0x46a0);
		}
		else if (recordType == 0x07)
		{
			os.writeWord(0x7a80);
		}

		// The inner header starts at startPos+0x2C; its length placeholder sits at startPos+0x30.
		os.writeWord(0xF018 + recordType);

		os.writeDword(0); // length of the inner blip record

		os.write(uid); // len 16

		if (recordType == 0x03 || recordType == 0x02 || recordType == 0x04)
		{
			// metafile header
			os.writeDword(0);
			os.writeDword(0);
			os.writeDword(0);

			os.writeDword(dxa);
			os.writeDword(dya);
			os.writeDword(UnitConverter.twipsToPixels(dxa));
			os.writeDword(UnitConverter.twipsToPixels(dya));

			os.writeDword(0);

			// readMetafileData reads this first byte as compressionFlag, so the written blip reads
			// back as compressed, matching the deflated data.
			os.writeByte((byte) 0);
			os.writeByte((byte) 0xFE);

			// 50 = 16-byte UID + 32-byte header + 2 bytes, mirroring the 0x22 skip on reading.
			headerSize += 18;
			headerSize += 32;
		}
		else
		{
			os.writeByte((byte) 0xFF);
			// 17 = 16-byte UID + the 0xFF byte, matching readPictureData's size without a second
			// UID.
			headerSize += 17;
		}

		int dataStartPos = (int) os.position();

		if (isMetafileType())
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DeflaterOutputStream dos = new DeflaterOutputStream(baos);

			// a leading placeable metafile header is not stored
			if (imgStream.available() > 22)
			{
				readSize = imgStream.read(buf, 0, 22);
				if (readSize != 22 || buf[0] != (byte) 0xD7
						|| buf[1] != (byte) 0xCD || buf[2] != (byte) 0xC6
						|| buf[3] != (byte) 0x9A)
				{
					originalSize += readSize;
					dos.write(buf, 0, readSize);
				}
			}

			while ((readSize = imgStream.read(buf)) != -1)
			{
				originalSize += readSize;
				dos.write(buf, 0, readSize);
			}

			// finish flushes the deflater's last block before toByteArray, so blipSize below
			// measures the compressed size.
			dos.finish();
			dos.close();
			buf = baos.toByteArray();

			os.write(buf, 0, buf.length);
		}
		else
		{
			while ((readSize = imgStream.read(buf)) != -1)
			{
				if (readSize > 0)
				{
					os.write(buf, 0, readSize);
				}
			}
		}

		blipSize = (int) os.position() - dataStartPos;

		if (recordType == 0x03 || recordType == 0x02 || recordType == 0x04)
		{
			os.seek(OLEOutputStream2.SeekType.begin, startPos + 0x44);

			os.writeDword(originalSize);
			os.seek(OLEOutputStream2.SeekType.begin, startPos + 0x44 + 0x1C);

			os.writeDword(blipSize);
		}

		// Example for a 1000-byte JPEG: headerSize is 17, so the outer length becomes 1061
		// (1000+17+44), the size field at 0x1C becomes 1025, the inner length at 0x30 becomes 1017
		// and the return value is 1065.
		os.seek(OLEOutputStream2.SeekType.begin, startPos + 4);
		os.writeDword(blipSize + headerSize + 0x2C);

		os.seek(OLEOutputStream2.SeekType.begin, startPos + 0x1C);
		os.writeDword(blipSize + headerSize + 8);

		os.seek(OLEOutputStream2.SeekType.begin, startPos + 0x30);

		os.writeDword(blipSize + headerSize);

		// Leaves the object describing where the written image bytes lie, as reading would.
		_dataLength = blipSize;
		dataOffset = dataStartPos;

		return (blipSize + headerSize + 0x2C + 4);
	}
}
