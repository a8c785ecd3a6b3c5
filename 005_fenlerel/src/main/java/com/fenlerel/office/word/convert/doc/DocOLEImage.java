package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;

import java.io.InputStream;

/**
 * OLE object entry with no mime type, stream or size; only the id is exposed.
 */
public class DocOLEImage implements IImageSource
{
	private static final long serialVersionUID = -8846507891308238804L;
	private int _oleID;	
	
	public ImageInfo getImageInfo()
	{
		return null;
	}	

	@Override
	public String getMimeType()
	{
		return null;
	}

	@Override
	public InputStream openStream()
	{
		return null;
	}	
	
	public int getOleId()
	{
		return _oleID;
	}	

	/** Where the object's data is, as the object span refers to it (the OLE id). */
	public int getDataOffset()
	{
		return getOleId();
	}
}
