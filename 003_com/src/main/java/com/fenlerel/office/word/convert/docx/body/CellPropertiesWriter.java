/*
 * Writes the child elements of a table cell's properties from an ElementProperties set, in a fixed
 * order: conditional-formatting style, width, grid span, vertical merge, borders, shading, margins
 * and vertical alignment. A caller sets the properties, and optionally a span override, before the
 * element is written. Properties are cleared at the end of each write, so every write needs a new
 * setProperties call.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.CNFStyleProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.io.IOException;

public class CellPropertiesWriter extends ElementWriter
  {
  /**
   * It is not reset after a write, so a value set for one cell also applies to later cells until
   * setSpanOverride is called again.
   */
  protected int spanOverride = -1; // -1: the span stored in the properties is written
  protected ElementProperties properties;

  public CellPropertiesWriter(DocxExportContext context)
    {
    super("tcPr".getBytes(), context);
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

    IntProperty cnfStyle = (IntProperty)properties.getProperty(518);

    if (cnfStyle != null)
      {     
      // The stored integer is written as the bit string that CNFStyleProperty produces.
      writer.writeEmptyBytesElement(DocxTagNames.cnfStyleTag, CNFStyleProperty.toBitString(cnfStyle.getValue()).getBytes());
      }

    WidthProperty tcWidth = (WidthProperty) properties.getProperty(503);

    // Every block below casts the writer to DocumentView, so this writer only works with a
    // DocumentView.
    if (tcWidth != null)
      {
      ((DocumentView)writer).writeWidth(DocxTagNames.tcWTag, tcWidth);
      }

    // an explicit span override takes precedence over the stored grid span
    if (this.spanOverride != -1)
      {
      ((DocumentView)writer).writeIntValueElement(DocxTagNames.gridSpanTag, this.spanOverride);
      }
    else
      {
      IntProperty gridSpan = (IntProperty) properties.getProperty(501);

      if (gridSpan != null)
        {
        ((DocumentView)writer).writeIntValueElement(DocxTagNames.gridSpanTag, gridSpan.getValue());
        }
      }

    IntProperty vMerge = (IntProperty) properties.getProperty(519);

    if (vMerge != null)
      {
      // A value of 0 writes restart and 1 writes continue; any other value writes no vMerge
      // element.
      if (vMerge.getValue() == 0)
        ((DocumentView)writer).writeEmptyBytesElement(DocxTagNames.vMergeTag, DocxTagNames.restartTag);
      else if (vMerge.getValue() == 1)
        ((DocumentView)writer).writeEmptyBytesElement(DocxTagNames.vMergeTag, DocxTagNames.continueTag);        
      }

    BorderProperty top      = (BorderProperty) properties.getProperty(508);
    BorderProperty left     = (BorderProperty) properties.getProperty(510);
    BorderProperty bottom   = (BorderProperty) properties.getProperty(509);
    BorderProperty right    = (BorderProperty) properties.getProperty(511);
    BorderProperty insideH  = (BorderProperty) properties.getProperty(512);
    BorderProperty insideV  = (BorderProperty) properties.getProperty(513);
    // The value held in start is written under the tl2br tag, and diagonal under tr2bl.
    BorderProperty start    = (BorderProperty) properties.getProperty(520);
    BorderProperty diagonal = (BorderProperty) properties.getProperty(521);

    // The borders element appears only if at least one of the eight is set, but the array then
    // keeps all eight slots in fixed order, with unset ones null.
    if (top != null || left != null || bottom != null || right != null ||
        insideH != null || insideV != null || start != null || diagonal != null)
      {
      DocumentView.BorderEntry[] borders = new DocumentView.BorderEntry[] {
        new DocumentView.BorderEntry(DocxTagNames.topTag, top),
        new DocumentView.BorderEntry(DocxTagNames.leftTag, left),
        new DocumentView.BorderEntry(DocxTagNames.bottomTag, bottom),
        new DocumentView.BorderEntry(DocxTagNames.rightTag, right),
        new DocumentView.BorderEntry(DocxTagNames.insideHTag, insideH),
        new DocumentView.BorderEntry(DocxTagNames.insideVTag, insideV),
        new DocumentView.BorderEntry(DocxTagNames.tl2brTag, start),
        new DocumentView.BorderEntry(DocxTagNames.tr2blTag, diagonal)
        };

      ((DocumentView)writer).writeBorders(DocxTagNames.tcBordersTag, borders);
      }

    // Shading is handed to writeShading on every write, even when all three values are absent.
    ColorProperty fillColor           = (ColorProperty) properties.getProperty(515);
    ColorProperty patternColor        = (ColorProperty) properties.getProperty(516);
    IntProperty patternType           = (IntProperty) properties.getProperty(517);

    ((DocumentView)writer).writeShading(DocxTagNames.shdTag, fillColor, patternColor, patternType);

    // cell margins
    WidthProperty top2    = (WidthProperty) properties.getProperty(504);
    WidthProperty bottom2 = (WidthProperty) properties.getProperty(505);
    WidthProperty left2   = (WidthProperty) properties.getProperty(506);
    WidthProperty right2  = (WidthProperty) properties.getProperty(507);

    // Margins are read top, bottom, left, right but written top, left, bottom, right, and the
    // container appears only when at least one is set.
    if (top2 != null || bottom2 != null || left2 != null || right2 != null)
      {
      writer.writeStartTag(DocxTagNames.tcMarTag);

      if (top2 != null)
        ((DocumentView)writer).writeWidth(DocxTagNames.topTag, top2);
      if (left2 != null)
        ((DocumentView)writer).writeWidth(DocxTagNames.leftTag, left2);
      if (bottom2 != null)
        ((DocumentView)writer).writeWidth(DocxTagNames.bottomTag, bottom2);
      if (right2 != null)
        ((DocumentView)writer).writeWidth(DocxTagNames.rightTag, right2);

      writer.writeClosingTag(DocxTagNames.tcMarTag);
      }

    // vertical alignment of the cell content
    IntProperty paraAlignment = (IntProperty) properties.getProperty(514);

    if (paraAlignment != null)
      {
      byte[] value;      

      // Values 0 to 3 map to top, center, both and bottom. Any other value fails the assertion
      // when assertions are on, and otherwise falls back to top.
      switch (paraAlignment.getValue())
        {
        case 0 :
          value = DocxTagNames.topTag;
          break;

        case 1 :
          value = DocxTagNames.centerTag;
          break;

        case 2 :
          value = DocxTagNames.bothTag;
          break;

        case 3 :
          value = DocxTagNames.bottomTag;
          break;

        default:
          assert false;
          value = DocxTagNames.topTag;
          break;
        }

      ((DocumentView)writer).writeEmptyBytesElement(DocxTagNames.vAlignTag, value);
      }

    // Clearing here forces a fresh setProperties before the next write.
    properties = null;
    }
  
  /**
   * Passing -1 returns to writing the stored span.
   */
  public void setSpanOverride(int spanOverride)
    {
    this.spanOverride = spanOverride;
    }
  }
