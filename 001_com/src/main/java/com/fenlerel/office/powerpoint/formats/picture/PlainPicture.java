/*
 * Base class for pictures stored uncompressed: h writes one zero byte followed by the raw entry
 * bytes and returns the count including that byte.
 */
package com.fenlerel.office.powerpoint.formats.picture;

import com.fenlerel.office.streams.ResettableOutputStream;
import com.fenlerel.util.StreamUtils;

import java.io.OutputStream;
import java.util.zip.ZipFile;

abstract class PlainPicture extends PictureSource
{
	public PlainPicture(ZipFile zip, String entryName,
			org.apache.poi.hslf.b.g record)
	{
		super(zip, entryName, record);
	}

	@Override
	protected int aoq()
	{
		// Adds 17 to the entry size, e.g. a 1000-byte entry reports 1017.
		return ((aor() + 16) + 1);
	}

	@Override
	protected int h(OutputStream out)
	{
		try
		{
			out.write((byte)0);
			if (out instanceof ResettableOutputStream)
			{
				((ResettableOutputStream)out).init(0);
			}
			return (int)StreamUtils.copy(bvj(), out) + 1;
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
