/*
 * Plain picture that PictureSource.create picks for .jpg or .jpeg entries, or for JPEG content
 * types.
 */
package com.fenlerel.office.powerpoint.formats.picture;

import java.util.zip.ZipFile;

class JpegPicture extends PlainPicture
{
	public JpegPicture(ZipFile zip, String entryName,
			org.apache.poi.hslf.b.g record)
	{
		super(zip, entryName, record);
	}

	@Override
	protected short aon()
	{
		return (short)0x46a0;
	}

	@Override
	public short aom()
	{
		return 5;
	}

}
