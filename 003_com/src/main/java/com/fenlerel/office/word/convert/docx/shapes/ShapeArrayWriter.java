/*
 * Writes a VML shape element under DocxTagNames.shapetypeTag. writeAttributes either emits the
 * regular attributes plus a path string built by PathWriter from the pathList property, or replays
 * the shape's stored unknownPropertyOne when the export context has pending content. writeChildren
 * first hands the shape to a ShapeLineStyleWriter and loads it, then lets VmlShapeWriter write the
 * remaining children, so the inherited shape field must be set before either method runs.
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

public class ShapeArrayWriter extends VmlShapeWriter
{
	public ShapeArrayWriter(DocxExportContext context)
	{
		super(DocxTagNames.shapetypeTag, "v".getBytes(), context);
		lineStyleWriter = new ShapeLineStyleWriter(this.context);
	}

	@Override
	public void writeAttributes(XmlWriter xmlWriter) throws IOException
	{
		SimpleUnknownDataProperty prop1 = (SimpleUnknownDataProperty) shape
				.getPropertyInherited(
						GraphicsProperties.unknownPropertyOne, false);

		// Regular attributes are written unless all three hold: pending content, a non-null
		// property, and one not equal to EMPTY_PROPERTY; only then is the raw property written
		// instead.
		if (!context.hasPendingContent() || prop1 == null
				|| Property.EMPTY_PROPERTY.sameAs(prop1))
		{
			super.writeAttributes(xmlWriter);

			// path
			ArrayProperty prop = (ArrayProperty) shape.findProperty(
					GraphicsProperties.pathList, true, false);
			if (prop != null)
			{
				String v = PathWriter.pathToString(prop);
				if ((v != null) && (v.compareTo("") != 0))
					xmlWriter.writeAttribute(null, DocxTagNames.pathTag,
							v.getBytes());
			}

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

	protected ShapeLineStyleWriter lineStyleWriter;
}
