/*
 * Builds the sectPr element of a DOCX body from a set of numbered section properties.
 * writeChildren reads the set given to setProperties and writes, in a fixed order, header and
 * footer references, footnote and endnote settings, section type, page size, margins, page number
 * start, columns, the title-page flag and the document grid. Each child element is written only
 * when at least one of its properties is present, so an empty set produces no children.
 * writeNoteDefinition and getPositionBytes turn note settings into elements and leave out values
 * equal to the defaults they are given. The properties field is shared state: it must be set
 * before writeChildren runs, and writeChildren clears it when it finishes.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColumnElement;
import com.fenlerel.office.word.documentModel.properties.ColumnsProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.NoteDefinitionProperty;

import java.io.IOException;

/**
 * The superclass gets sectPr as the element name, and writeChildren supplies that element's
 * children.
 */
public class SectionPropertiesWriter extends ElementWriter
{
    // Writes an empty element with a type attribute and a relationship id attribute
    private void writeRelationship(XmlWriter writer, byte[] tag, byte[] type, String id) throws IOException
    {
        writer.writeOpenTagName(tag);
        // The type value is written raw. The id goes into the relationships namespace under the
        // prefix the writer reports, and id.getBytes() uses the platform default charset, so a
        // null id throws NullPointerException.
        writer.writeRawAttr(DocxTagNames.typeTag, type);
        writer.writeAttribute(
                          writer.getNamespaceShortcut(
                                  "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
                             ),
                          DocxTagNames.idTag, id.getBytes());
        writer.writeEmptyTagEnd();
    }
    
    /**
     * The only input writeChildren reads. setProperties fills it and writeChildren sets it back to
     * null.
     */
    protected ElementProperties properties;

    public void setProperties(ElementProperties properties)
    {
        this.properties = properties;
    }

    public SectionPropertiesWriter(DocxExportContext context)
    {
        super("sectPr".getBytes(), context);
    }

    /**
     * Values 0 to 3 map to the four position tags. Any other value returns null, and
     * writeNoteDefinition replaces that null with its default position.
     */
    protected byte[] getPositionBytes(int val)
    {
        byte[] position = null;
        switch (val)
        {
            case (0):
                position = DocxTagNames.pageBottomTag;
            break;

            case (1):
                position = DocxTagNames.beneathTextTag;
            break;

            case (2):
                position = DocxTagNames.sectEndTag;
            break;

            case (3):
                position = DocxTagNames.docEndTag;
            break;
        }
        return position;
    }

    /**
     * Writes the start tag, then optional pos, numFmt, numStart and numRestart children, then the
     * closing tag. For example, an endnote with position 3, format 2 and start 5, using defaults 3
     * and 2, writes only numStart with 5.
     */
    protected void writeNoteDefinition(byte[] tagName, XmlWriter writer, NoteDefinitionProperty def, int defaultPosition,
        int defaultNumFmt) throws IOException
    {
        writer.writeStartTag(tagName);
        if (def.getPosition() != defaultPosition)
        {
            byte[] position = getPositionBytes(def.getPosition());
            // When assertions are disabled, an unknown position falls back to the default
            // position's tag. Both defaults used in this class (0 and 3) map to a tag.
            if (position == null)
            {
                assert (false);
                position = getPositionBytes(defaultPosition);
            }
            writer.writeEmptyBytesElement(DocxTagNames.posTag, position);
        }
        int numFmt = def.getFormat();
        if (numFmt != defaultNumFmt)
        {
            // The format name comes from LevelWriter, so note formats use the same names as
            // numbering levels.
            byte[] fmtValue = LevelWriter.getFormatName(numFmt);
            writer.writeEmptyBytesElement(DocxTagNames.numFmtTag, fmtValue);
        }
        int startVal = def.getStart();
        // A start value of 1 is treated as the default and is not written.
        if (startVal != 1)
        {
            writer.writeIntValueElement(DocxTagNames.numStartTag, startVal);
        }
        
        int restartType = def.getRestart();
        // Only restart values 1 and 2 produce a numRestart element, mapped to eachSect and
        // eachPage. A value of 0, or any value not listed, writes nothing.
        if( restartType != 0)
        {
            switch( restartType )
            {
                case( 0 ):
                    writer.writeEmptyBytesElement(
                            DocxTagNames.numRestartTag, 
                            DocxTagNames.continuousTag );                    
                    break;
                    
                case( 1 ):
                    writer.writeEmptyBytesElement(
                            DocxTagNames.numRestartTag, 
                            DocxTagNames.eachSectTag );                    
                    break;
                    
                case( 2 ):
                    writer.writeEmptyBytesElement(
                            DocxTagNames.numRestartTag, 
                            DocxTagNames.eachPageTag );                    
                    break;
                    
            }
        }
        
        writer.writeClosingTag(tagName);
    }

    /**
     * The order of the blocks below is the order of the child elements in the output.
     */
    @Override
    public void writeChildren(XmlWriter writer) throws IOException
    {
        // setProperties must be called before each call, because the field is cleared at the end
        // of this method.
        assert (properties != null);

        // Each present property becomes a headerReference with a fixed type: property 319 gives
        // default, 321 gives first and 320 gives even. The relationship id is the string the
        // context returns for the stored int.
        IntProperty headerFirstRef = (IntProperty) properties.getProperty(319);
        if (headerFirstRef != null)
        {
            String r = context.getFontName(headerFirstRef.getValue());
            writeRelationship(writer, DocxTagNames.headerReferenceTag, 
                    DocxTagNames.defaultTag, r);
        }

        IntProperty headerDefault = (IntProperty) properties.getProperty(321);
        if (headerDefault != null)
        {
            String r = context.getFontName(headerDefault.getValue());
            writeRelationship(writer, DocxTagNames.headerReferenceTag, 
                    DocxTagNames.firstTag, r);
        }

        IntProperty headerOdd = (IntProperty) properties.getProperty(320);
        if (headerOdd != null)
        {
        	String r = context.getFontName(headerOdd.getValue());
            writeRelationship(writer, DocxTagNames.headerReferenceTag, 
                    DocxTagNames.evenTag, r); 
        }

        // Footers follow the same pattern: property 322 gives default, 324 gives first and 323
        // gives even. Here the id string comes from context.getColorName.
        IntProperty footerFirstRef = (IntProperty) properties.getProperty(322);
        if (footerFirstRef != null)
        {
            String r = context.getColorName(footerFirstRef.getValue());
            writeRelationship(writer, DocxTagNames.footerReferenceTag, 
                    DocxTagNames.defaultTag, r);
        }

        IntProperty footerDefault = (IntProperty) properties.getProperty(324);
        if (footerDefault != null)
        {
            String r = context.getColorName(footerDefault.getValue());
            writeRelationship(writer, DocxTagNames.footerReferenceTag, 
                    DocxTagNames.firstTag, r);
        }

        IntProperty footerOdd = (IntProperty) properties.getProperty(323);
        if (footerOdd != null)
        {
            String r = context.getColorName(footerOdd.getValue());
            writeRelationship(writer, DocxTagNames.footerReferenceTag, 
                    DocxTagNames.evenTag, r);
        }

        NoteDefinitionProperty footnote = (NoteDefinitionProperty) properties.getProperty(315);
        if (footnote != null)
        {
            // Footnotes use default position 0 and format 0. Endnotes use position 3 and format 2,
            // so an endnote at position 3 with format 2 writes neither pos nor numFmt.
            writeNoteDefinition(DocxTagNames.footnotePrTag, writer, footnote, 0, 0);
        }

        NoteDefinitionProperty endnote = (NoteDefinitionProperty) properties.getProperty(316);
        if (endnote != null)
        {
            writeNoteDefinition(DocxTagNames.endnotePrTag, writer, endnote, 3, 2);
        }

        // Values 0 to 4 choose a break type, and any other value falls back to nextPage. A present
        // property therefore always writes a type element.
        IntProperty sectionType = (IntProperty) properties.getProperty(300);
        if (sectionType != null)
        {
            byte[] type = null;
            switch (sectionType.getValue())
            {
                case (0):
                    type = DocxTagNames.nextPageTag;
                break;

                case (1):
                    type = DocxTagNames.nextColumnTag;
                break;

                case (2):
                    type = DocxTagNames.continuousTag;
                break;

                case (3):
                    type = DocxTagNames.evenPageTag;
                break;
                
                case (4):
                    type = DocxTagNames.oddPageTag;
                break;
                
                default:
                    type = DocxTagNames.nextPageTag;
                break;
            }
            writer.writeEmptyBytesElement(DocxTagNames.typeTag, type);
        }

        IntProperty orientation = (IntProperty) properties.getProperty(301);
        IntProperty pageWidth = (IntProperty) properties.getProperty(303);
        IntProperty pageHeight = (IntProperty) properties.getProperty(302);

        // pgSz is written when any of the three properties is present, and only the present ones
        // become attributes. For example, width 12240 alone writes pgSz with w=12240. An
        // orientation value of 1 gives landscape, and every other value gives portrait.
        if ((orientation != null) || (pageWidth != null) || (pageHeight != null))
        {
            writer.writeOpenTagName(DocxTagNames.pgSzTag);
            if (pageWidth != null)
            {
                writer.writeIntAttr(DocxTagNames.wTag, pageWidth.getValue());
            }
            if (pageHeight != null)
            {
                writer.writeIntAttr(DocxTagNames.hTag, pageHeight.getValue());
            }
            if (orientation != null)
            {
                if (orientation.getValue() == 1)
                {
                    writer.writeRawAttr(DocxTagNames.orientTag, 
                            DocxTagNames.landscapeTag);
                }
                else
                {
                    writer.writeRawAttr(DocxTagNames.orientTag, 
                            DocxTagNames.portraitTag);
                }
            }
            writer.writeEmptyTagEnd();
        }

        IntProperty top = (IntProperty) properties.getProperty(304);
        IntProperty right = (IntProperty) properties.getProperty(307);
        IntProperty bottom = (IntProperty) properties.getProperty(305);
        IntProperty left = (IntProperty) properties.getProperty(306);
        IntProperty header = (IntProperty) properties.getProperty(310);
        IntProperty footer = (IntProperty) properties.getProperty(309);
        IntProperty gutter = (IntProperty) properties.getProperty(308);

        // pgMar is written once any of the seven properties is present. Its attributes appear in
        // the order top, right, bottom, left, header, footer, gutter.
        if ((top != null) || (right != null) || (bottom != null) || (left != null) || (header != null)
                || (footer != null) || (gutter != null))
        {
            writer.writeOpenTagName(DocxTagNames.pgMarTag);
            if (top != null)
            {
                writer.writeIntAttr(DocxTagNames.topTag, top.getValue());
            }
            if (right != null)
            {
                writer.writeIntAttr(DocxTagNames.rightTag, right.getValue());
            }
            if (bottom!=null)
            {
                writer.writeIntAttr(DocxTagNames.bottomTag, bottom.getValue());
            }
            if (left != null)
            {
                writer.writeIntAttr(DocxTagNames.leftTag, left.getValue());
            }
            if (header!=null)
            {
                writer.writeIntAttr(DocxTagNames.headerTag, header.getValue());
            }
            if (footer!=null)
            {
                writer.writeIntAttr(DocxTagNames.footerTag, footer.getValue());
            }
            if (gutter!=null)
            {
                writer.writeIntAttr(DocxTagNames.gutterTag, gutter.getValue());
            }
            writer.writeEmptyTagEnd();
        }

        // pgNumType carries only the start attribute and is written only when property 311 is
        // present.
        IntProperty pageNumberStartFrom = (IntProperty) properties.getProperty(311);
        if (pageNumberStartFrom != null)
        {
            writer.writeOpenTagName(DocxTagNames.pgNumTypeTag);
            writer.writeIntAttr(DocxTagNames.startTag, pageNumberStartFrom.getValue());
            writer.writeEmptyTagEnd();
        }
        
        IntProperty pageColums = (IntProperty) properties.getProperty(312);
        IntProperty columnSpace = (IntProperty) properties.getProperty(313);
        BooleanProperty lineBetweenColumns = (BooleanProperty) properties.getProperty(314);
        BooleanProperty equalWidthColumns = (BooleanProperty) properties.getProperty(318);
        ColumnsProperty colsProperty = (ColumnsProperty) properties.getProperty(317);

        if ((pageColums != null) || (columnSpace != null) || (lineBetweenColumns != null) || (equalWidthColumns != null)
                || (colsProperty != null))
        {
            // The opening tag ends with writeTagEnd rather than an empty end, because col children
            // may follow.
            writer.writeOpenTagName(DocxTagNames.colsTag);
            if (equalWidthColumns != null)
            {
                writer.writeBoolAttr(DocxTagNames.equalWidthTag, equalWidthColumns.getValue());
            }
            if (columnSpace != null)
            {
                writer.writeIntAttr(DocxTagNames.spaceTag, columnSpace.getValue());
            }
            if (pageColums != null)
            {
                writer.writeIntAttr(DocxTagNames.numTag, pageColums.getValue());
            }
            if (lineBetweenColumns != null)
            {
                writer.writeBoolAttr(DocxTagNames.sepTag, lineBetweenColumns.getValue());
            }
            writer.writeTagEnd();

            if (colsProperty != null)
            {
                for (int i = 0; i < colsProperty.size(); ++i)
                {
                    ColumnElement colElement = colsProperty.getColumn(i);
                    writer.writeOpenTagName(DocxTagNames.colTag);
                    // A width of -1 and a space of 0 are left out. For example, width 4320 with
                    // space 0 writes col w=4320.
                    if(colElement.getWidth()!=-1)
                        writer.writeIntAttr(DocxTagNames.wTag, colElement.getWidth());
                    if(colElement.getSpaceBeforeFollowingColumn()!=0)
                        writer.writeIntAttr(DocxTagNames.spaceTag, colElement.getSpaceBeforeFollowingColumn());
                    writer.writeEmptyTagEnd();
                }
            }
            // The closing tag is written even when there is no column list, so cols is never
            // self-closing here.
            writer.writeClosingTag(DocxTagNames.colsTag);
        }
        BooleanProperty titlePage = (BooleanProperty) properties.getProperty(325);
        // titlePg is written only for a true value; a false or absent property writes nothing.
        if ((titlePage != null) && (titlePage.getValue()))
        {
            writer.writeEmptyTag(DocxTagNames.titlePgTag);
        }

        IntProperty docGridType = (IntProperty) properties.getProperty(328);
        IntProperty docGridCharSpace = (IntProperty) properties.getProperty(326);
        IntProperty docGridLinePitch = (IntProperty) properties.getProperty(327);

        // docGrid depends only on the type property. Without it, charSpace and linePitch are not
        // written. A type outside the range of docGridTypes still writes docGrid, but with no type
        // attribute.
        if (docGridType != null)
        {
            writer.writeOpenTagName(DocxTagNames.docGridTag);
            if( ( docGridType.getValue() >= 0 )
                   &&
                ( docGridType.getValue()  < DocxTagNames.docGridTypes.length ) )
            {
                writer.writeRawAttr(DocxTagNames.typeTag, 
                        DocxTagNames.docGridTypes[docGridType.getValue()].getBytes());
            }
                
            if (docGridCharSpace != null)
            {
                writer.writeIntAttr(DocxTagNames.charSpaceTag, docGridCharSpace.getValue());
            }
            if (docGridLinePitch != null)
            {
                writer.writeIntAttr(DocxTagNames.linePitchTag, docGridLinePitch.getValue());
            }
            writer.writeEmptyTagEnd();
        }
        // After this line, calling writeChildren again without setProperties fails the assertion,
        // or, with assertions off, throws NullPointerException at the first getProperty.
        properties = null;
    }
}
