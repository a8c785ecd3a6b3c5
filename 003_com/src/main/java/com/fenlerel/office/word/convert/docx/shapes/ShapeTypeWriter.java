/*
 * Writes a VML element under DocxTagNames.rectTag for a shape. writeAttributes emits the optional
 * type name and the VmlShapeWriter attributes, or replays the stored unknownPropertyOne when the
 * context has pending content. writeChildren loads a ShapeLineStyleWriter with the shape before
 * the inherited children.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;

public class ShapeTypeWriter extends VmlShapeWriter
{
	protected String typeName;

	public ShapeTypeWriter(DocxExportContext context)
	{
		super(DocxTagNames.rectTag, "v".getBytes(), context);
		lineStyleWriter = new ShapeLineStyleWriter(this.context);
	}

	@Override
	public void writeAttributes(XmlWriter xmlWriter) throws IOException
	{
		SimpleUnknownDataProperty prop1 = (SimpleUnknownDataProperty) shape
				.getPropertyInherited(
						GraphicsProperties.unknownPropertyOne, false);

		// True only when a template exists without its own unknownPropertyOne. For example, a
		// shape with no template and a non-empty stored property, under pending content, gets the
		// raw property written instead.
		boolean shapeTemplate = (shape.getTemplate() == null || shape
				.getTemplate().getProperty(
						GraphicsProperties.unknownPropertyOne) != null) ? false
				: true;

		if (!context.hasPendingContent() || prop1 == null
				|| Property.EMPTY_PROPERTY.sameAs(prop1) || shapeTemplate) {
			// typeName keeps whatever setTypeName last stored and is written before the base
			// attributes.
			if (typeName != null)
				xmlWriter.writeAttribute(null, DocxTagNames.vmlTypeTag,
						typeName.getBytes());
			super.writeAttributes(xmlWriter);
		} else
			context.writeUnknownProperty(xmlWriter, prop1);
	}

	@Override
	public void writeChildren(XmlWriter xmlWriter) throws OOXMLCanceledException, IOException
	{
		lineStyleWriter.setShape(shape);
		lineStyleWriter.loadProperties(xmlWriter);

		super.writeChildren(xmlWriter);
	}

	public void setTypeName(String value)
	{
		typeName = value;
	}

	protected ShapeLineStyleWriter lineStyleWriter;
}
