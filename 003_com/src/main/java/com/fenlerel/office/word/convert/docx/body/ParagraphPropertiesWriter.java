/*
 * Writes a paragraph's pPr element into a DOCX body. The caller first hands over the paragraph,
 * numbering and section property sets through setProperties. writeChildren then reads paragraph
 * properties by integer key and emits each one present as a child element in a fixed order. It
 * appends numbering run properties and section properties when they are given, and finally drops
 * all three references. The private helpers write the tabs, spacing and ind elements from the same
 * shared paragraph set, and most other output goes through DocumentView helpers reached by casting
 * the writer.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.OoxmlAttributes;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.TabElement;
import com.fenlerel.office.word.documentModel.properties.TabsProperty;

import java.io.IOException;

public class ParagraphPropertiesWriter extends ElementWriter
{
    /**
     * Indexed directly by a tab's alignment code from 0 to 6, so code 2 yields the center name;
     * the order must match the codes TabElement returns.
     */
    private static final byte[][] tabAlignNames = { DocxTagNames.clearTag, DocxTagNames.leftTag, DocxTagNames.centerTag,
        DocxTagNames.rightTag, "decimal".getBytes(), DocxTagNames.barTag, DocxTagNames.numTag
    };

    /**
     * Indexed by leader code. Entries 0 and 1 both read none, but code 0 never reaches this table
     * because writeTabs omits the leader attribute for it.
     */
    private static final byte[][] tabLeaderNames = { "none".getBytes(), "none".getBytes(), "dot".getBytes(),
        "hyphen".getBytes(), "underscore".getBytes(), "heavy".getBytes(), "middleDot".getBytes()
    };

    /**
     * Paragraph-level properties, looked up by key in every write step; null except between a
     * setProperties call and the end of the next writeChildren.
     */
    protected ElementProperties elementProps;
    /**
     * Run properties for the paragraph's numbering, written as a trailing rPr only when not null.
     */
    protected ElementProperties numberingProps;
    /**
     * Section properties, written last inside this pPr only when not null.
     */
    protected ElementProperties sectionProps;


    public ParagraphPropertiesWriter(DocxExportContext context)
    {
        // Fixes the element tag to pPr; the context passed up is used later for style and
        // numbering lookups in writeChildren.
        super("pPr".getBytes(), context);
    }

    /**
     * Writes a tabs element with one empty tab element per entry in list order, and nothing when
     * the tabs property is absent. For example, a tab with alignment 2, leader 2 and position 720
     * gets val from the center entry, leader dot and pos 720.
     */
    private void writeTabs(XmlWriter writer) throws IOException
    {
        TabsProperty tabsProp = (TabsProperty)elementProps.getProperty(221);
        if (tabsProp != null)
        {
            writer.writeStartTag(DocxTagNames.tabsTag);
            for (int i = 0; i < tabsProp.size(); ++i)
            {
                TabElement tabElement = tabsProp.getTab(i);

                writer.writeOpenTagName(DocxTagNames.tabTag);

                int alignment = tabElement.getAlignment();
                // A code outside 0 to 6 would index past tabAlignNames; with assertions disabled
                // the array access throws ArrayIndexOutOfBoundsException instead.
                assert (alignment >= 0 && alignment <= 6);
                writer.writeRawAttr(OoxmlAttributes.val, tabAlignNames[alignment]);

                int leaderCode = tabElement.getLeader();
                // Code 0 writes no leader attribute at all.
                if (leaderCode != 0)
                {
                    assert (leaderCode > 0 && leaderCode <= 6);
                    writer.writeRawAttr(DocxTagNames.leaderTag, tabLeaderNames[leaderCode]);
                }

                int position = tabElement.getPosition();
                // The position is written unchanged as a decimal integer.
                writer.writeRawAttr(DocxTagNames.posTag, String.valueOf(position).getBytes());

                writer.writeEmptyTagEnd();
            }
            writer.writeClosingTag(DocxTagNames.tabsTag);
        }
    }

    /**
     * Writes the spacing element: before, after and line as plain integers and the line rule as a
     * word. Nothing is written if all four properties are absent, and each attribute appears only
     * when its property exists.
     */
    private void writeIndentation(XmlWriter writer) throws IOException
    {
        IntProperty beforeProp = (IntProperty)elementProps.getProperty(203);
        IntProperty afterProp = (IntProperty)elementProps.getProperty(204);
        IntProperty lineProp = (IntProperty)elementProps.getProperty(206);
        IntProperty ruleProp = (IntProperty)elementProps.getProperty(205);
        if (beforeProp != null || afterProp != null || lineProp != null || ruleProp != null)
        {
            writer.writeOpenTagName(DocxTagNames.spacingTag);
            if (beforeProp != null)
                writer.writeRawAttr(DocxTagNames.beforeTag, String.valueOf(beforeProp.getValue()).getBytes());
            if (afterProp != null)
                writer.writeRawAttr(DocxTagNames.afterTag, String.valueOf(afterProp.getValue()).getBytes());
            if (lineProp != null)
                writer.writeRawAttr(DocxTagNames.lineTag, String.valueOf(lineProp.getValue()).getBytes());
            if (ruleProp != null)
            {
                byte[] ruleValue;
                // Maps rule 0 to auto, 1 to atLeast and 2 to exact; any other value, such as 3 or
                // -1, also falls back to auto.
                switch (ruleProp.getValue())
                {
                    case 0:
                        ruleValue = DocxTagNames.autoTag;
                        break;
                    case 1:
                        ruleValue = DocxTagNames.atLeastTag;
                        break;
                    case 2:
                        ruleValue = DocxTagNames.exactTag;
                        break;
                    default:
                        ruleValue = DocxTagNames.autoTag;
                        break;
                }
                writer.writeRawAttr(DocxTagNames.lineRuleTag, ruleValue);
            }
            writer.writeEmptyTagEnd();
        }
    }


    /**
     * Writes the ind element from the left, right and first-line values, and only when at least
     * one of them exists.
     */
    private void writeFirstLineIndent(XmlWriter writer) throws IOException
    {
        IntProperty leftProp = (IntProperty)elementProps.getProperty(200);
        IntProperty rightProp = (IntProperty)elementProps.getProperty(201);
        IntProperty firstLineProp = (IntProperty)elementProps.getProperty(202);
        if (leftProp != null || rightProp != null || firstLineProp != null)
        {
            writer.writeOpenTagName(DocxTagNames.indTag);
            if (leftProp != null)
                writer.writeRawAttr(DocxTagNames.leftTag, String.valueOf(leftProp.getValue()).getBytes());
            if (rightProp != null)
                writer.writeRawAttr(DocxTagNames.rightTag, String.valueOf(rightProp.getValue()).getBytes());
            if (firstLineProp != null)
            {
                int value = firstLineProp.getValue();
                // Zero counts as a first-line indent, so 0 writes firstLine 0 rather than hanging;
                // a value of -360 becomes hanging 360.
                if (value >= 0)
                {
                    writer.writeRawAttr(DocxTagNames.firstLineTag, String.valueOf(value).getBytes());
                }
                else
                {
                    // a negative first line indent is written as a hanging indent
                    writer.writeRawAttr(DocxTagNames.hangingTag, String.valueOf(-value).getBytes());
                }
            }
            writer.writeEmptyTagEnd();
        }
    }


    /**
     * Must be called before each writeChildren, which asserts the paragraph set is present and
     * clears all three afterwards. The numbering and section sets may be null to skip their parts.
     */
    public void setProperties(ElementProperties elementProps, ElementProperties numberingProps,
        ElementProperties sectionProps)
    {
        this.elementProps = elementProps;
        this.numberingProps = numberingProps;
        this.sectionProps = sectionProps;
    }

    /**
     * Children are written in the order the WordprocessingML schema sets for pPr (pStyle,
     * keepNext, keepLines, pageBreakBefore, numPr, pBdr, shd, tabs, bidi, snapToGrid, spacing,
     * ind, contextualSpacing, then rPr and sectPr). Moving a step out of this order yields markup
     * that strict readers reject. The xmlWriter must be a DocumentView, since the shading step
     * always casts to it.
     */
    @Override
    public void writeChildren(XmlWriter xmlWriter) throws OOXMLCanceledException, IOException
    {
        assert(elementProps != null);

        // pStyle is written only if the context maps the stored id to a style name; an id it
        // cannot resolve drops pStyle with no error.
        IntProperty styleProp = (IntProperty)elementProps.getProperty(0);
        if (styleProp != null)
        {
            String styleId = context.getStyleNameById(styleProp.getValue());
            if (styleId != null)
                xmlWriter.writeEmptyStringElement(DocxTagNames.pStyleTag, styleId);
        }

        // Boolean flags are written only when the property exists, carrying the stored value, so
        // an explicit false still appears in the output.
        BooleanProperty keepNextProp = (BooleanProperty)elementProps.getProperty(222);
        if (keepNextProp != null)
            (((DocumentView)xmlWriter)).writeEmptyBoolElement(DocxTagNames.keepNextTag, keepNextProp.getBooleanValue());

        BooleanProperty keepLinesProp = (BooleanProperty)elementProps.getProperty(223);
        if (keepLinesProp != null)
            (((DocumentView)xmlWriter)).writeEmptyBoolElement(DocxTagNames.keepLinesTag, keepLinesProp.getBooleanValue());

        BooleanProperty pageBreakProp = (BooleanProperty)elementProps.getProperty(224);
        if (pageBreakProp != null)
            (((DocumentView)xmlWriter)).writeEmptyBoolElement(DocxTagNames.pageBreakBeforeTag, pageBreakProp.getBooleanValue());

        IntProperty numIdProp = (IntProperty)elementProps.getProperty(209);
        IntProperty ilvlProp = (IntProperty)elementProps.getProperty(210);
        // numPr is opened when either part exists, and ilvl is written before numId, the order the
        // schema sets inside numPr.
        if (numIdProp != null || ilvlProp != null)
        {
            xmlWriter.writeStartTag(DocxTagNames.numPrTag);
            if (ilvlProp != null)
            {
                xmlWriter.writeIntValueElement(DocxTagNames.ilvlTag, ilvlProp.getValue());
            }

            if (numIdProp != null)
            {
                // A non-negative value is passed through the context's getTabPosition and the
                // result is written as numId; a negative value writes numId 0.
                if (numIdProp.getValue() >= 0)
                {
                    int numId = context.getTabPosition(numIdProp.getValue());
                    xmlWriter.writeIntValueElement(DocxTagNames.numIdTag, numId);
                }
                else
                {
                    xmlWriter.writeIntValueElement(DocxTagNames.numIdTag, 0);
                }
            }
            xmlWriter.writeClosingTag(DocxTagNames.numPrTag);
        }

        // borders
        BorderProperty topProp = (BorderProperty)elementProps.getProperty(214);
        // All six entries are built even when only one border is set, in top, left, bottom, right,
        // between, bar order, and null properties are handed to writeBorders as they are.
        BorderProperty leftProp = (BorderProperty)elementProps.getProperty(216);
        BorderProperty bottomProp = (BorderProperty)elementProps.getProperty(215);
        BorderProperty rightProp = (BorderProperty)elementProps.getProperty(217);
        BorderProperty betweenProp = (BorderProperty)elementProps.getProperty(218);
        BorderProperty barProp = (BorderProperty)elementProps.getProperty(219);
        // pBdr is skipped only when all six border properties are absent.
        if (topProp != null || leftProp != null || bottomProp != null || rightProp != null || betweenProp != null || barProp != null)
        {
            DocumentView.BorderEntry[] bordersList =
            {
                new DocumentView.BorderEntry(DocxTagNames.topTag, topProp),
                new DocumentView.BorderEntry(DocxTagNames.leftTag, leftProp),
                new DocumentView.BorderEntry(DocxTagNames.bottomTag, bottomProp),
                new DocumentView.BorderEntry(DocxTagNames.rightTag, rightProp),
                new DocumentView.BorderEntry(DocxTagNames.betweenTag, betweenProp),
                new DocumentView.BorderEntry(DocxTagNames.barTag, barProp),
            };
            (((DocumentView)xmlWriter)).writeBorders(DocxTagNames.pBdrTag, bordersList);
        }

        // shading
        ColorProperty shdClrProp = (ColorProperty)elementProps.getProperty(211);
        // Colour, fill and pattern go straight to writeShading, which is called even when all
        // three are null, so whether an empty shd is skipped rests with that method.
        ColorProperty shdFillProp = (ColorProperty)elementProps.getProperty(212);
        IntProperty shdPatternProp = (IntProperty)elementProps.getProperty(213);
        (((DocumentView)xmlWriter)).writeShading(DocxTagNames.shdTag, shdClrProp, shdFillProp, shdPatternProp);

        // tabs
        writeTabs(xmlWriter);

        BooleanProperty bidiProp = (BooleanProperty)elementProps.getProperty(220);
        if (bidiProp != null)
            (((DocumentView)xmlWriter)).writeEmptyBoolElement(DocxTagNames.bidiTag, bidiProp.getBooleanValue());

        BooleanProperty snapToGridProp = (BooleanProperty)elementProps.getProperty(225);
        if (snapToGridProp != null)
            (((DocumentView)xmlWriter)).writeEmptyBoolElement(DocxTagNames.snapToGridTag, snapToGridProp.getBooleanValue());

        // Spacing must precede ind in the schema's order, which is why these two helpers run in
        // this sequence.
        writeIndentation(xmlWriter);

        writeFirstLineIndent(xmlWriter);

        BooleanProperty contextualProp = (BooleanProperty)elementProps.getProperty(207);
        if (contextualProp != null)
            (((DocumentView)xmlWriter)).writeEmptyBoolElement(DocxTagNames.contextualSpacingTag, contextualProp.getBooleanValue());

        // The justification code is passed on raw; its mapping to a jc value is done by
        // writeJustification.
        IntProperty rawProp = (IntProperty)elementProps.getProperty(208);
        if (rawProp != null)
            (((DocumentView)xmlWriter)).writeJustification(DocxTagNames.jcTag, rawProp.getValue());

        // numbering rPr
        if (numberingProps != null)
            (((DocumentView)xmlWriter)).writeRunProperties(numberingProps);

        // sectionProp
        if (sectionProps != null)
            (((DocumentView)xmlWriter)).writeSectionProperties(sectionProps);

        // Clearing the references means a second writeChildren without a new setProperties fails
        // the assertion, or throws NullPointerException on the first lookup when assertions are
        // disabled.
        elementProps = null;
        numberingProps = null;
        sectionProps = null;
    }

}
