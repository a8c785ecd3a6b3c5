/*
 * Binds a picture record to one entry of a zip archive and streams that entry's bytes on demand,
 * decrypting them when a ManifestDecryptor is set. The create factory picks the concrete subclass
 * from the entry's extension, and it also checks the content type for JPEG and PNG. It returns
 * null when nothing matches. Size queries read the sizes recorded in the zip entry and report 0
 * when the entry is missing.
 */
package com.fenlerel.office.powerpoint.formats.picture;

import com.fenlerel.office.OOXML.ContentTypes;
import com.fenlerel.office.io.ZipEntryInputStream;
import com.fenlerel.office.odf.crypto.ManifestDecryptor;
import com.fenlerel.office.powerpoint.formats.odp.DecryptingInputStream;
import com.fenlerel.office.util.Debug;
import com.fenlerel.office.util.InputStreamUtils;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class PictureSource extends org.apache.poi.hslf.b.g
{
	private ZipFile zipFile;
	private String entryName;
	private ManifestDecryptor _encryptedODF;

	protected PictureSource(ZipFile zip, String entryName,
			org.apache.poi.hslf.b.g record)
	{
		super(record);
		zipFile = zip;
		this.entryName = entryName;
	}

	public static PictureSource create(ZipFile zip, String entryName,
			org.apache.poi.hslf.b.g record, ContentTypes ct)
	{
		return create(zip, entryName, record, ct, null);
	}

	public static PictureSource create(ZipFile zip, String entryName,
			org.apache.poi.hslf.b.g record, ContentTypes ct, ManifestDecryptor md)
	{
		PictureSource ps = null;
		Debug.assertTrue(entryName != null);
		// A name without a dot, or with an unrecognised extension, yields null. The extension is
		// lowercased first, so "Photo.JPG" maps to JpegPicture.
		int dot = entryName.lastIndexOf('.');
		if (dot != -1) {
			String ext = entryName.substring(dot + 1).toLowerCase();
			String contentType = ct != null ? ct.getContentType(ext) : null;
			// Extensions are tested in this order, and content types are used only for JPEG and
			// PNG, so "x.bin" registered as image/png becomes a PngPicture.
			if (ext.equals("wmf"))
				ps = new WmfPicture(zip, entryName, record);
			else if(ext.equals("emf"))
				ps = new EmfPicture(zip, entryName, record);
			else if (ext.equals("jpg") || ext.equals("jpeg") ||
					"image/jpg".equals(contentType) || "image/jpeg".equals(contentType))
				ps = new JpegPicture(zip, entryName, record);
			else if (ext.equals("png") || "image/png".equals(contentType))
				ps = new PngPicture(zip, entryName, record);
			else if (ext.equals("pct") || ext.equals("pict"))
				ps = new PictPicture(zip, entryName, record);
			else if (ext.equals("gif"))
				ps = new GifPicture(zip, entryName, record);
			if (ps != null)
				ps.setEncryptedODF(md);
		}
		return ps;
	}

	public void setEncryptedODF(ManifestDecryptor encryptedODF)
	{
		_encryptedODF = encryptedODF;
	}

	@Override
	protected InputStream aop()
	{
		ZipEntry entry = zipFile.getEntry(entryName);
		// Returns null when the entry is absent. The decrypting stream is used only when
		// setEncryptedODF received a non-null decryptor.
		return (entry != null) ? (_encryptedODF != null ?
				new DecryptingInputStream(zipFile, entry, entryName, _encryptedODF) :
				new ZipEntryInputStream(zipFile, entry)) :
					null;
	}

	@Override
	protected byte[] aoo()
	{
		return InputStreamUtils.readAll(bvj());
	}

	@Override
	protected int aor()
	{
		ZipEntry entry = zipFile.getEntry(entryName);
		// ZipEntry.getSize returns -1 when the size is unknown, and that value passes through the
		// cast unchanged.
		return (entry == null) ? 0 : (int)entry.getSize();
	}

	protected int getCompressedEntrySize()
	{
		ZipEntry entry = zipFile.getEntry(entryName);
		return (entry == null) ? 0 : (int)entry.getCompressedSize();
	}

}
