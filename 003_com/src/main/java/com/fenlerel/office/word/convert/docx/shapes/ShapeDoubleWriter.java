/*
 * Writes a VML element under DocxTagNames.roundrectTag for a shape. writeAttributes chooses
 * between regular attributes (optional type name, VmlShapeWriter attributes, then an arcsize taken
 * from the opacity property) and replaying the shape's stored unknownPropertyOne. writeChildren
 * loads a ShapeLineStyleWriter with the same shape before the inherited children. The type name
 * set through setTypeName stays on the writer for later calls.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;

public class ShapeDoubleWriter extends VmlShapeWriter
{
	protected String typeName;

	public ShapeDoubleWriter(DocxExportContext context)
	{
		super(DocxTagNames.roundrectTag, "v".getBytes(), context);
		lineStyleWriter = new ShapeLineStyleWriter(this.context);
	}

	@Override
	public void writeAttributes(XmlWriter xmlWriter) throws IOException
	{
		SimpleUnknownDataProperty prop1 = (SimpleUnknownDataProperty) shape
				.getPropertyInherited(
						GraphicsProperties.unknownPropertyOne, false);

		// True only when a template exists and lacks its own unknownPropertyOne, which forces the
		// regular attributes even when content is pending.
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
			// arcsize
			DoubleProperty prop2 = (DoubleProperty) shape.findProperty(
					GraphicsProperties.opacity, true, true);

			if (prop2 != null)
				xmlWriter.writeAttribute(null, DocxTagNames.arcsizeTag,
						String.valueOf(prop2.getValue()).getBytes());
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
