/*
 * Reads a part whose root element is parsed by a ThemeHandler, and opens other package parts from
 * the same zip as PictureSource content. Relative opens go through this part's relationships
 * first, while direct opens use the given path as is.
 */
package com.fenlerel.office.OOXML.drawing;

import com.fenlerel.office.OOXML.drawing.PartContent;
import com.fenlerel.office.OOXML.drawing.PartOpener;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.picture.PictureSource;

import java.util.zip.ZipFile;

public class PresentationReader extends PresentationPartReader implements PartOpener
{
	public PresentationReader(ZipFile zf, String rootPartName, XmlParseContext xmlParseContext, SlideShowState slideShowState, boolean skipObjectDefaults)
	{
		super(zf, rootPartName, xmlParseContext, slideShowState);

		rootHandler = new ThemeHandler(xmlParseContext, skipObjectDefaults);
	}

	@Override
	public PartContent openRelativePart(String pathFromRels)
	{
		// The argument is first turned into a target through partRels, and that target is then
		// resolved against this part's own path, so a target relative to the part's folder becomes
		// a package path.
		String relPath = partRels.resolveRelative(partRels.getTargetPath(pathFromRels), partPath);

		return PictureSource.create(zipFile, relPath, null, null);
	}

	@Override
	public PartContent openPart(String path)
	{
		return PictureSource.create(zipFile, path, null, null);
	}
}
