/*
 * Compressed picture for .wmf entries whose source stream skips the first 22 bytes of the entry.
 * Only the rest is deflated and counted as the uncompressed size.
 */
package com.fenlerel.office.powerpoint.formats.picture;

import com.fenlerel.office.exceptions.FileCorruptedException;

import java.io.InputStream;
import java.util.zip.ZipFile;

class WmfPicture extends CompressedPicture
{
	public WmfPicture(ZipFile zip, String entryName,
			org.apache.poi.hslf.b.g record)
	{
		super(zip, entryName, record);
	}

	@Override
	protected short aon()
	{
		return (short)0x2160;
	}

	@Override
	public short aom()
	{
		return 3;
	}

	@Override
	protected InputStream openSource()
	{
		try
		{
			InputStream result = super.openSource();
			// Any short skip, for example on an entry under 22 bytes, is reported as
			// FileCorruptedException.
			if (22 != result.skip(22))
				throw new FileCorruptedException();
			result.mark(Integer.MAX_VALUE);
			return result;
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
