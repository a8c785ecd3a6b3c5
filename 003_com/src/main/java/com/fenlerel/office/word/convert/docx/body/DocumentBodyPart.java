/*
 * Reads the core-properties part into the document's string properties. openStream opens the path
 * that the stream names give, and the parser starts at the shared CorePropertiesHandler. That
 * handler wraps each recognized child in a ValueElement whose listener stores the finished text
 * through the writer context. The lenient flag is read on each accepts call, so setLenient has to
 * be called before parsing reaches the root element.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.ValueElement;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.parts.BasePart;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import org.xml.sax.Attributes;

/**
 * The package's core properties (docProps/core.xml): title, subject, author and keywords become
 * the document's string properties 600 to 603, as the .rtf info group and the .doc summary give
 * them. In lenient mode the root element is taken under any namespace.
 */
public class DocumentBodyPart extends BasePart
{
    /**
     * One handler instance serves the whole part; besides the context it keeps no state of its own
     * between elements.
     */
    protected CorePropertiesHandler handler;
    /**
     * False by default, so accepts falls back to the inherited check.
     */
    protected boolean lenient;

    public DocumentBodyPart(ZipFile zipFile, DocxStreamNames streamNames, DocxWriterContext ctx)
    {
        super(zipFile, streamNames);
        handler = new CorePropertiesHandler(ctx);
    }

    public void setLenient(boolean lenient)
    {
        this.lenient = lenient;
    }

    @Override
    public InputStream openStream() throws OOXMLException, IOException
    {
        String name = streamNames.getCorePropsPath();
        // A package whose stream names give no core-properties path fails with OOXMLStreamMissing
        // instead of returning a null stream.
        if (name == null)
            throw new OOXMLStreamMissing();
        return openEntry(name);
    }

    @Override
    public Namespace createRootNamespace()
    {
        // -300 is the core-properties namespace in BasePart's table.
        return findNamespaceById(-300);
    }

    @Override
    public ParseState createRootState()
    {
        return handler;
    }

    class CorePropertiesHandler extends ElementHandler
    {
        protected DocxWriterContext ctx;

        CorePropertiesHandler(DocxWriterContext ctx)
        {
            // Uses the same namespace id as createRootNamespace, so the root element is matched
            // against the namespace that the parse starts in.
            super(-300, "coreProperties");
            this.ctx = ctx;
        }

        @Override
        public boolean accepts(String qname, BaseOoxmlHandler parser)
        {
            // The null namespace argument is what relaxes the match in lenient mode.
            if (lenient)
                return isElement(qname, "coreProperties", parser, null);
            return super.accepts(qname, parser);
        }

        @Override
        public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
        {
            // The prefix is cut at the first colon, so dc:title and an unprefixed title give the
            // same name; with no colon, indexOf returns -1 and the whole qname is kept.
            String name = qname.substring(qname.indexOf(':') + 1);
            int id = -1;
            if (name.equals("title"))
                id = 600;
            else if (name.equals("subject"))
                id = 601;
            else if (name.equals("creator"))
                id = 602;
            else if (name.equals("keywords"))
                id = 603;

            // Any other child, such as dcterms:created, is skipped and sets no property.
            if (id == -1)
            {
                parser.redirectToSkip();
                return;
            }
            // Copied into a final local because the anonymous listener can capture only
            // effectively final variables, and id is reassigned above.
            final int propertyId = id;
            startChild(new ValueElement(name, new ValueElement.ValueListener() {
                @Override
                public void setValue(String value)
                {
                    // Empty or missing text leaves the property unset, so no empty string is
                    // stored.
                    if (value != null && value.length() != 0)
                        ctx.setProperty(propertyId, new StringProperty(value));
                }
            }), parser, qname, attributes);
        }
    }
}
