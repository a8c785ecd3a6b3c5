/*
 * Compressed picture that PictureSource.create picks for .emf entries; only its two type constants
 * differ.
 */
package com.fenlerel.office.powerpoint.formats.picture;

import java.util.zip.ZipFile;

class EmfPicture extends CompressedPicture
{
	public EmfPicture(ZipFile zip, String entryName,
			org.apache.poi.hslf.b.g record)
	{
		super(zip, entryName, record);
	}

	@Override
	protected short aon()
	{
		return (short)0x3D40;
	}

	@Override
	public short aom()
	{
		return 2;
	}

}
