/*
 * Serializes a section's properties into the body of a "sectPr" element from the ElementProperties
 * passed to setElementProperties. writeBody reads each property by numeric id and writes only the
 * ones that are set. It writes them in a fixed order: header and footer references, footnote and
 * endnote settings, start type, page size, margins, page numbering, columns, title page and
 * document grid. Header and footer references get relationship ids from the shared ExportContext.
 * Each writeBody call consumes the properties it was given: it asserts they are present and clears
 * them when done, so setElementProperties must be called again before the next write.
 */
package com.fenlerel.office.word.convert.docx.runs;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColumnElement;
import com.fenlerel.office.word.documentModel.properties.ColumnsProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.NoteDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

public class SectionPropertiesWriter extends ElementWriter
{
    /**
     * Set by setElementProperties and read by writeBody, which resets it to null after writing, so
     * it holds state for one write only.
     */
    protected ElementProperties elementProperties;

    public SectionPropertiesWriter(ExportContext exportContext)
    {
        super("sectPr".getBytes(), exportContext);
    }

    /**
     * Writes nothing for properties that are unset, so an empty property set produces an empty
     * element body.
     */
    public void writeBody(XmlWriter writer)
    {
        // With assertions disabled, a null here makes the first property lookup below throw a
        // NullPointerException.
        assert (this.elementProperties != null);
        // Header references; a missing part path falls back to "word/header<n>.xml"
        IntProperty headerDefault = (IntProperty)this.elementProperties.getPropertyIfSet(319);
        // Because a missing path is always rebuilt from the number, a reference is written exactly
        // when the number property is set. For example, header number 2 with no path gives
        // "word/header2.xml".
        StringProperty headerDefaultPath = (StringProperty)this.elementProperties.getPropertyIfSet(329);
        if ((headerDefaultPath == null) && (headerDefault != null))
            headerDefaultPath = new StringProperty(headerPath(headerDefault.getValue()));
        if ((headerDefault != null) && (headerDefaultPath != null))
        {
            // The exporter maps the header number and part path to the relationship id written as
            // r:id, so both must be known before the reference is emitted.
            String relationshipId = this.exporter.getHeaderRelationshipId(headerDefault.getValue(), headerDefaultPath.getValue());
            writeReference(writer, DocxAttributeValues.HEADER_REFERENCE, DocxAttributeValues.DEFAULT, relationshipId);
        }
        // Header references are emitted in the order default, first, even, each with the same
        // fallback rule as the default header.
        IntProperty headerFirst = (IntProperty)this.elementProperties.getPropertyIfSet(321);
        StringProperty headerFirstPath = (StringProperty)this.elementProperties.getPropertyIfSet(331);
        if ((headerFirstPath == null) && (headerFirst != null))
            headerFirstPath = new StringProperty(headerPath(headerFirst.getValue()));
        if ((headerFirst != null) && (headerFirstPath != null))
        {
            String relationshipId = this.exporter.getHeaderRelationshipId(headerFirst.getValue(), headerFirstPath.getValue());
            writeReference(writer, DocxAttributeValues.HEADER_REFERENCE, DocxAttributeValues.FIRST, relationshipId);
        }
        IntProperty headerEven = (IntProperty)this.elementProperties.getPropertyIfSet(320);
        StringProperty headerEvenPath = (StringProperty)this.elementProperties.getPropertyIfSet(330);
        if ((headerEvenPath == null) && (headerEven != null))
            headerEvenPath = new StringProperty(headerPath(headerEven.getValue()));
        if ((headerEven != null) && (headerEvenPath != null))
        {
            String relationshipId = this.exporter.getHeaderRelationshipId(headerEven.getValue(), headerEvenPath.getValue());
            writeReference(writer, DocxAttributeValues.HEADER_REFERENCE, DocxAttributeValues.EVEN, relationshipId);
        }
        // Footer references; a missing part path falls back to "word/footer<n>.xml"
        IntProperty footerDefault = (IntProperty)this.elementProperties.getPropertyIfSet(322);
        StringProperty footerDefaultPath = (StringProperty)this.elementProperties.getPropertyIfSet(332);
        if ((footerDefaultPath == null) && (footerDefault != null))
            footerDefaultPath = new StringProperty(footerPath(footerDefault.getValue()));
        if ((footerDefault != null) && (footerDefaultPath != null))
        {
            // Footers use getFooterRelationshipId, which is separate from the header lookup, so
            // header 1 and footer 1 get their own relationship ids.
            String relationshipId = this.exporter.getFooterRelationshipId(footerDefault.getValue(), footerDefaultPath.getValue());
            writeReference(writer, DocxAttributeValues.FOOTER_REFERENCE, DocxAttributeValues.DEFAULT, relationshipId);
        }
        IntProperty footerFirst = (IntProperty)this.elementProperties.getPropertyIfSet(324);
        StringProperty footerFirstPath = (StringProperty)this.elementProperties.getPropertyIfSet(334);
        if ((footerFirstPath == null) && (footerFirst != null))
            footerFirstPath = new StringProperty(footerPath(footerFirst.getValue()));
        if ((footerFirst != null) && (footerFirstPath != null))
        {
            String relationshipId = this.exporter.getFooterRelationshipId(footerFirst.getValue(), footerFirstPath.getValue());
            writeReference(writer, DocxAttributeValues.FOOTER_REFERENCE, DocxAttributeValues.FIRST, relationshipId);
        }
        IntProperty footerEven = (IntProperty)this.elementProperties.getPropertyIfSet(323);
        StringProperty footerEvenPath = (StringProperty)this.elementProperties.getPropertyIfSet(333);
        if ((footerEvenPath == null) && (footerEven != null))
            footerEvenPath = new StringProperty(footerPath(footerEven.getValue()));
        if ((footerEven != null) && (footerEvenPath != null))
        {
            String relationshipId = this.exporter.getFooterRelationshipId(footerEven.getValue(), footerEvenPath.getValue());
            writeReference(writer, DocxAttributeValues.FOOTER_REFERENCE, DocxAttributeValues.EVEN, relationshipId);
        }
        // Footnotes use default position 0 and numbering format 0. Endnotes use default position 3
        // and format 2. Only values that differ from these defaults are written.
        NoteDefinitionProperty footnoteDefinition = (NoteDefinitionProperty)this.elementProperties.getPropertyIfSet(315);
        if (footnoteDefinition != null)
            writeNoteDefinition(DocxAttributeValues.FOOTNOTE_PR, writer, footnoteDefinition, 0, 0);
        NoteDefinitionProperty endnoteDefinition = (NoteDefinitionProperty)this.elementProperties.getPropertyIfSet(316);
        if (endnoteDefinition != null)
            writeNoteDefinition("endnotePr".getBytes(), writer, endnoteDefinition, 3, 2);
        IntProperty sectionType = (IntProperty)this.elementProperties.getPropertyIfSet(300);
        if (sectionType != null)
        {
            byte[] sectionStart;
            // Values 0 to 4 map to the five start types. Any other value falls back to next page,
            // so an out-of-range type still produces a valid element.
            switch (sectionType.getValue())
            {
            case 0:
                sectionStart = DocxAttributeValues.NEXT_PAGE;
                break;
            case 1:
                sectionStart = DocxAttributeValues.NEXT_COLUMN;
                break;
            case 2:
                sectionStart = DocxAttributeValues.CONTINUOUS;
                break;
            case 3:
                sectionStart = DocxAttributeValues.EVEN_PAGE;
                break;
            case 4:
                sectionStart = DocxAttributeValues.ODD_PAGE;
                break;
            default:
                sectionStart = DocxAttributeValues.NEXT_PAGE;
                break;
            }
            writer.writeValElement(DocxAttributeValues.TYPE, sectionStart);
        }
        IntProperty orientation = (IntProperty)this.elementProperties.getPropertyIfSet(301);
        IntProperty pageWidth = (IntProperty)this.elementProperties.getPropertyIfSet(303);
        IntProperty pageHeight = (IntProperty)this.elementProperties.getPropertyIfSet(302);
        // The page size element is written if any one of width, height or orientation is set. Each
        // of its attributes is written only when its own property is present.
        if ((orientation != null) || (pageWidth != null) || (pageHeight != null))
        {
            writer.startElement(DocxAttributeValues.PG_SZ);
            if (pageWidth != null)
                writer.writeAttribute(DocxAttributeValues.W, pageWidth.getValue());
            if (pageHeight != null)
                writer.writeAttribute(DocxAttributeValues.H, pageHeight.getValue());
            if (orientation != null)
            {
                // Only the value 1 means landscape. Every other value, including 0 or a negative
                // number, writes portrait.
                if (orientation.getValue() == 1)
                    writer.writeAttribute(DocxAttributeValues.ORIENT, DocxAttributeValues.LANDSCAPE);
                else
                    writer.writeAttribute(DocxAttributeValues.ORIENT, DocxAttributeValues.PORTRAIT);
            }
            writer.endEmptyElement();
        }
        IntProperty marginTop = (IntProperty)this.elementProperties.getPropertyIfSet(304);
        IntProperty marginRight = (IntProperty)this.elementProperties.getPropertyIfSet(307);
        IntProperty marginBottom = (IntProperty)this.elementProperties.getPropertyIfSet(305);
        IntProperty marginLeft = (IntProperty)this.elementProperties.getPropertyIfSet(306);
        IntProperty marginHeader = (IntProperty)this.elementProperties.getPropertyIfSet(310);
        IntProperty marginFooter = (IntProperty)this.elementProperties.getPropertyIfSet(309);
        IntProperty marginGutter = (IntProperty)this.elementProperties.getPropertyIfSet(308);
        // The margin element appears if at least one of the seven margins is set, and it lists
        // only those margins.
        if ((marginTop != null) || (marginRight != null) || (marginBottom != null) || (marginLeft != null) || (marginHeader != null) || (marginFooter != null) || (marginGutter != null))
        {
            writer.startElement(DocxAttributeValues.PG_MAR);
            if (marginTop != null)
                writer.writeAttribute(DocxAttributeValues.TOP, marginTop.getValue());
            if (marginRight != null)
                writer.writeAttribute(DocxAttributeValues.RIGHT, marginRight.getValue());
            if (marginBottom != null)
                writer.writeAttribute(DocxAttributeValues.BOTTOM, marginBottom.getValue());
            if (marginLeft != null)
                writer.writeAttribute(DocxAttributeValues.LEFT, marginLeft.getValue());
            if (marginHeader != null)
                writer.writeAttribute(DocxAttributeValues.HEADER, marginHeader.getValue());
            if (marginFooter != null)
                writer.writeAttribute(DocxAttributeValues.FOOTER, marginFooter.getValue());
            if (marginGutter != null)
                writer.writeAttribute(DocxAttributeValues.GUTTER, marginGutter.getValue());
            writer.endEmptyElement();
        }
        IntProperty pageNumberStart = (IntProperty)this.elementProperties.getPropertyIfSet(311);
        if (pageNumberStart != null)
        {
            writer.startElement(DocxAttributeValues.PG_NUM_TYPE);
            writer.writeAttribute(DocxAttributeValues.START, pageNumberStart.getValue());
            writer.endEmptyElement();
        }
        IntProperty columnCount = (IntProperty)this.elementProperties.getPropertyIfSet(312);
        IntProperty columnSpace = (IntProperty)this.elementProperties.getPropertyIfSet(313);
        BooleanProperty equalWidth = (BooleanProperty)this.elementProperties.getPropertyIfSet(314);
        BooleanProperty separator = (BooleanProperty)this.elementProperties.getPropertyIfSet(318);
        ColumnsProperty columns = (ColumnsProperty)this.elementProperties.getPropertyIfSet(317);
        // The cols element is written when any column setting or the per-column list is set. Its
        // attributes come first, then closeStartTag opens it for the child col elements.
        if ((columnCount != null) || (columnSpace != null) || (equalWidth != null) || (separator != null) || (columns != null))
        {
            writer.startElement(DocxAttributeValues.COLS);
            if (separator != null)
                writer.writeAttribute(DocxAttributeValues.SEP, separator.getValue());
            if (columnSpace != null)
                writer.writeAttribute(DocxAttributeValues.SPACE, columnSpace.getValue());
            if (columnCount != null)
                writer.writeAttribute(DocxAttributeValues.NUM, columnCount.getValue());
            if (equalWidth != null)
                writer.writeAttribute(DocxAttributeValues.EQUAL_WIDTH, equalWidth.getValue());
            // closeStartTag is required here, not endEmptyElement, because col children and a
            // matching end tag follow even when the column list is absent.
            writer.closeStartTag();
            if (columns != null)
            {
                int index = 0;
                while (index < columns.size())
                {
                    ColumnElement column = columns.getColumn(index);
                    writer.startElement(DocxAttributeValues.COL);
                    // A width of -1 means the width is unspecified, so the attribute is omitted. A
                    // spacing of 0 is also omitted.
                    if (column.getWidth() != -1)
                        writer.writeAttribute(DocxAttributeValues.W, column.getWidth());
                    if (column.getSpaceBeforeFollowingColumn() != 0)
                        writer.writeAttribute(DocxAttributeValues.SPACE, column.getSpaceBeforeFollowingColumn());
                    writer.endEmptyElement();
                    index++;
                }
            }
            writer.endElement(DocxAttributeValues.COLS);
        }
        BooleanProperty titlePage = (BooleanProperty)this.elementProperties.getPropertyIfSet(325);
        // Only a true value is written. A false or unset title page property leaves the element
        // out entirely.
        if ((titlePage != null) && (titlePage.getValue()))
            writer.writeEmptyElement(DocxAttributeValues.TITLE_PG);
        IntProperty docGridType = (IntProperty)this.elementProperties.getPropertyIfSet(328);
        IntProperty linePitch = (IntProperty)this.elementProperties.getPropertyIfSet(326);
        IntProperty charSpace = (IntProperty)this.elementProperties.getPropertyIfSet(327);
        // Line pitch and character spacing are written only inside the docGrid element, so they
        // are dropped when the grid type itself is unset.
        if (docGridType != null)
        {
            writer.startElement(DocxAttributeValues.DOC_GRID);
            // A type index outside the DOC_GRID_TYPES table omits the type attribute but still
            // writes the other grid attributes.
            if ((docGridType.getValue() >= 0) && (docGridType.getValue() < DocxAttributeValues.DOC_GRID_TYPES.length))
                writer.writeStringAttribute(DocxAttributeValues.TYPE, DocxAttributeValues.DOC_GRID_TYPES[docGridType.getValue()]);
            if (linePitch != null)
                writer.writeAttribute(DocxAttributeValues.LINE_PITCH, linePitch.getValue());
            if (charSpace != null)
                writer.writeAttribute(DocxAttributeValues.CHAR_SPACE, charSpace.getValue());
            writer.endEmptyElement();
        }
        // Clearing here makes each set of properties single-use. A second writeBody call without a
        // new setElementProperties call fails the assertion above.
        this.elementProperties = null;
    }

    /**
     * Builds the default part path inside the package. For example, ("footer", 3) gives
     * "word/footer3.xml".
     */
    private String partPath(String partName, int number)
    {
        return "word/" + partName + number + ".xml";
    }

    private String footerPath(int number)
    {
        return partPath("footer", number);
    }

    private String headerPath(int number)
    {
        return partPath("header", number);
    }

    /**
     * Writes one empty reference element with the reference type and the relationship id. The id
     * is put in the namespace that the writer has registered for the relationships URI.
     */
    private void writeReference(XmlWriter writer, byte[] elementName, byte[] referenceType, String relationshipId)
    {
        writer.startElement(elementName);
        writer.writeAttribute(DocxAttributeValues.TYPE, referenceType);
        writer.writeNamespacedAttribute(writer.getNamespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships"), DocxAttributeValues.ID, relationshipId.getBytes());
        writer.endEmptyElement();
    }

    /**
     * Writes the note settings element with child elements only for non-default values, so a
     * definition that matches all defaults yields an empty element. A start number of 1 is also
     * treated as the default and skipped.
     */
    protected void writeNoteDefinition(byte[] elementName, XmlWriter writer, NoteDefinitionProperty noteDefinition, int defaultPosition, int defaultNumberingFormat)
    {
        writer.openElement(elementName);
        if (noteDefinition.getPosition() != defaultPosition)
        {
            // An unknown position code trips the assertion. With assertions off, the caller's
            // default position code is written instead of nothing.
            byte[] position = positionCode(noteDefinition.getPosition());
            if (position == null)
            {
                assert (false);
                position = positionCode(defaultPosition);
            }
            writer.writeValElement(DocxAttributeValues.POS, position);
        }
        int numberingFormat = noteDefinition.getNumberingFormat();
        if (numberingFormat != defaultNumberingFormat)
        {
            byte[] format = LevelWriter.numberFormatValue(numberingFormat);
            writer.writeValElement(DocxAttributeValues.NUM_FMT, format);
        }
        int startNumber = noteDefinition.getStartNumber();
        if (startNumber != 1)
            writer.writeValElement(DocxAttributeValues.NUM_START, startNumber);
        int restartType = noteDefinition.getRestartType();
        // Restart type 0 is filtered out here. Only 1 (each section) and 2 (each page) produce a
        // restart element, and any other value writes nothing.
        if (restartType != 0)
            switch (restartType)
            {
            case 0:
                writer.writeValElement(DocxAttributeValues.NUM_RESTART, DocxAttributeValues.CONTINUOUS);
                break;
            case 1:
                writer.writeValElement(DocxAttributeValues.NUM_RESTART, DocxAttributeValues.EACH_SECT);
                break;
            case 2:
                writer.writeValElement(DocxAttributeValues.NUM_RESTART, DocxAttributeValues.EACH_PAGE);
                break;
            default:
                break;
            }
        writer.endElement(elementName);
    }

    /**
     * Maps position values 0 to 3 to their codes and returns null for anything else.
     * writeNoteDefinition relies on that null to detect invalid positions.
     */
    protected byte[] positionCode(int position)
    {
        byte[] code;
        switch (position)
        {
        case 0:
            code = DocxAttributeValues.PAGE_BOTTOM;
            break;
        case 1:
            code = DocxAttributeValues.BENEATH_TEXT;
            break;
        case 2:
            code = DocxAttributeValues.SECT_END;
            break;
        case 3:
            code = DocxAttributeValues.DOC_END;
            break;
        default:
            code = null;
            break;
        }
        return code;
    }

    public void setElementProperties(ElementProperties elementProperties)
    {
        this.elementProperties = elementProperties;
    }
}
