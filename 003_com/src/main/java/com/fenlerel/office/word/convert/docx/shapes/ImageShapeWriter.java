/*
 * Writes a childless imagedata element in the "v" prefix for a shape. With pending content in the
 * context, it copies the shape's stored data. Otherwise it registers the image found by the
 * shape's zOrder value, then writes the returned id under the "r" prefix and up to four crop
 * attributes. setShape must precede beginWrite. Nothing is written when both the stored data and
 * the index are absent.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.body.ElementWriter;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;

public class ImageShapeWriter extends ElementWriter
{
    protected Shape shape;
    protected SimpleUnknownDataProperty imageData;
    protected IntProperty imageIndex;

    public ImageShapeWriter(DocxExportContext context)
    {
        super(DocxTagNames.imagedataTag, "v".getBytes(), context);
    }

    @Override
    public boolean hasChildren()
    {
        return false;
    }

    @Override
    public void beginWrite(XmlWriter writer) throws OOXMLCanceledException, IOException
    {
        imageData = (SimpleUnknownDataProperty)shape.getPropertyInherited(GraphicsProperties.unknownPropertyThree, false);
        imageIndex = (IntProperty)shape.getProperty(GraphicsProperties.zOrder);
        if (imageIndex != null || imageData != null)
            super.beginWrite(writer);
        // Cleared only after super.beginWrite returns. writeAttributes still reads shape for the
        // crop values, so it has to run within that call.
        this.shape = null;
    }

    @Override
    public void writeAttributes(XmlWriter writer) throws IOException
    {
        super.writeAttributes(writer);
        // With pending content only the stored data counts: the index is ignored even when
        // present. If the data is null, the element keeps just the base attributes.
        if (context.hasPendingContent())
        {
            if (imageData != null)
                context.writeUnknownProperty(writer, imageData);
        }
        else if (imageIndex != null)
        {
            // The source is acquired by index and released in finally, so the release happens even
            // if registerImage throws.
            IImageSource source = context.getDocumentModel().acquireImageSource(imageIndex.getValue());
            String id = null;
            try
            {
                id = context.registerImage(source);
            }
            finally
            {
                context.getDocumentModel().releaseImageSource(imageIndex.getValue());
            }
            // No relationship attribute is written when registration returns null.
            if (id != null)
                writer.writeAttribute("r".getBytes(), DocxTagNames.idTag, id.getBytes());

            // scaleX, scaleY, percentWidth and percentHeight become the left, top, right and
            // bottom crop attributes. Each one is optional and is formatted by
            // ValueParser.toFixedBytes.
            DoubleProperty left = (DoubleProperty)shape.getProperty(GraphicsProperties.scaleX);
            DoubleProperty top = (DoubleProperty)shape.getProperty(GraphicsProperties.scaleY);
            DoubleProperty right = (DoubleProperty)shape.getProperty(GraphicsProperties.percentWidth);
            DoubleProperty bottom = (DoubleProperty)shape.getProperty(GraphicsProperties.percentHeight);

            if (left != null)
                writer.writeAttribute(null, DocxTagNames.cropleftTag, ValueParser.toFixedBytes(left.getValue()));
            if (top != null)
                writer.writeAttribute(null, DocxTagNames.croptopTag, ValueParser.toFixedBytes(top.getValue()));
            if (right != null)
                writer.writeAttribute(null, DocxTagNames.croprightTag, ValueParser.toFixedBytes(right.getValue()));
            if (bottom != null)
                writer.writeAttribute(null, DocxTagNames.cropbottomTag, ValueParser.toFixedBytes(bottom.getValue()));

        }
    }

    @Override
    public void writeChildren(XmlWriter writer)
    {
    }

    public void setShape(Shape shape)
    {
        this.shape = shape;
    }
}
