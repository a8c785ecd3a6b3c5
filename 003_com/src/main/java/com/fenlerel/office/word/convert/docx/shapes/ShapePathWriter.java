/*
 * Writes a VML element under DocxTagNames.shapeTag for a shape. writeAttributes makes the same
 * choice as the other shape writers between regular attributes and replaying the stored
 * unknownPropertyOne, and adds a path attribute only when the template does not supply a pathList.
 * writeChildren loads a ShapeLineStyleWriter and then a ShapeTextboxWriter with the same shape, in
 * that order, before the inherited children.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;

public class ShapePathWriter extends VmlShapeWriter
{
	protected String typeName;

	public ShapePathWriter(DocxExportContext context)
	{
		super(DocxTagNames.shapeTag, "v".getBytes(), context);
		lineStyleWriter = new ShapeLineStyleWriter(this.context);
		textboxWriter2 = new ShapeTextboxWriter(this.context);
	}

	@Override
	public void writeAttributes(XmlWriter xmlWriter) throws IOException
	{
		SimpleUnknownDataProperty prop1 = (SimpleUnknownDataProperty) shape
				.getPropertyInherited(
						GraphicsProperties.unknownPropertyOne, false);

		// True only when a template exists and has no unknownPropertyOne of its own; regular
		// attributes are then written even with pending content.
		boolean shapeTemplate = (shape.getTemplate() == null || shape
				.getTemplate().getProperty(
						GraphicsProperties.unknownPropertyOne) != null) ? false
				: true;

		if (!context.hasPendingContent() || prop1 == null
				|| Property.EMPTY_PROPERTY.sameAs(prop1) || shapeTemplate)
		{
			if (typeName != null)
				xmlWriter.writeAttribute(null, DocxTagNames.vmlTypeTag,
						typeName.getBytes());
			super.writeAttributes(xmlWriter);
			
			//write pathlist only if its value doesn't come from template
			if (shape.getTemplate() == null || shape
					.getTemplate().findProperty( GraphicsProperties.pathList, true, false) == null)
			{
				// path
				ArrayProperty prop = (ArrayProperty) shape.findProperty(
						GraphicsProperties.pathList, true, false);
				if (prop != null)
				{
					String v = PathWriter.pathToString(prop);
					// A null or empty string from PathWriter.pathToString adds no attribute.
					if ((v != null) && (v.compareTo("") != 0))
						xmlWriter.writeAttribute(null, DocxTagNames.pathTag,
								v.getBytes());
				}
			}

		} else
			context.writeUnknownProperty(xmlWriter, prop1);
	}

	@Override
	public void writeChildren(XmlWriter xmlWriter) throws OOXMLCanceledException, IOException
	{
		lineStyleWriter.setShape(shape);
		lineStyleWriter.loadProperties(xmlWriter);

		textboxWriter2.setShape(shape);
		textboxWriter2.loadProperties(xmlWriter);
		super.writeChildren(xmlWriter);
	}

	public void setTypeName(String value)
	{
		typeName = value;
	}

	protected ShapeLineStyleWriter lineStyleWriter;
	protected ShapeTextboxWriter textboxWriter2;
}
