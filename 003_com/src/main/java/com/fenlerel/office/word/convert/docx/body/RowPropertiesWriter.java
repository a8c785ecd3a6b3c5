/*
 * Writes the child elements of a table row's properties: conditional-formatting style,
 * cannot-split flag, height with its rule, header flag, cell spacing, justification and hidden
 * flag, each only when present. Properties are set before each write and cleared afterwards, so
 * every write needs a new setProperties call.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.CNFStyleProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.io.IOException;

public class RowPropertiesWriter extends ElementWriter
  {
  protected ElementProperties properties;

  public RowPropertiesWriter(DocxExportContext context)
    {
    super("trPr".getBytes(), context);
    }

  public void setProperties(ElementProperties properties)
    {
    this.properties = properties;
    }

  @Override
  public void writeChildren(XmlWriter writer) throws IOException
    {
    assert properties != null;

    IntProperty cnfStyle = (IntProperty) properties.getProperty(1101);

    if (cnfStyle != null)
    {
      // The stored integer is written as the bit string that CNFStyleProperty produces.
      writer.writeEmptyBytesElement(DocxTagNames.cnfStyleTag, CNFStyleProperty.toBitString(cnfStyle.getValue()).getBytes());
    }

    BooleanProperty cantSplit = (BooleanProperty) properties.getProperty(1100);

    if (cantSplit != null)
      writer.writeEmptyBoolElement(DocxTagNames.cantSplitTag, cantSplit.getValue());

    IntProperty rowHeightValue = (IntProperty) properties.getProperty(1102);
    IntProperty rowHeightType  = (IntProperty) properties.getProperty(1103);

    // The height element is written when either its value or its rule is set, so it may carry only
    // one of the two attributes.
    if (rowHeightType != null || rowHeightValue != null)
    {
      writer.writeOpenTagName(DocxTagNames.trHeightTag);

      if (rowHeightValue != null)
        writer.writeIntAttr(DocxTagNames.valAttr, rowHeightValue.getValue());

      if (rowHeightType != null)
      {
        byte[] strValue;

        // Rule 0 maps to auto, 1 to exact and 2 to atLeast. Other values fail the assertion when
        // assertions are enabled, and otherwise fall back to auto.
        switch (rowHeightType.getValue())
          {
          case 0:
            strValue = DocxTagNames.autoTag;
            break;

          case 1:
            strValue = DocxTagNames.exactTag;
            break;

          case 2:
            strValue = DocxTagNames.atLeastTag;
            break;

          default :
            assert false;
            strValue = DocxTagNames.autoTag;
            break;
          }

        writer.writeRawAttr(DocxTagNames.hRuleTag, strValue);
      }

      // Closes the element as empty after whichever attributes were written.
      writer.writeEmptyTagEnd();
    }

    BooleanProperty isHeader = (BooleanProperty) properties.getProperty(TableRowProperties.IS_HEADER);

    if (isHeader != null)
      writer.writeEmptyBoolElement(DocxTagNames.tblHeaderTag, isHeader.getValue());

    WidthProperty cellSpacing = (WidthProperty) properties.getProperty(TableRowProperties.CELL_SPACING);

    if (cellSpacing != null)
      ((DocumentView)writer).writeWidth(DocxTagNames.tblCellSpacingTag, cellSpacing);

    IntProperty paraAlignment = (IntProperty) properties.getProperty(TableRowProperties.JUSTIFICATION);

    if (paraAlignment != null)
      ((DocumentView)writer).writeJustification(DocxTagNames.jcTag, paraAlignment.getValue());

    BooleanProperty hidden = (BooleanProperty) properties.getProperty(TableRowProperties.HIDDEN);

    if (hidden != null)
      writer.writeEmptyBoolElement(DocxTagNames.hiddenTag, hidden.getValue());

    // Cleared so the same set is never written twice; the assertion at the top catches a missing
    // setProperties.
    properties = null;
    }

  }
