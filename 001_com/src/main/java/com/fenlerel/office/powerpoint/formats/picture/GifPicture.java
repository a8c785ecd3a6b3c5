/*
 * Plain picture for .gif entries that also overrides i. That method builds its own 8-byte
 * little-endian header and then writes the bvi() bytes, a zero byte and the picture body. The
 * whole entry is first copied into memory so that the header can carry the body length.
 */
package com.fenlerel.office.powerpoint.formats.picture;

import com.fenlerel.office.streams.ResettableOutputStream;
import com.fenlerel.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipFile;

import org.apache.poi.util.LittleEndian;

class GifPicture extends PlainPicture
{
	public GifPicture(ZipFile zip, String entryName,
			org.apache.poi.hslf.b.g record)
	{
		super(zip, entryName, record);
	}

	@Override
	protected short aon()
	{
		return (short)0x6E00;
	}

	@Override
	public short aom()
	{
		return 8;
	}

	@Override
	public int i(OutputStream out)
	{
		try
		{
			byte[] buf = new byte[8];
			ByteArrayOutputStream pictures = new ByteArrayOutputStream();
			// dataSize adds 17 to the entry length, e.g. 1000 bytes gives 1017, the same 17 that
			// PlainPicture.aoq adds.
			int dataSize = 1 + 16 + FileUtils.copy(bvj(), pictures);
			LittleEndian.putShort(buf, aon());
			LittleEndian.putShort(buf, 2, (short)0xF01E);
			LittleEndian.putInt(buf, 4, dataSize);
			if (out instanceof ResettableOutputStream)
			{
				((ResettableOutputStream)out).init(0);
			}
			out.write(buf);
			buf = bvi();
			if (out instanceof ResettableOutputStream)
			{
				((ResettableOutputStream)out).init(0);
			}
			out.write(buf);
			out.write((byte)0);
			if (out instanceof ResettableOutputStream)
			{
				((ResettableOutputStream)out).init(0);
			}
			buf = pictures.toByteArray();
			out.write(buf);

			// The result counts the 8 header bytes plus dataSize.
			return 8 + dataSize;
		} catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
