/*
 * Writes the numbering part in two passes over the model's element property sets. The first pass
 * writes an abstract numbering definition for every set without property 800, with its multi-level
 * type, style links and nine levels. The second pass writes a numbering instance for every set
 * with property 800, which holds the index of the abstract set it uses, along with any per-level
 * overrides. Both passes take the abstract id from converter.getNumberingLevel, so an instance's
 * reference matches the id written for its abstract definition. The instance's own id comes from
 * converter.getTabPosition.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.NamespacedElementWriter;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Writes all the numbering definitions.
 */
public class NumberingWriter extends NamespacedElementWriter
{
    /**
     * Creates the writer.
     * @param converter the export context
     */
    public NumberingWriter(DocxExportContext converter)
    {
        // The part's root is "numbering", with nine namespaces declared below and w as the
        // element's own prefix.
        super("numbering".getBytes());
        this.converter = converter;

        namespaces = new LinkedList<XMLNamespace>();
        namespaces.add(new XMLNamespace("ve",
            "http://schemas.openxmlformats.org/markup-compatibility/2006"));
        namespaces.add(new XMLNamespace("o",
            "urn:schemas-microsoft-com:office:office"));
        namespaces.add(new XMLNamespace("r",
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships"));
        namespaces.add(new XMLNamespace("m",
            "http://schemas.openxmlformats.org/officeDocument/2006/math"));
        namespaces.add(new XMLNamespace("v",
            "urn:schemas-microsoft-com:vml"));
        namespaces.add(new XMLNamespace("wp",
            "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing"));
        namespaces.add(new XMLNamespace("w10",
            "urn:schemas-microsoft-com:office:word"));
        namespaces.add(new XMLNamespace("wne",
            "http://schemas.microsoft.com/office/word/2006/wordml"));

        namespace = new XMLNamespace("w",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        namespaces.add(namespace);
    }

    // writes the multi level type of an abstract numbering definition
    private void writeSuffix(XmlWriter writer, IntProperty multiSuffProp)
        throws IOException
    {
        // Despite the name, writes the multiLevelType element; a null property writes nothing.
        if (multiSuffProp != null)
        {
            byte[] attrVal;
            int listType = multiSuffProp.getValue();
            // 0 is single level, 1 multilevel and 2 hybrid multilevel; any other value trips the
            // assertion, and with assertions off is written as multilevel.
            if (listType == 0)
                attrVal = DocxTagNames.singleLevelTag;
            else if (listType == 1)
                attrVal = DocxTagNames.multilevelTag;
            else if (listType == 2)
                attrVal = DocxTagNames.hybridMultilevelTag;
            else
            {
                assert(false);
                attrVal = DocxTagNames.multilevelTag;
            }

            writer.writeEmptyBytesElement(DocxTagNames.multiLevelTypeTag, attrVal);
        }
    }

    @Override
    public void writeChildren(XmlWriter writer) throws OOXMLCanceledException, IOException
    {
        DocumentModel doc = converter.getDocumentModel();
        int listCount = doc.getElementPropertiesCount();
        // With assertions off, a count of zero just writes an empty numbering element, since
        // neither loop runs.
        assert(listCount > 0);

        for (int listId = 0; listId < listCount; ++listId)
        {
            ElementProperties listProps = doc.getElementProperties(listId);
            // skip the numbering lists that are used by numbering instances;
            // they'll be written down below
            IntProperty linkedList = (IntProperty)listProps.getProperty(800);
            // Sets with property 800 are numbering instances, written in the second pass.
            if (linkedList != null)
                continue;

            // write the abstract numbering definition
            writer.writeOpenTagWithBytes(DocxTagNames.abstractNumTag,
                DocxTagNames.abstractNumIdTag,
                String.valueOf(converter.getNumberingLevel(listId)).getBytes());

            // write attributes
            writeSuffix(writer, (IntProperty)listProps.getProperty(801));

            IntProperty styleLinkProp = (IntProperty)listProps.getProperty(802);
            if (styleLinkProp != null)
            {
                String styleLink = converter.getStyleNameById(styleLinkProp.getValue());
                writer.writeEmptyStringElement(DocxTagNames.styleLinkTag, styleLink);
            }

            IntProperty numStyleLinkProp = (IntProperty)listProps.
                getProperty(803);
            if (numStyleLinkProp != null)
            {
                String numStyleLink = converter.getStyleNameById(numStyleLinkProp.
                    getValue());
                writer.writeEmptyStringElement(DocxTagNames.numStyleLinkTag, numStyleLink);
            }

            // Always writes exactly nine levels, 0 through 8; ListProperties.levelIds maps each
            // level number to its property id, and lvlProp may be null for levels the set lacks.
            for (int level = 0; level < 9; ++level)
            {
                LvlDefinitionProperty lvlProp = (LvlDefinitionProperty)listProps.
                    getProperty(ListProperties.levelIds[level]);
                // The writer must be a DocumentView for this cast to succeed; level output is
                // delegated to it.
                DocumentView propWriter = (DocumentView)writer;
                propWriter.writeNumberingLevel(lvlProp, level);
            }

            writer.writeClosingTag(DocxTagNames.abstractNumTag);
        }

        // write the numbering instances (numbering objects are the ones using lists)
        for (int listId = 0; listId < listCount; ++listId)
        {
            ElementProperties listProps = doc.getElementProperties(listId);

            // only write the numbering objects
            IntProperty linkedList = (IntProperty)listProps.getProperty(800);
            // Sets without property 800 were already written as abstract definitions in the first
            // pass.
            if (linkedList == null)
                continue;

            // write the instance
            writer.writeOpenTagWithBytes(DocxTagNames.numTag, DocxTagNames.numIdTag,
                String.valueOf(converter.getTabPosition(listId)).
                    getBytes());

            // write the reference to the abstract numbering definition
            int abstractList = linkedList.getValue();
            // Property 800 holds the index of the abstract set, which is mapped through
            // getNumberingLevel just as in the first pass.
            writer.writeIntValueElement(DocxTagNames.abstractNumIdTag,
                converter.getNumberingLevel(abstractList));

            // write the overrides
            for (int level = 0; level < 9; ++level)
            {
                LvlDefinitionProperty lvlProp = (LvlDefinitionProperty)listProps.
                    getProperty(ListProperties.levelIds[level]);
                // Unlike the abstract pass, a level is written only when this instance overrides
                // it, with both the definition and its properties present.
                if (lvlProp != null)
                {
                    LvlProperties lvlProps = (LvlProperties)lvlProp.getProperties();
                    if (lvlProps != null)
                    {
                        writer.writeOpenTagWithBytes(DocxTagNames.lvlOverrideTag,
                            DocxTagNames.ilvlTag, String.valueOf(level).getBytes());

                        IntProperty startOverride = (IntProperty)lvlProps.
                            getProperty(901);
                        // The start override is written before the overriding level definition,
                        // inside the lvlOverride element.
                        if (startOverride != null)
                            writer.writeIntValueElement(DocxTagNames.startOverrideTag,
                                startOverride.getValue());

                        DocumentView propWriter = (DocumentView)writer;
                        // The full overriding level is written for the same level number as the
                        // enclosing override's ilvl attribute.
                        propWriter.writeNumberingLevel(lvlProp, level);

                        writer.writeClosingTag(DocxTagNames.lvlOverrideTag);
                    }
                }
            }

            writer.writeClosingTag(DocxTagNames.numTag);
        }
    }

    /** the export context */
    protected DocxExportContext converter;
}
