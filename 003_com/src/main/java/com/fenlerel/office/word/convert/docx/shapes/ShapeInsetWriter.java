/*
 * Writes a VML element under DocxTagNames.textboxTag for a shape. loadProperties reads the
 * inherited unknownPropertyTwo and the shape's own shapeId integer, runs the ElementWriter load
 * step only if either is present, and then clears the shape. writeAttributes either replays the
 * stored property when content is pending, or builds an inset attribute from the four inset
 * lengths plus an optional fit-to-text style. writeChildren passes the shapeId value to a
 * ShapeIntWriter.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.body.ElementWriter;
import com.fenlerel.office.word.convert.docx.body.ShapeIntWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;

public class ShapeInsetWriter extends ElementWriter
{
	public ShapeInsetWriter(DocxExportContext context)
	{
		super(DocxTagNames.textboxTag, "v".getBytes(), context);
	}

	@Override
	public void writeChildren(XmlWriter xmlWriter) throws OOXMLCanceledException, IOException
	{
		// No children are written when the shape has no shapeId property of its own.
		if (marginValue != null)
			new ShapeIntWriter(context, marginValue.getValue()).writeChildren(xmlWriter);
	}
	
	@Override
	public void loadProperties(XmlWriter xmlWriter) throws OOXMLCanceledException, IOException
	{
		unknownData = (SimpleUnknownDataProperty) shape.getPropertyInherited(
				GraphicsProperties.unknownPropertyTwo, false);
		
		// Read with getProperty, not the inherited lookup used just above.
		marginValue = (IntProperty) shape.getProperty(
				GraphicsProperties.shapeId);
		
		if (marginValue != null || unknownData != null)
			super.loadProperties(xmlWriter);

		shape = null;
	}

	@Override
	public void writeAttributes(XmlWriter xmlWriter) throws IOException 
	{
		super.writeAttributes(xmlWriter);
		
		// With pending content, the inset and style attributes are skipped entirely, even when no
		// stored property exists.
		if (context.hasPendingContent() )
		{
			if (unknownData != null)
				context.writeUnknownProperty(xmlWriter, unknownData);		
		}
		else
		{
			// The order is left, top, right, bottom. Each value is converted by
			// UnitConverter.lengthToString, and the four are joined by commas with no spaces.
			String inset = "";
		    IntProperty intProp = (IntProperty) shape.findProperty(
		    		GraphicsProperties.leftInset, true, true);
		    inset+= UnitConverter.lengthToString(intProp.getValue());
		    inset+=",";
		    intProp = (IntProperty) shape.findProperty(
		    		GraphicsProperties.topInset, true, true);
		    inset+= UnitConverter.lengthToString(intProp.getValue());
		    inset+=",";
		    intProp = (IntProperty) shape.findProperty(
		    		GraphicsProperties.rightInset, true, true);
		    inset+= UnitConverter.lengthToString(intProp.getValue());
		    inset+=",";
		    intProp = (IntProperty) shape.findProperty(
		    		GraphicsProperties.bottomInset, true, true);
		    inset+= UnitConverter.lengthToString(intProp.getValue());	    
		   	xmlWriter.writeAttribute(null, DocxTagNames.insetTag, inset.getBytes());
		   	

			// Read without inheritance; no style is written unless the shape holds
			// fitShapeToText itself.
			BooleanProperty boolProp = (BooleanProperty)shape.getProperty( GraphicsProperties.fitShapeToText );
			if (boolProp != null && boolProp.getValue())
			{
				String style = "mso-fit-shape-to-text:t";
				xmlWriter.writeAttribute(null, DocxTagNames.styleTag, style.getBytes() );
			}
		}
	}
	
	/**
	 * Must be called before loadProperties, which dereferences the shape and then sets it to null.
	 */
	protected void setShape(Shape value)
	{
		shape = value;
	}

	protected Shape shape;
	protected SimpleUnknownDataProperty unknownData;
	protected IntProperty marginValue;
}
