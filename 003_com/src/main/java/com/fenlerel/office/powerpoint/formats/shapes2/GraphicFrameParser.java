/*
 * Parses a graphic frame as a fixed sequence of children: its non-visual properties, its
 * transform, then graphic, whose graphicData child is handed to a GraphicDataParser. Every child
 * handler shares the one ShapeConverter held here, so the frame's non-visual data, transform and
 * content collect in the same converter. open prepares that converter from the presentation's
 * style table before any child is read, and close only delegates to the base class.
 */
package com.fenlerel.office.powerpoint.formats.shapes2;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.shape.handlers.NonVisualPropertiesHandler;
import com.fenlerel.office.OOXML.shape.handlers.TransformHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.ChildElementHandler;
import com.fenlerel.office.powerpoint.formats.PresentationContext;
import com.fenlerel.office.powerpoint.formats.presentation.PresentationChildElement;
import com.fenlerel.office.powerpoint.formats.shapes.ShapeConverter;

import org.xml.sax.Attributes;

/**
 * This parser is used to handle p:graphicFrame elements
 *
 */
public class GraphicFrameParser extends SequentialElementHandler {

	ShapeConverter shapeContext = new ShapeConverter();
		
	public GraphicFrameParser() {
		super("graphicFrame");  //$NON-NLS-1$
		
		rules = new ElementRule[] {
				
				new PresentationChildElement("nvGraphicFramePr",new NonVisualPropertiesHandler(shapeContext)), //$NON-NLS-1$
				new PresentationChildElement("xfrm",new TransformHandler(shapeContext)), //$NON-NLS-1$
				new ElementRule(-1000, "graphic", new ChildElementHandler(-1000, "graphicData", new GraphicDataParser(shapeContext))), //$NON-NLS-1$
				
		 };
	}
	
	@Override
	public void open(String name, Attributes atts, BaseOoxmlHandler ooxmlParser) throws OOXMLException {
		PresentationContext context = (PresentationContext)ooxmlParser.getOwner();
		// Initialising before super.open matters, since the child handlers built in the
		// constructor write into this converter once their elements arrive.
		shapeContext.initialize(context.getStyleTable(),context);
		
		super.open(name, atts, ooxmlParser);
	}
	
	
	@Override
	protected void close(BaseOoxmlHandler ooxmlParser)
			throws OOXMLException
	{
		super.close(ooxmlParser);
	}

}
