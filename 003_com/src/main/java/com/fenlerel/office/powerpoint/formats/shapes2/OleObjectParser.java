/*
 * Handles an oleObj element by looking up its spid through the slide show context, registering the
 * picture found at that relationship target and storing its z index. On close it converts the
 * shared ShapeConverter into a shape and applies it to the context. Any children of oleObj are
 * skipped.
 */
package com.fenlerel.office.powerpoint.formats.shapes2;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SimpleElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.shape.PictureProvider;
import com.fenlerel.office.powerpoint.formats.shapes.ShapeConverter;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;

import org.xml.sax.Attributes;

/**
 * This parser is used to handle p:oleObj elements
 *
 */
public class OleObjectParser extends SimpleElementHandler {

	ShapeConverter shapeContext;
		
	public OleObjectParser(ShapeConverter context) {
		super(-1,"oleObj");  //$NON-NLS-1$
		shapeContext = context;
	}

	@Override
	public void handleElement(BaseOoxmlHandler ooxmlParser, String name, Attributes atts) {
		// Redirecting to skip means nested content of the OLE object is never parsed by this
		// handler.
		ooxmlParser.redirectToSkip();
	}

	@Override
	public void open(String name, Attributes atts, BaseOoxmlHandler handler)
			throws OOXMLException
	{
		String shapeId = atts.getValue("spid"); //$NON-NLS-1$
		
		String picturePartId;
		if (shapeId != null)
		{
			SlideShowContext context = (SlideShowContext)handler.getOwner();
			picturePartId = context.getRelTarget(shapeId);
			
			if (picturePartId != null) {
				// The cast requires the parsing handler to implement PictureProvider whenever spid
				// resolves; the z index returned by addPicture is stored on the converter.
				PictureProvider shapeParser = (PictureProvider) handler;
		
				int pictureZIndex = context.addPicture(shapeParser.findByPath(picturePartId));
				shapeContext.setZIndex(pictureZIndex);
			}
		}
		
		super.open(name, atts, handler);
	}

	@Override
	protected void close(BaseOoxmlHandler handler)
			throws OOXMLException
	{
		super.close(handler);
		
		SlideShowContext context = (SlideShowContext)handler.getOwner();
		shapeContext.setShapeType(75);		
				
		context.applyGroup(shapeContext.convertShape(context));
	}
	

}
