package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.body.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;

/**
 * Writes the w10 wrap element for one shape. setShape must be called before each
 * loadProperties, which drops the shape reference when it is done.
 */
public class W10ShapeWriter extends ElementWriter
{
  /**
   * Indexed by the wrap type value. Index 3 holds an empty placeholder so that indexes 4 and 5
   * keep their positions; writeAttributes never reads it.
   */
  public static final byte[][] wrapTypeValues = {
    DocxTagNames.noneTag,
    DocxTagNames.topAndBottomTag,
    DocxTagNames.squareTag,
    new byte[0],
    DocxTagNames.tightTag,
    DocxTagNames.throughTag
  };

  public static final byte[][] wrapSideValues = {
    DocxTagNames.bothTag,
    DocxTagNames.leftTag,
    DocxTagNames.rightTag,
    DocxTagNames.largestTag
  };
  public static final byte[][] horizontalAlignValues = {
    DocxTagNames.marginTag,
    DocxTagNames.pageTag,
    DocxTagNames.textTag,
    DocxTagNames.charTag
  };
  public static final byte[][] verticalAlignValues = {
    DocxTagNames.marginTag,
    DocxTagNames.pageTag,
    DocxTagNames.textTag,
    DocxTagNames.lineTag
  };
  /**
   * Set by setShape and cleared at the end of loadProperties.
   */
  protected Shape shape;
  protected IntProperty horizontalAlign;
  protected IntProperty verticalAlign;
  protected IntProperty wrapType;
  protected IntProperty wrapSide;

  public W10ShapeWriter(DocxExportContext context)
  {
    super(DocxTagNames.wrapTag, "w10".getBytes(), context);
  }

  @Override
  public void writeContent(XmlWriter writer)
  {
  }

  @Override
  public void loadProperties(XmlWriter writer) throws OOXMLCanceledException, IOException
  {
    horizontalAlign = (IntProperty) shape.getProperty(GraphicsProperties.wrapMode);
    verticalAlign = (IntProperty) shape.getProperty(GraphicsProperties.wrapDistance);
    wrapSide = (IntProperty) shape.getProperty(GraphicsProperties.rotation);
    wrapType = (IntProperty) shape.getProperty(GraphicsProperties.lineJoin);
    // The element is collected only when at least one of the four properties is present on the
    // shape.
    if (horizontalAlign != null || verticalAlign != null ||
      wrapType != null || wrapSide != null)
      super.loadProperties(writer);
    // The writer keeps no shape between calls. The property fields stay set so that
    // writeAttributes can still read them.
    shape = null;
  }

  @Override
  public void writeAttributes(XmlWriter writer) throws IOException
  {
    super.writeAttributes(writer);
    if (wrapType != null)
    {
      int wrapTypeVal = wrapType.getValue();
      // index 3 has no w10 wrap type value
      if (wrapTypeVal != 3 && wrapTypeVal >= 0 && wrapTypeVal <= 5)
        writer.writeAttribute(null, DocxTagNames.typeTag, wrapTypeValues[wrapTypeVal]);

      // The side attribute is written only when a wrap type property exists.
      if (wrapSide != null)
      {
        int wrapSideVal = wrapSide.getValue();
        // Values outside 0..3 are skipped rather than indexing past the array.
        if (wrapSideVal >= 0 && wrapSideVal <= 3)
          writer.writeAttribute(null, DocxTagNames.sideTag, wrapSideValues[wrapSideVal]);
      }
    }
    if (horizontalAlign != null)
    {
      int horizontalAlignVal = horizontalAlign.getValue();
      if (horizontalAlignVal >= 0 && horizontalAlignVal <= 3)
        writer.writeAttribute(null, DocxTagNames.anchorxTag, horizontalAlignValues[horizontalAlignVal]);
    }
    if (verticalAlign != null)
    {
      int verticalAlignVal = verticalAlign.getValue();
      if (verticalAlignVal >= 0 && verticalAlignVal <= 3)
        writer.writeAttribute(null, DocxTagNames.anchoryTag, verticalAlignValues[verticalAlignVal]);
    }
  }

  public void setShape(Shape shape)
  {
    this.shape = shape;
  }
}
