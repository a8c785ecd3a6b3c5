/*
 * Adapts a Word Picture to the image-source interface in two directions. When reading, a picture
 * is built from PICF and OfficeArt data plus the document stream; when writing, createImage writes
 * a source's bytes to an OLE output stream. When no picture exists, the getters return null, or 0
 * for the id. applyDrawingData points the picture at a new data stream, which DocImageRestorer
 * does for each image after reopening the file.
 */
package com.fenlerel.office.word.convert.doc;

import java.io.IOException;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;
import com.fenlerel.office.word.convert.doc.model.PICFAndOfficeArtData;
import com.fenlerel.office.word.convert.doc.usermodel.Picture;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.InputStream;

public class DocImage implements IImageSource
{
	private static final long serialVersionUID = -4106350872218891220L;
	Picture _picture;
	
	public DocImage()
	{
		_picture = null;
	}
	
	public DocImage(PICFAndOfficeArtData officeArtData, PoiDocumentStream docStream, int documemtLength)
	{
		_picture = new Picture(officeArtData, docStream, documemtLength);
	}	
	
	public ImageInfo getImageInfo()
	{
		return null;
	}	

	@Override
	public String getMimeType()
	{
		return _picture == null ? null : _picture.getMimeType();
	}

	@Override
	public InputStream openStream()
	{
		return _picture == null ? null : _picture.getInputStream();
	}	

	public SizeProperty getImageSize()
	{
		if (_picture != null)
		{
			int w = _picture.getDisplayWidth();
			int h = _picture.getDisplayHeight();
			// A zero or negative size in either direction gives null rather than a degenerate
			// size, e.g. 300 by 0 returns null.
			if (h > 0 && w > 0)
			{
				return new SizeProperty(w, h);
			}
		}
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public void applyDrawingData(PoiDocumentStream docStream)
	{
		if (_picture != null)
		{
			_picture.setDataStream(docStream);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static DocImage createImage(OLEOutputStream2 oleStream, IImageSource source, ImageInfo imageInfo, 
											 int worksheetId, int drawingId, int imageId) throws IOException 
	{
		DocImage docImage = new DocImage();
		String mimeType = source.getMimeType();
		
		// A missing or unsupported mime type gives null instead of a DocImage, so callers must
		// check the result.
		if (mimeType != null && Picture.isSupportedMimeType(mimeType))
		{
			// Without image info the picture is sized 100 by 100; otherwise the info's w and
			// height fields are used as given.
			int displayWidth = 100;
			int displayHeight = 100;
			
			if (imageInfo != null)
			{
				displayWidth = imageInfo.w;
				displayHeight = imageInfo.height;
			}
			
			docImage._picture = new Picture(mimeType, displayWidth, displayHeight, worksheetId, drawingId, imageId);
			InputStream imageStream = source.openStream();
			try
			{
				// The source stream is closed in finally even when write throws, and the
				// IOException then reaches the caller.
				docImage._picture.write(oleStream, imageStream);
			}
			finally
			{
				imageStream.close();
			}
		}
		else
		{
			docImage = null;
		}
		return docImage;			
	}
	
	public int getFormat()
	{
		// 0 means no picture is attached, e.g. for an instance made by the no-argument
		// constructor.
		return _picture != null ? _picture.getImageID() : 0;
	}	
	

	/** Same as createImage. */
	public static DocImage create(OLEOutputStream2 oleStream, IImageSource source, ImageInfo imageInfo,
			int worksheetId, int drawingId, int imageId) throws IOException
	{
		return createImage(oleStream, source, imageInfo, worksheetId, drawingId, imageId);
	}

	/** Points the picture at the document's data stream (same as applyDrawingData). */
	public void attachTo(PoiDocumentStream docStream)
	{
		applyDrawingData(docStream);
	}

	/** Same as applyDrawingData. */
	public void setStream(PoiDocumentStream docStream)
	{
		applyDrawingData(docStream);
	}

	/** The picture's image id (same as getFormat). */
	public int getImageId()
	{
		return getFormat();
	}

	/** Same as getImageSize. */
	public SizeProperty getSize()
	{
		return getImageSize();
	}
}
