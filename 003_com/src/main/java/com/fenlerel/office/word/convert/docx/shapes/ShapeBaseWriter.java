/*
 * Writes a VML element under DocxTagNames.vmlShadowTag for a shape, with attributes but never
 * children. loadProperties reads the inherited property 2400 and the extShape container, runs the
 * ElementWriter load step only when property 2400 is present, and then drops the shape reference,
 * so setShape must be called again before each load.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.body.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;

public class ShapeBaseWriter extends ElementWriter
{
	public ShapeBaseWriter(DocxExportContext context)
	{
		super(DocxTagNames.vmlShadowTag, "v".getBytes(), context);
	}

	@Override
	public void writeChildren(XmlWriter xmlWriter)
	{
	}
	
	@Override
	public void loadProperties(XmlWriter xmlWriter) throws OOXMLCanceledException, IOException
	{
		unknownData = (SimpleUnknownDataProperty) shape.getPropertyInherited(
				2400, false);
		
		containerProp = (ContainerProperty) shape.findProperty(
				GraphicsProperties.extShape,
				false, false);
		
		if (unknownData != null)
			super.loadProperties(xmlWriter);

		shape = null;
	}

	@Override
	public void writeAttributes(XmlWriter xmlWriter) throws IOException 
	{
		super.writeAttributes(xmlWriter);
		
		// The stored property is replayed only while the context has pending content; otherwise
		// only the base attributes are written.
		if (context.hasPendingContent() && unknownData != null)
			context.writeUnknownProperty(xmlWriter, unknownData);
	}
	
	public void setShape(Shape value)
	{
		shape = value;
	}

	protected Shape shape;
	protected SimpleUnknownDataProperty unknownData;
	protected ContainerProperty containerProp;
}
