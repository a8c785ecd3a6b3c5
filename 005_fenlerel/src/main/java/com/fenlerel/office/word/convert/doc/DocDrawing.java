/*
 * Wraps a blip store entry as an image source, asking the entry for its mime type and stream anew
 * on each call. The SPA field is never set in this class.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;
import com.fenlerel.office.word.convert.doc.escher.BlipStoreEntry;
import com.fenlerel.office.word.convert.doc.model.SPA;

import java.io.InputStream;

/**
 * Image source that passes mime type and stream through from an BlipStoreEntry; without a blip, both
 * come back null.
 */
public class DocDrawing implements IImageSource
{
	private static final long serialVersionUID = -3418419515092350229L;
	
	protected SPA _spa;	
	protected BlipStoreEntry _blipDataProvider;		
	
	public DocDrawing(BlipStoreEntry blipDataProvider)
	{		
		_blipDataProvider = blipDataProvider;			
	}
	
	public ImageInfo getImageInfo()
	{
		// Always null, so callers must get the image's size from elsewhere.
		return null;
	}	

    @Override
    public String getMimeType()
    {
       	return _blipDataProvider != null ? _blipDataProvider.getMimeType() : null;
    }

    @Override
    public InputStream openStream()
    {
    	return _blipDataProvider != null ? _blipDataProvider.getInputStream() : null;
    }	
}
