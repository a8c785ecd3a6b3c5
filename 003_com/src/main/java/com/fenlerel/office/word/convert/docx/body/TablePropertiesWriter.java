/*
 * Writes the child elements of a table's properties from an ElementProperties set: style name,
 * direction, banding, width, justification, spacing, indent, borders, shading, a toggle value,
 * default cell margins and the look value. Style, direction, banding, justification, borders and
 * margins are skipped when absent. Width, spacing, indent, shading, toggle and look are passed to
 * DocumentView on every write, set or not. As with the row and cell writers, the properties are
 * cleared at the end, so setProperties must come before each write.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.io.IOException;

public class TablePropertiesWriter extends ElementWriter
  {
  protected ElementProperties properties;

  public TablePropertiesWriter(DocxExportContext context)
    {
    super("tblPr".getBytes(), context);
    }

  public void setProperties(ElementProperties properties)
    {
    this.properties = properties;
    }

  @Override
  public void writeChildren(XmlWriter writer) throws IOException
    {
    // This holds only when setProperties has run since the last write, because the write ends by
    // nulling properties.
    assert properties != null;

    IntProperty tableStyle = (IntProperty) properties.getProperty(0);

    if (tableStyle != null)
      {
      // The stored integer is a style id; the context turns it into the name written in the
      // element.
      String tableStyleStr = context.getStyleNameById(tableStyle.getValue());
      writer.writeEmptyStringElement(DocxTagNames.tblStyleTag, tableStyleStr);
      }

    BooleanProperty bidiVisual = (BooleanProperty) properties.getProperty(1017);

    if (bidiVisual != null)
      writer.writeEmptyBoolElement(DocxTagNames.bidiVisualTag, bidiVisual.getValue());

    IntProperty tblStyleRowBandSize = (IntProperty) properties.getProperty(1020);

    if (tblStyleRowBandSize != null)
      writer.writeIntValueElement(DocxTagNames.tblStyleRowBandSizeTag, tblStyleRowBandSize.getValue());

    IntProperty tblStyleColBandSize = (IntProperty) properties.getProperty(1021);

    if (tblStyleColBandSize != null)
      writer.writeIntValueElement(DocxTagNames.tblStyleColBandSizeTag, tblStyleColBandSize.getValue());

    // Unlike the optional elements above, width has no null check, so an absent value still
    // reaches writeWidth; spacing and indent below are handled the same way.
    WidthProperty width = (WidthProperty) properties.getProperty(1000);
    ((DocumentView)writer).writeWidth(DocxTagNames.tblWTag, width);

    IntProperty justification = (IntProperty) properties.getProperty(1013);

    if (justification != null)
      ((DocumentView)writer).writeJustification(DocxTagNames.jcTag, justification.getValue());

    WidthProperty cellSpacing = (WidthProperty) properties.getProperty(1001);
    ((DocumentView)writer).writeWidth(DocxTagNames.tblCellSpacingTag, cellSpacing);

    WidthProperty leftIndent = (WidthProperty) properties.getProperty(1002);
    ((DocumentView)writer).writeWidth(DocxTagNames.tblIndTag, leftIndent);

    BorderProperty top      = (BorderProperty) properties.getProperty(1007);
    BorderProperty left     = (BorderProperty) properties.getProperty(1009);
    BorderProperty bottom   = (BorderProperty) properties.getProperty(1008);
    BorderProperty right    = (BorderProperty) properties.getProperty(1010);
    BorderProperty insideH  = (BorderProperty) properties.getProperty(1011);
    BorderProperty insideV  = (BorderProperty) properties.getProperty(1012);

    // The borders element appears only when at least one of the six sides is set. The array then
    // keeps all six slots in top, left, bottom, right, insideH, insideV order, with unset ones
    // null.
    if (top != null || left != null || bottom != null || right != null ||
        insideH != null || insideV != null)
      {
      DocumentView.BorderEntry[] borders = new DocumentView.BorderEntry[] {
        new DocumentView.BorderEntry(DocxTagNames.topTag, top),
        new DocumentView.BorderEntry(DocxTagNames.leftTag, left),
        new DocumentView.BorderEntry(DocxTagNames.bottomTag, bottom),
        new DocumentView.BorderEntry(DocxTagNames.rightTag, right),
        new DocumentView.BorderEntry(DocxTagNames.insideHTag, insideH),
        new DocumentView.BorderEntry(DocxTagNames.insideVTag, insideV)
        };

      ((DocumentView)writer).writeBorders(DocxTagNames.tblBordersTag, borders);
      }

    // These go to writeShading even when all three are absent.
    ColorProperty fillColor           = (ColorProperty) properties.getProperty(1014);
    ColorProperty patternColor        = (ColorProperty) properties.getProperty(1015);
    IntProperty patternType           = (IntProperty) properties.getProperty(1016);

    ((DocumentView)writer).writeShading(DocxTagNames.shdTag, fillColor, patternColor, patternType);

    // Passed on whether or not it is set.
    IntProperty override = (IntProperty) properties.getProperty(1018);
    ((DocumentView)writer).writeToggleValue(override);

    // default cell margins
    WidthProperty top2    = (WidthProperty) properties.getProperty(1003);
    WidthProperty bottom2 = (WidthProperty) properties.getProperty(1004);
    WidthProperty left2   = (WidthProperty) properties.getProperty(1005);
    WidthProperty right2  = (WidthProperty) properties.getProperty(1006);

    // Margins are written top, left, bottom, right, and the container appears only when at least
    // one is set.
    if (top2 != null || bottom2 != null || left2 != null || right2 != null)
      {
      writer.writeStartTag(DocxTagNames.tblCellMarTag);

      if (top2 != null)
        ((DocumentView)writer).writeWidth(DocxTagNames.topTag, top2);
      if (left2 != null)
        ((DocumentView)writer).writeWidth(DocxTagNames.leftTag, left2);
      if (bottom2 != null)
        ((DocumentView)writer).writeWidth(DocxTagNames.bottomTag, bottom2);
      if (right2 != null)
        ((DocumentView)writer).writeWidth(DocxTagNames.rightTag, right2);

      writer.writeClosingTag(DocxTagNames.tblCellMarTag);
      }

    // tblLook is written in hex form by the DocumentView.
    IntProperty tblLook = (IntProperty) properties.getProperty(1019);
    ((DocumentView)writer).writeHexIntProperty(tblLook);
    
    // Clearing here forces a fresh setProperties before the next write.
    properties = null;
    }
  }
