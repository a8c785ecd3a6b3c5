/*
 * Parses one VML part and records, in the caller's map, the image target for each shape that has
 * an imagedata child: onSpid remembers a shape id, and onImageRelId resolves the next relation id
 * through a RelsResolver built for the same part.
 */
package com.fenlerel.office.OOXML.vml;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.powerpoint.formats.shapes.RelsResolver;

import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class VmlParser extends VmlParserBase implements ShapeHandler.ShapeListener{

	RelsResolver converter;
	Map<String, String> relIdMap;
	String pendingShapeId;

	public VmlParser(ZipFile zipFile, Map<String, String> docRelIdMap)
	{
		super(zipFile);
		relIdMap = docRelIdMap;
	}

	public void parse(
			String part,
			ProgressListener2 progressListener
			) throws
				IOException,
				ParserConfigurationException,
				SAXException
	{
		converter = new RelsResolver(zipFile, part);

		// Parse failures are printed and swallowed, so relIdMap keeps entries added before the
		// failure; errors from the RelsResolver constructor are not caught.
		try{
			parsePart(part, progressListener);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onSpid(final String id)
	{
		pendingShapeId = id;
	}
	@Override
	public void onImageRelId(final String id)
	{
		if(pendingShapeId != null && id != null)
		{
			final String image = converter.getTargetById(id);
			relIdMap.put(pendingShapeId, image);
			// Clearing the id pairs each shape with its first image only; a shape without
			// imagedata leaves its id pending until the next onSpid replaces it.
			pendingShapeId = null;
		}
	}

	@Override
	public ParseState createRootState() {
		return new VmlRootHandler(this);
	}
}
