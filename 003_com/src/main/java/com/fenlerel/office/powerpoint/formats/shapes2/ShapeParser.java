/*
 * Parses an sp or cxnSp element in fixed child order (non-visual properties, shape properties,
 * style and text body), with all handlers writing into one ShapeConverter. open prepares that
 * converter from the presentation's style table before children arrive. close converts it and
 * applies the result to the slide show context before the base class closes.
 */
package com.fenlerel.office.powerpoint.formats.shapes2;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.shape.handlers.NonVisualPropertiesHandler;
import com.fenlerel.office.OOXML.shape.handlers.ShapePropertiesHandler;
import com.fenlerel.office.OOXML.shape.handlers.ShapeStyleHandler;
import com.fenlerel.office.OOXML.shape.handlers.text.TextBodyHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.PresentationContext;
import com.fenlerel.office.powerpoint.formats.presentation.PresentationChildElement;
import com.fenlerel.office.powerpoint.formats.shapes.ShapeConverter;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;

import org.xml.sax.Attributes;

/**
 * This parser is used to handle p:sp and p:cxnSp element trees
 *
 */
public class ShapeParser extends SequentialElementHandler {

	ShapeConverter shapeContext = new ShapeConverter();
		
	public ShapeParser(String nvName) {
		// The element name passed up is sp for both kinds; only nvName differs, for example
		// nvCxnSpPr for a connector.
		super("sp");  //$NON-NLS-1$
		

		rules = new ElementRule[] {
				
				new PresentationChildElement(nvName,new NonVisualPropertiesHandler(shapeContext)),
				new PresentationChildElement("spPr", new ShapePropertiesHandler(shapeContext)), //$NON-NLS-1$
				new PresentationChildElement("style", new ShapeStyleHandler(shapeContext)), //$NON-NLS-1$
				new PresentationChildElement("txBody", new TextBodyHandler(shapeContext.getTextContext())), //$NON-NLS-1$
				
		 };
	}
	
	@Override
	public void open(String name, Attributes atts, BaseOoxmlHandler ooxmlParser) throws OOXMLException {
		PresentationContext context = (PresentationContext)ooxmlParser.getOwner();
		shapeContext.initialize(context.getStyleTable(),context);
		
		super.open(name, atts, ooxmlParser);
	}
	

	@Override
	protected void close(BaseOoxmlHandler ooxmlParser)
			throws OOXMLException
	{
		// Every parsed shape is converted and applied here, even when no child element set
		// anything.
		SlideShowContext context = (SlideShowContext)ooxmlParser.getOwner();	
		context.applyGroup(shapeContext.convertShape(context));
		
		super.close(ooxmlParser);
	}

}
