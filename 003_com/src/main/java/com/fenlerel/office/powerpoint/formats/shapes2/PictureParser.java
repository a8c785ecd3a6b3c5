/*
 * Parses a pic element in a fixed child order, with its non-visual properties, shape properties,
 * style and text written into one ShapeConverter. The nested BlipFillParser copies the image
 * relationship id, crop values and rotation out of a GraphicInfo into this parser's fields. On
 * close the image, if any, is fetched by that id and registered with the slide show context. The
 * resulting z index, crop and rotation are then set on the converter, and the converted shape is
 * applied to the context.
 */
package com.fenlerel.office.powerpoint.formats.shapes2;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.shape.handlers.BlipFillHandler;
import com.fenlerel.office.OOXML.shape.handlers.NonVisualPropertiesHandler;
import com.fenlerel.office.OOXML.shape.handlers.ShapePropertiesHandler;
import com.fenlerel.office.OOXML.shape.handlers.ShapeStyleHandler;
import com.fenlerel.office.OOXML.shape.handlers.text.TextBodyHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.shape.GraphicInfo;
import com.fenlerel.office.OOXML.shape.PictureProvider;
import com.fenlerel.office.powerpoint.formats.PresentationContext;
import com.fenlerel.office.powerpoint.formats.presentation.PresentationChildElement;
import com.fenlerel.office.powerpoint.formats.shapes.ShapeConverter;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;

import org.xml.sax.Attributes;

public class PictureParser extends SequentialElementHandler {

	ShapeConverter shapeContext = new ShapeConverter();
	
	/**
	 * Static, so every PictureParser and BlipFillParser shares one GraphicInfo; BlipFillParser
	 * resets it after copying so the next blipFill starts from the reset state.
	 */
	static GraphicInfo blipHolder = new GraphicInfo();
	
	private String blipEmbedId;
	private Integer cropLeft;
	private Integer cropTop;
	private Integer cropRight;
	private Integer cropBottom;
	private int rotation;
		
	public PictureParser() {
		super("pic");
		
		rules = new ElementRule[] {
			new PresentationChildElement("nvPicPr", new NonVisualPropertiesHandler(shapeContext)), //$NON-NLS-1$
			new PresentationChildElement("blipFill", new BlipFillParser()), //$NON-NLS-1$
			new PresentationChildElement("spPr", new ShapePropertiesHandler(shapeContext)), //$NON-NLS-1$
			new PresentationChildElement("style", new ShapeStyleHandler(shapeContext)),
			new PresentationChildElement("txBody", new TextBodyHandler(shapeContext.getTextContext())), //$NON-NLS-1$
		 };
	}

	@Override
	public void open(String name, Attributes atts, BaseOoxmlHandler ooxmlParser) throws OOXMLException 
	{
		PresentationContext context = (PresentationContext)ooxmlParser.getOwner();
		shapeContext.initialize(context.getStyleTable(),context);
		// Cleared for each pic so a picture without blipFill does not reuse the previous picture's
		// id; crop and rotation are not cleared but are only read when this id is set.
		blipEmbedId = null;
		
		super.open(name, atts, ooxmlParser);
	}
	
	@Override
	protected void close(BaseOoxmlHandler ooxmlParser)
			throws OOXMLException
	{
		SlideShowContext context =  (SlideShowContext)ooxmlParser.getOwner();
		
		shapeContext.setShapeType(75);		
		
		if (blipEmbedId != null){
			// This cast requires the handler to be a PictureProvider whenever a blip embed id
			// was read.
			PictureProvider shapeParser = (PictureProvider)ooxmlParser;
			org.apache.poi.hslf.c.a data = shapeParser.findByRelId(blipEmbedId);
			if (data != null)
			{
				int zIndex = context.addPicture(data);
				shapeContext.setZIndex(zIndex);
				shapeContext.setCrop(cropLeft, cropTop, cropRight, cropBottom);
				shapeContext.setAdjustmentScale(rotation);
			}
		}
		
		// Runs whether or not a picture was found, so a pic with no usable image still yields a
		// shape of type 75.
		context.applyGroup(shapeContext.convertShape(context));
		
		super.close(ooxmlParser);
	}


	class BlipFillParser extends BlipFillHandler{
		
		public BlipFillParser() {
			super(blipHolder);
		}

		@Override
		protected void close(BaseOoxmlHandler handler) throws OOXMLException
		{
			super.close(handler);
			
			blipEmbedId = blipHolder.getId();
			cropLeft = blipHolder.cropLeft;
			cropTop = blipHolder.cropTop;
			cropBottom = blipHolder.cropBottom;
			cropRight = blipHolder.cropRight;
			rotation = blipHolder.rotation;
			
			blipHolder.reset();
		}
	}
}
