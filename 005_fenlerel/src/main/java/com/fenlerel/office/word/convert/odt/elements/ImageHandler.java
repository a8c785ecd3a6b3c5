/*
 * Turns an image element inside a frame into writer output. It resolves the href attribute to an
 * id with writer.getBookmarkId. If the span stack keeps an element list, it adds the shape of a
 * freeform graphic built from the frame's shared style container. Otherwise it registers a drawing
 * with the writer and writes a one-character span whose properties carry the drawing id.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.convert.odt.OdtStyleContainer;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import org.xml.sax.Attributes;

public class ImageHandler extends ElementHandler
{
	/**
	 * Shared with the enclosing FrameHandler, which fills in size and position before this
	 * handler's start runs.
	 */
	private OdtStyleContainer styleContainer = null;

	public ImageHandler(String name, OdtStyleContainer styleContainer)
	{
		super(name);
		this.styleContainer = styleContainer;
	}
	
	@Override
	public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
	{
		registerHandlers();
		super.startElement(uri, atts, context);
		applyStyles(atts, context);
		
		OdtDocumentWriter writer = (OdtDocumentWriter) context.getConsumer();
		StyleStack paragraphWriter = writer.getSpanContext();

		
		String href = getAttribute(atts, "href", -1200, context);
		
		if (href != null)
		{
			int artId = writer.getBookmarkId(href);
			
			// A negative id means the href did not resolve, and nothing is written.
			if (artId >= 0)
			{
				if (paragraphWriter.hasElementList())
				{
					paragraphWriter.addElement(OdtStyleConverter.createFreeformGraphic(artId, styleContainer, paragraphWriter, writer).getShape());
				}
				else
				{
					// addGraphic returns the id that links the span written below to this drawing.
					int drawingId = writer.addGraphic(OdtStyleConverter.createDrawing(artId, styleContainer, paragraphWriter, writer));
		        	
	                SpanProperties properties = new SpanProperties();
	    			properties.putProperty(SpanProperties.DRAWING_ID, IntProperty.create(drawingId));
	
	            	
	    			// The span holds just this one character; its DRAWING_ID property is what ties
	    			// it to the registered drawing.
	    			writer.writeSpanFlagged("\ue005", properties, false);						
				}
			}
		}
		
	}
	
	protected void registerHandlers()
	{
	}
}
