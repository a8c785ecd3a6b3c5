/*
 * Supplies an image from a file on disk: the MIME type given at construction is reported as it is,
 * and each openStream call opens a fresh stream on the file.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.image.IImageSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ImageFile implements IImageSource
{
	private static final long	serialVersionUID	= -6988696555425839476L;
	private File				_file;
	private String				_mimeType;

	public ImageFile(File file, String mimeType)
	{
		super();
		_file = file;
		_mimeType = mimeType;
	}

	@Override
	public String getMimeType()
	{
		return _mimeType;
	}

	@Override
	public InputStream openStream() throws FileNotFoundException
	{
		// Each call returns a new stream that the caller must close; a file that cannot be opened
		// raises FileNotFoundException.
		return new FileInputStream(_file);
	}
}
