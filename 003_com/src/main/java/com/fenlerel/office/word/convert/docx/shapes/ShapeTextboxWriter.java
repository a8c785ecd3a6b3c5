/*
 * Writes a VML element under DocxTagNames.textpathTag for a shape, with attributes only.
 * loadProperties reads the inherited property 2500 and the extText container, runs the
 * ElementWriter load step if either is present, and clears the shape. writeAttributes replays the
 * stored property when content is pending. Otherwise it writes the text from container property
 * 2501, followed by fixed style, trim and fitpath values.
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
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;

public class ShapeTextboxWriter extends ElementWriter
{
	public ShapeTextboxWriter(DocxExportContext context)
	{
		super(DocxTagNames.textpathTag, "v".getBytes(), context);
	}

	@Override
	public void writeChildren(XmlWriter xmlWriter)
	{
	}
	
	@Override
	public void loadProperties(XmlWriter xmlWriter) throws OOXMLCanceledException, IOException
	{
		unknownData = (SimpleUnknownDataProperty) shape.getPropertyInherited(
				2500, false);
		
		fontContainer = (ContainerProperty) shape.findProperty(
				GraphicsProperties.extText,
				false, false);
		
		// setShape must come first, as ShapePathWriter does before each call, because the shape is
		// dereferenced above and nulled below.
		if (unknownData != null || fontContainer != null)
			super.loadProperties(xmlWriter);

		shape = null;
	}

	@Override
	public void writeAttributes(XmlWriter xmlWriter) throws IOException 
	{
		super.writeAttributes(xmlWriter);
		
		if (context.hasPendingContent() )
		{
			if (unknownData != null)
				context.writeUnknownProperty(xmlWriter, unknownData);
		}
		else if (fontContainer != null )
		{
			StringProperty strProp = (StringProperty) fontContainer.getProperties().
			getProperty(2501);
			// The string attribute is omitted when 2501 is absent, but the three fixed attributes
			// after it are still written.
			if (strProp != null)
				xmlWriter.writeAttribute(null, DocxTagNames.stringTag, strProp.getValue().getBytes());	
			
			// The font family is fixed here, not read from the container, and the value already
			// contains &quot; entities.
			xmlWriter.writeAttribute(null, DocxTagNames.styleTag, new String("font-family:&quot;Arial Black&quot;;" +
				"v-text-kern:t").getBytes() );		
			xmlWriter.writeAttribute(null, DocxTagNames.trimTag, new String("t").getBytes() );
			xmlWriter.writeAttribute(null, DocxTagNames.fitpathTag, new String("t").getBytes() );		
		}
	}
	
	public void setShape(Shape value)
	{
		shape = value;
	}

	protected Shape shape;
	protected SimpleUnknownDataProperty unknownData;
	protected ContainerProperty fontContainer;
}
