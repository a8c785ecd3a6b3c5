/*
 * Writes one numbering level element from a level definition whose properties are stored by
 * numeric id. setDefinition must be called first to supply the definition and the level number.
 * The level number becomes the ilvl attribute, and the definition's properties become child
 * elements in a fixed order: start, number format, restart level, paragraph style, legal flag,
 * suffix, level text, justification, paragraph properties and run properties. Each child is
 * written only when its property exists. The last three go through the DocumentView writer, so the
 * writer passed in must be one.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

import java.io.IOException;

/**
 * Writes LvlDefinitionProperty objects.
 */
public class LevelWriter extends ElementWriter
{
    /**
     * Constructor. Creates the writer.
     * @param context the export context
     */
    public LevelWriter(DocxExportContext context)
    {
        super(DocxTagNames.lvlTag, context);
    }

    /**
     * Returns the OOXML name of a numbering format.
     * @param format the numbering format
     * @return the format name
     */
    public static byte[] getFormatName(int format)
    {
        // The assertion limits the format to 0..60 only when assertions are enabled; without them,
        // any index outside the array throws ArrayIndexOutOfBoundsException.
        assert (format >= 0 && format <= 60);
        return DocxTagNames.numberFormatNames[format];
    }

    @Override
    public void writeExtraAttributes(XmlWriter writer) throws IOException
    {
        // Writes the level number stored by setDefinition as text; for example, level 2 gives the
        // attribute value "2".
        writer.writeRawAttr(DocxTagNames.ilvlTag, String.valueOf(level).getBytes());
    }

    /**
     * Sets the property to write.
     * @param definition the level definition property
     * @param level the level being written
     */
    public void setDefinition(LvlDefinitionProperty definition, int level)
    {
        // Must be called before each writeContent, because writeContent clears the definition when
        // it finishes.
        this.definition = definition;
        this.level = level;
    }

    @Override
    public void writeContent(XmlWriter writer)
        throws OOXMLCanceledException, IOException
    {
        // Holds only if setDefinition was called since the last write; otherwise the next line
        // throws NullPointerException.
        assert (definition != null);

        ElementProperties props = definition.getProperties();

        // start
        IntProperty startProp = (IntProperty)props.getProperty(900);
        if (startProp != null)
            writer.writeIntValueElement(DocxTagNames.startTag, startProp.getValue());

        // number format
        IntProperty numFormatProp = (IntProperty)props.getProperty(902);
        if (numFormatProp != null)
        {
            int space = numFormatProp.getValue();
            // -1 is written as "none" and 0 up to the table length minus one index the format
            // names. Anything else trips the assertion, and with assertions off falls back to
            // "decimal"; for example, 0 writes numberFormatNames[0].
            if (space == -1)
                writer.writeEmptyBytesElement(DocxTagNames.numFmtTag, "none".getBytes());
            else if (space >= 0 && space < DocxTagNames.numberFormatNames.length)
                writer.writeEmptyBytesElement(DocxTagNames.numFmtTag, DocxTagNames.numberFormatNames[space]);
            else
            {
                assert(false);
                writer.writeEmptyBytesElement(DocxTagNames.numFmtTag, "decimal".getBytes());
            }
        }

        // restart level
        IntProperty startAtProp = (IntProperty)props.getProperty(903);
        if (startAtProp != null)
            writer.writeIntValueElement(DocxTagNames.lvlRestartTag, startAtProp.getValue());

        // paragraph style
        IntProperty styleProp = (IntProperty)props.getProperty(904);
        if (styleProp != null)
        {
            // The property stores a style id, which the context turns into the style name written
            // to the file.
            String style = context.getStyleNameById(styleProp.getValue());
            writer.writeEmptyStringElement(DocxTagNames.pStyleTag, style);
        }

        BooleanProperty legalProp = (BooleanProperty)props.
            getProperty(905);
        if (legalProp != null)
        {
            boolean legal = legalProp.getValue();
            writer.writeEmptyBoolElement(DocxTagNames.isLglTag, legal);
        }

        // suffix
        IntProperty suffixProp = (IntProperty)props.getProperty(906);
        if (suffixProp != null)
        {
            // 0 gives tab, 1 space and 2 nothing; any other value falls back to tab, the same as
            // 0.
            if (suffixProp.getValue() == 0)
                writer.writeEmptyBytesElement(DocxTagNames.suffTag, DocxTagNames.tabTag);
            else if (suffixProp.getValue() == 1)
                writer.writeEmptyBytesElement(DocxTagNames.suffTag, DocxTagNames.spaceTag);
            else if (suffixProp.getValue() == 2)
                writer.writeEmptyBytesElement(DocxTagNames.suffTag, DocxTagNames.nothingTag);
            else
                writer.writeEmptyBytesElement(DocxTagNames.suffTag, DocxTagNames.tabTag);
        }

        // level text
        StringProperty textProp = (StringProperty)props.getProperty(907);
        // The text is HTML-encoded to UTF-8 bytes before writing, because it is passed as raw
        // bytes rather than as a string.
        if (textProp != null)
            writer.writeEmptyBytesElement(DocxTagNames.lvlTextTag,
                    XmlWriter.htmlEncodeUtf8(textProp.getValue()));

        // justification
        IntProperty alignProp = (IntProperty)props.getProperty(908);
        if (alignProp != null)
        {
            // The writer must be a DocumentView; otherwise this cast throws
            // ClassCastException. The same applies to the two casts below.
            DocumentView properties = (DocumentView)writer;
            // Justification is written by the DocumentView helper under the lvlJc tag rather than
            // the paragraph's own tag.
            properties.writeJustification(DocxTagNames.lvlJcTag, alignProp.getValue());
        }

        ContainerProperty paraProp = (ContainerProperty)props.
            getProperty(909);
        if (paraProp != null)
        {
            DocumentView properties = (DocumentView)writer;
            // Property 909 wraps a nested property set that is written as a full paragraph
            // properties element.
            properties.writeParagraphPropertiesElement(paraProp.getProperties());
        }

        ContainerProperty runProp = (ContainerProperty)props.
            getProperty(910);
        if (runProp != null)
        {
            DocumentView properties = (DocumentView)writer;
            // Property 910 wraps the run properties applied to the level's number text.
            properties.writeRunProperties(runProp.getProperties());
        }

        // Clearing the definition forces a new setDefinition call before this writer can be reused
        // for another level.
        definition = null;
    }

    /** the numbering level to write */
    protected LvlDefinitionProperty definition;
    /** the level being written */
    protected int level;
}
