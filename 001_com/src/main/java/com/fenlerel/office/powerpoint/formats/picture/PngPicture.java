/*
 * Plain picture that PictureSource.create picks for .png entries or the image/png content type.
 */
package com.fenlerel.office.powerpoint.formats.picture;

import java.util.zip.ZipFile;

class PngPicture extends PlainPicture
{
	public PngPicture(ZipFile zip, String entryName,
			org.apache.poi.hslf.b.g record)
	{
		super(zip, entryName, record);
	}

	@Override
	protected short aon()
	{
		return (short)0x6E00;
	}

	@Override
	public short aom()
	{
		return 6;
	}

}
