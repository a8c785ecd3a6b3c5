/*
 * Wraps an image file as a picture that the presentation stores byte for byte. create fixes the
 * format flag and the byte count. The overridden methods report type codes and sizes from them,
 * derive the id from an MD5 digest of the data, and stream the file itself when it is written.
 * Width and height are parsed from the data on first request and then cached.
 */
package com.fenlerel.office.powerpoint;

import com.fenlerel.image.ImageUtils;
import com.fenlerel.office.crypto.EncryptingOutputStream;
import com.fenlerel.util.StreamUtils;

import android.graphics.Point;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.poi.hslf.c.a;

/**
 * A picture the user inserts from a file (PNG or JPEG), stored in the presentation as is.
 */
public class FilePicture extends a
{
	private final File file;
	private final boolean png;
	private final int size;
	private Point imageSize;

	private FilePicture(File file, boolean png, long size, a parent)
	{
		super(parent);
		this.file = file;
		this.png = png;
		this.size = (int) size;
	}

	public static boolean isSupportedType(String mimeType)
	{
		return "image/png".equals(mimeType) || "image/jpeg".equals(mimeType)
				|| "image/jpg".equals(mimeType);
	}

	/**
	 * The picture of the file, which holds size bytes of the given type.
	 */
	public static FilePicture create(File file, String mimeType, long size, a parent)
	{
		// Only image/png sets the PNG flag; every other type, including the JPEG types that
		// isSupportedType accepts, is stored as JPEG.
		return new FilePicture(file, "image/png".equals(mimeType), size, parent);
	}

	private Point getImageSize()
	{
		if (imageSize == null)
		{
			try
			{
				byte[] data = getData();
				imageSize = ImageUtils.getImageSize(data, 0, data.length);
			}
			catch (IOException e)
			{
				// If the data cannot be read, a 200 by 200 size is cached instead, so later calls
				// do not retry the read.
				imageSize = new Point(200, 200);
			}
		}
		return imageSize;
	}

	public int getWidth()
	{
		return getImageSize().x;
	}

	public int getHeight()
	{
		return getImageSize().y;
	}

	@Override
	public short PA()
	{
		return png ? (short) 0x6 : (short) 0x5;
	}

	@Override
	protected short PB()
	{
		return png ? (short) 0x6e00 : (short) 0x46a0;
	}

	/**
	 * The 16-byte id of the picture: the MD5 digest of its data.
	 */
	@Override
	protected byte[] PC() throws IOException
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(getData());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	@Override
	protected InputStream PD() throws IOException
	{
		return new FileInputStream(file);
	}

	@Override
	protected int PE()
	{
		// For a 1000-byte file this gives 16 + 1 + 1000 = 1017.
		return 16 + 1 + size; // id + options + data
	}

	@Override
	protected int PF()
	{
		return size;
	}

	@Override
	protected int g(OutputStream os) throws IOException
	{
		// This single zero byte counts in the result, so copying a 1000-byte file returns 1001. An
		// encrypting stream is initialised only after this byte has been written.
		os.write(0);
		if (os instanceof EncryptingOutputStream)
		{
			((EncryptingOutputStream) os).init(0);
		}
		InputStream in = aQi();
		try
		{
			return 1 + (int) StreamUtils.copy(in, os);
		}
		finally
		{
			in.close();
		}
	}
}
