/*
 * Reads the font table into the document's font list. openStream requires a font-table path, and
 * the root state FontsHandler passes each font child to one reused FontHandler and skips all other
 * children. FontHandler creates fresh properties from the font's name attribute in open, fills
 * them from its children's val attributes in handleElement, and adds them to the document in
 * onClose. Each font's properties are therefore complete before they are added.
 */
package com.fenlerel.office.word.convert.docx.docsettings;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.parts.BasePart;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;
import com.fenlerel.office.word.documentModel.DocumentElements;
import com.fenlerel.office.word.documentModel.properties.FontProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import org.xml.sax.Attributes;

/**
 * The font table part (w:fonts). Each w:font is added to the document's font list, so that the
 * runs' font names (w:rFonts) resolve to it. The font properties are the ones FontTableWriter
 * writes: name 1700, alternate name 1706, charset 1703, family 1702, pitch 1707.
 */
public class DocumentSettingsPart extends BasePart
{
    /**
     * Its getDocument() receives the finished FontProperties of each named font.
     */
    protected DocumentElements document;
    protected FontsHandler fontsHandler;

    public DocumentSettingsPart(ZipFile zipFile, DocxStreamNames streamNames,
                                DocumentElements document, DocxWriterContext ctx)
    {
        super(zipFile, streamNames);
        this.document = document;
        fontsHandler = new FontsHandler();
    }

    @Override
    public InputStream openStream() throws OOXMLException, IOException
    {
        String name = streamNames.getExistingFontTable();
        // A missing font table is thrown as OOXMLStreamMissing rather than returned as a null
        // stream.
        if (name == null)
            throw new OOXMLStreamMissing();
        return openEntry(name);
    }

    @Override
    public Namespace createRootNamespace()
    {
        // The same namespace id as the comments part, the main wordprocessing namespace.
        return findNamespaceById(-1);
    }

    @Override
    public ParseState createRootState()
    {
        return fontsHandler;
    }

    class FontsHandler extends ElementHandler
    {
        /**
         * One FontHandler serves every font element; its open resets the state it keeps.
         */
        protected FontHandler fontHandler = new FontHandler();

        FontsHandler()
        {
            super("fonts");
        }

        @Override
        public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
        {
            if (isElement(qname, "font", parser))
                startChild(fontHandler, parser, qname, attributes);
            else
                parser.redirectToSkip();
        }
    }

    class FontHandler extends ElementHandler
    {
        protected FontProperties fontProperties;

        FontHandler()
        {
            super("font");
        }

        @Override
        public void open(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
        {
            super.open(qname, attributes, parser);
            // Reset first so that an unnamed font after a named one neither collects children into
            // the earlier font's properties nor adds them a second time in onClose.
            fontProperties = null;
            String name = getAttribute(attributes, "name", parser);
            if (name != null)
            {
                fontProperties = new FontProperties();
                fontProperties.setProperty(1700, new StringProperty(name));
            }
        }

        @Override
        public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
        {
            // Each child of a font is read the same way, and only its val attribute counts; a
            // child without val, or any child of an unnamed font, sets nothing.
            String value = getAttribute(attributes, "val", parser);
            if (fontProperties != null && value != null)
            {
                String name = localName(qname, parser);
                if (name.equals("altName"))
                {
                    fontProperties.setProperty(1706, new StringProperty(value));
                }
                else if (name.equals("charset"))
                {
                    try
                    {
                        // charset is hexadecimal: "00" gives 0 and "CC" gives 204. A value that is
                        // not hex is dropped, which leaves 1703 unset.
                        fontProperties.setProperty(1703, IntProperty.valueOf(Integer.parseInt(value, 16)));
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
                else if (name.equals("family"))
                {
                    // A name not in this list, "auto" for example, falls back to 0, so 1702 is set
                    // whenever val is present.
                    int family = 0;
                    if (value.equals("roman"))
                        family = 1;
                    else if (value.equals("swiss"))
                        family = 2;
                    else if (value.equals("modern"))
                        family = 3;
                    else if (value.equals("script"))
                        family = 4;
                    else if (value.equals("decorative"))
                        family = 5;
                    fontProperties.setProperty(1702, IntProperty.valueOf(family));
                }
                else if (name.equals("pitch"))
                {
                    // The same applies here: "default" or any other pitch name becomes 0.
                    int pitch = 0;
                    if (value.equals("fixed"))
                        pitch = 1;
                    else if (value.equals("variable"))
                        pitch = 2;
                    fontProperties.setProperty(1707, IntProperty.valueOf(pitch));
                }
            }
            // Each child is skipped once its val has been read, including children whose names are
            // not checked above.
            parser.redirectToSkip();
        }

        @Override
        protected void onClose(BaseOoxmlHandler parser) throws OOXMLException
        {
            // A font without a name attribute is dropped here and never reaches the font list.
            if (fontProperties != null)
                document.getDocument().addFontProperties(fontProperties);
            super.onClose(parser);
        }
    }
}
