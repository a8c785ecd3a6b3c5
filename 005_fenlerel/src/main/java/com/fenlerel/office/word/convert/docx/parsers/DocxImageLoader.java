/*
 * Builds DocxImage objects over entries of the zip archive, either from a path first resolved
 * through the package relations or from a path used as is.
 */
package com.fenlerel.office.word.convert.docx.parsers;

import com.fenlerel.office.OOXML.drawing.ImageData;
import com.fenlerel.office.OOXML.drawing.ImageFactory;
import com.fenlerel.office.OOXML.drawing.xml.XmlParseContext;
import com.fenlerel.office.word.convert.docx.DocxImage;

import java.util.zip.ZipFile;

public class DocxImageLoader extends com.fenlerel.office.OOXML.drawing.xml.BaseImageLoader implements ImageFactory
{
	public DocxImageLoader(ZipFile zipFile, String relationsPath, XmlParseContext context, Object tag)
	{
		super(zipFile, relationsPath, context, tag);
	}

	public ImageData createDecodedImage(String imagePath)
	{
		// Two steps: imagePath becomes a relation id, and that id becomes an entry name built
		// against basePath.
		final String id = relations.resolveId(imagePath);
		final String file_name = relations.getFileName(id, basePath);
		return new DocxImage(this.zipFile, file_name, null);
	}

	public ImageData createImage(String imagePath)
	{
		return new DocxImage(this.zipFile, imagePath, null);
	}
}
