/*
 * Deflate-compresses a picture's source bytes in memory and writes them after a header that
 * carries both the compressed and uncompressed sizes. compressData reads openSource once and keeps
 * the result behind a weak reference. It also records compressedSize and uncompressedSize as a
 * side effect. The size getters call compressData whenever their field is still unset, so aoq and
 * h can run in either order.
 */
package com.fenlerel.office.powerpoint.formats.picture;

import android.graphics.Point;
import android.graphics.Rect;

import com.fenlerel.office.streams.ResettableOutputStream;
import com.fenlerel.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipFile;

abstract class CompressedPicture extends PictureSource
{
	public CompressedPicture(ZipFile zip, String entryName,
			org.apache.poi.hslf.b.g record)
	{
		super(zip, entryName, record);
	}

	/**
	 * Held weakly so the memory can be reclaimed; compressData then rebuilds the bytes, while the
	 * two size fields keep their values.
	 */
	private WeakReference<byte[]> cachedBytes2;

	private byte[] getCachedBytes2()
	{
		return cachedBytes2 == null ? null : cachedBytes2.get();
	}

	/**
	 * -1 marks a size that has not been computed yet.
	 */
	private int compressedSize = -1;

	private int uncompressedSize = -1;

	private byte[] compressData()
	{
		try
		{

		byte[] comp = getCachedBytes2();
		if (comp == null)
		{
			int size;
			// The initial buffer capacity is the last compressed length when known. Otherwise it
			// is the zip entry's compressed size plus one eighth, e.g. 800 gives 900. The buffer
			// grows if this guess is too small.
			if (compressedSize > 0)
				size = compressedSize;
			else
			{
				int s = getCompressedEntrySize();
				size = s + (s >> 3);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
			DeflaterOutputStream dos = new DeflaterOutputStream(baos);
			uncompressedSize = (int) StreamUtils.copy(openSource(), dos);
			// Closing the deflater writes the final compressed block, so it must come before
			// toByteArray.
			dos.close();
			baos.flush();
			baos.close();
			comp = baos.toByteArray();
			compressedSize = comp.length;
			cachedBytes2 = new WeakReference<byte[]>(comp);
		}
		return comp;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	protected InputStream openSource()
	{
		return bvj();
	}

	private int getCompressedSize()
	{
		if (compressedSize <= 0)
			compressData();
		return compressedSize;
	}

	private int getUncompressedSize()
	{
		if (uncompressedSize < 0)
			compressData();
		return uncompressedSize;
	}

	private InputStream openCompressed()
	{
		return new ByteArrayInputStream(compressData());
	}

	@Override
	protected int aoq()
	{
		return 50 + getCompressedSize();
	}

	@Override
	protected int h(OutputStream out)
	{
		org.apache.poi.hslf.a.h header = new org.apache.poi.hslf.a.h();
		header.eXd = getUncompressedSize();
		header.aDs = new Rect(0, 0, 200, 200);
		// This point is the fixed 200x200 rectangle scaled by 12700, giving 2540000 on each axis.
		header.eXe = new Point(header.aDs.width() * 12700,
				header.aDs.height() * 12700);
		header.eXf = getCompressedSize();
		if (out instanceof ResettableOutputStream)
		{
			((ResettableOutputStream)out).init(0);
		}
		header.a(out, null);
		if (out instanceof ResettableOutputStream)
		{
			((ResettableOutputStream)out).init(0);
		}
		return (int) StreamUtils.copy(openCompressed(), out) + 34;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
