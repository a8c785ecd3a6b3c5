/*
 * Writes a VML image data element for a shape that carries either preserved raw image data or an
 * image index. writeElement captures both properties and clears the shape only after the inherited
 * writeElement returns. writeAttributes reads what was captured and, on the image path, the shape
 * itself. The result is either the raw data or a relationship id for the image plus its size and
 * crop values.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

public class VmlImageDataWriter extends ElementWriter{
	protected Shape shape;
	protected SimpleUnknownDataProperty imageData;
	protected IntProperty imageIndex;
	
	public VmlImageDataWriter(ExportContext context) {
		super(DocxAttributeValues.IMAGE_DATA_ELEMENT, "v".getBytes(), context);
	}
	public void setShape(Shape shape)
	{
		this.shape = shape;
	}
	public boolean isEnabled()
	{
		return false;
	}
	
	@Override
	public void writeElement(XmlWriter writer)
	{
		// Both properties are captured here for writeAttributes. The element is written if either
		// one is present.
		imageData = (SimpleUnknownDataProperty)shape.getProperty(GraphicsProperties.UNKNOWN_IMAGE_DATA, false);
		imageIndex = (IntProperty)shape.getProperty(GraphicsProperties.IMAGE_INDEX);
		if(imageIndex != null || imageData != null)
			super.writeElement(writer);
		
		shape = null;
	}
	
	@Override
	public void writeAttributes(XmlWriter writer)
	{
		super.writeAttributes(writer);
		
		// When unknown data is preserved, the image index is ignored even if no raw image data
		// exists. That leaves only the inherited attributes.
		if(context.preservesUnknownData())
		{
			if (imageData != null)
				context.writeUnknownData(writer, imageData);		
		}
		else if (imageIndex != null)
		{
	    	// The image source is borrowed from the manager by index. It is handed back in the
	    	// finally block even if adding the relationship throws.
	    	IImageSource imageSource = this.context.getImageManager().getImageSource(imageIndex.getValue());
			
			String relID = null;
			try{
			 relID = this.context.addImageRelationship(imageSource);
			}
			finally{
				this.context.getImageManager().releaseImageSource(imageIndex.getValue());
			}
	    
			// The r:id attribute is written only when a relationship id came back. The size and
			// crop attributes below are written regardless.
			if (relID != null)
			    writer.writeAttribute("r".getBytes(), DocxAttributeValues.ID, relID.getBytes());
	
			DoubleProperty imageWidth = (DoubleProperty)this.shape.getProperty(GraphicsProperties.IMAGE_WIDTH);
			DoubleProperty imageHeight = (DoubleProperty)this.shape.getProperty(GraphicsProperties.IMAGE_HEIGHT);
			DoubleProperty cropLeft = (DoubleProperty)this.shape.getProperty(GraphicsProperties.CROP_LEFT);
			DoubleProperty cropRight = (DoubleProperty)this.shape.getProperty(GraphicsProperties.CROP_RIGHT);
			
			// Each size and crop value is optional and written independently through
			// ValueParser.toFixedBytes.
			if (imageWidth != null)
			    writer.writeAttribute(null, DocxAttributeValues.IMAGE_WIDTH,
			         ValueParser.toFixedBytes(imageWidth.getValue()));
			
			if (imageHeight != null)
			    writer.writeAttribute(null, DocxAttributeValues.IMAGE_HEIGHT,
			         ValueParser.toFixedBytes(imageHeight.getValue()));
			
			if (cropLeft != null)
			    writer.writeAttribute(null, DocxAttributeValues.CROP_LEFT,
			         ValueParser.toFixedBytes(cropLeft.getValue()));
			
			if (cropRight != null)
			    writer.writeAttribute(null, DocxAttributeValues.CROP_RIGHT,
			         ValueParser.toFixedBytes(cropRight.getValue()));
		}
		
	}
	public void writeChildren(XmlWriter writer){}
}
