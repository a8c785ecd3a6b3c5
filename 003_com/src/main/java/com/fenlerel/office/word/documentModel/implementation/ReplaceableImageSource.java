/*
 * Wraps another image source so that package code can swap the image behind one unchanging object.
 * Every call goes to whichever source is current.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.image.IImageSource;

import java.io.IOException;
import java.io.InputStream;

public class ReplaceableImageSource implements IImageSource
{
	private static final long	serialVersionUID	= -4846803326803979315L;
	IImageSource _source;
	
	public ReplaceableImageSource(IImageSource source)
	{
		_source=source;
	}
	public IImageSource getSource()
	{
		return _source;
	}
	
	void setSource(IImageSource source)
	{
		_source=source;
	}
	
	public String getMimeType()
	{
		// With no source set, both this method and openStream return null instead of throwing.
		return (_source!=null) ? _source.getMimeType() : null;
	}

	public InputStream openStream() throws IOException
	{
		return (_source!=null) ? _source.openStream() : null;
	}
}
