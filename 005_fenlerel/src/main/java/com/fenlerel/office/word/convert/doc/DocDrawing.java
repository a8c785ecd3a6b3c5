package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;
import com.fenlerel.office.word.convert.doc.escher.EscherBlip;
import com.fenlerel.office.word.convert.doc.model.SPA;

import java.io.InputStream;

/**
 * Image source that passes mime type and stream through from an EscherBlip; without a blip, both
 * come back null.
 */
public class DocDrawing implements IImageSource
{
	private static final long serialVersionUID = -3418419515092350229L;
	
	protected SPA _spa;	
	protected EscherBlip _blipDataProvider;		
	
	public DocDrawing(EscherBlip blipDataProvider)
	{		
		_blipDataProvider = blipDataProvider;			
	}
	
	public ImageInfo getImageInfo()
	{
		// No size is kept here, so callers always get null.
		return null;
	}	

    @Override
    public String getMimeType()
    {
       	return _blipDataProvider != null ? _blipDataProvider.getMimeType() : null;
    }

    @Override
    public InputStream getInputStream()
    {
    	return _blipDataProvider != null ? _blipDataProvider.getInputStream() : null;
    }	
}
