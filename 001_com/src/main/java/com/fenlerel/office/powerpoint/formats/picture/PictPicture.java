/*
 * Compressed picture that PictureSource.create picks for .pct and .pict entries; only its two type
 * constants differ.
 */
package com.fenlerel.office.powerpoint.formats.picture;

import java.util.zip.ZipFile;

class PictPicture extends CompressedPicture
{
	public PictPicture(ZipFile zip, String entryName,
			org.apache.poi.hslf.b.g record)
	{
		super(zip, entryName, record);
	}

	@Override
	protected short aon()
	{
		return (short)0x5430;
	}

	@Override
	public short aom()
	{
		return 4;
	}

}
