/*
 * Parses a VML part and fills the caller's map from shape id to image target path. readPart sets
 * up relationship lookup for the part and then parses it; ShapeElementHandler calls setShapeId and
 * then setImagePath, and a path is stored only when both arrive in that order.
 */
package com.fenlerel.office.OOXML.vml;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.powerpoint.formats.loader.PartRels;

import java.util.Map;
import java.util.zip.ZipFile;

public class ShapeImageReader extends VmlPartHandler implements ShapeElementHandler.ShapeListener
{
	String currentShapeId;
	Map<String, String> imagePaths;
	PartRels pathResolver; // this class is for resolving paths relative to the current part
		
	public ShapeImageReader(ZipFile zf, Map<String, String> shapeImageIds)
	{
		super(zf);
		imagePaths = shapeImageIds;
	}

	public void readPart(String progressName, ProgressListener2 pl)
	{
		// Must be set before parsing, since setImagePath resolves relationship ids through it.
		pathResolver = new PartRels(zipFile, progressName);
		
		try
		{
			parsePart(progressName, pl);
		}
		catch (Exception e)
		{
			// Parse errors are printed and swallowed, so the map may hold only the shapes read
			// before the failure.
			e.printStackTrace();
		}
	}

	public ParseState createRootHandler()
	{
		return new ShapeRootHandler(this);
	}

	// ShapeListener implementation
	@Override
	public void setShapeId(String shapeId)
	{
		currentShapeId = shapeId;
	}

	@Override
	public void setImagePath(String imageRelId)
	{
		if (currentShapeId != null && imageRelId != null)
		{
			String imagePath = pathResolver.getTargetPath(imageRelId);
			imagePaths.put(currentShapeId, imagePath);
			// Clearing the id means a second image under the same shape, or an image under a shape
			// without an id, is ignored; a repeated shape id overwrites the earlier entry.
			currentShapeId = null;
		}
	}

}
