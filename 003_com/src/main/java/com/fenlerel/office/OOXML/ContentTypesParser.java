/*
 * Loads content types from a zip-based package. parse finds the fixed entry and runs a
 * namespace-aware SAX pass over it, with this object as the handler. startElement then copies each
 * Default and Override into the ContentTypes given to the constructor. Elements outside the
 * content-types namespace are skipped, and the entry's stream is closed whether parsing succeeds
 * or throws.
 */
package com.fenlerel.office.OOXML;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the package's [Content_Types].xml into a ContentTypes: each Default (by extension) and
 * each Override (by part name).
 */
public class ContentTypesParser extends DefaultHandler
{
    public static final String CONTENT_TYPES_ENTRY = "[Content_Types].xml";

    protected ZipFile zipFile;
    protected ContentTypes contentTypes;

    public ContentTypesParser(ZipFile zipFile, ContentTypes contentTypes)
    {
        this.zipFile = zipFile;
        this.contentTypes = contentTypes;
    }

    /**
     * OOXMLStreamMissing when the package has no content types entry.
     */
    public void parse() throws IOException, ParserConfigurationException, SAXException
    {
        ZipEntry entry = zipFile.getEntry(CONTENT_TYPES_ENTRY);
        if (entry == null)
            throw new OOXMLStreamMissing();
        InputStream stream = zipFile.getInputStream(entry);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness fills uri and localName in startElement. Without it, the
            // namespace test there would reject every element.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            // External entities are turned off, so the document cannot pull in outside files or
            // URLs while it is read.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setContentHandler(this);
            reader.parse(new InputSource(stream));
        } finally {
            stream.close();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // Matching on the namespace uri rather than a prefix accepts any prefix the document
        // happens to use.
        if (!ContentTypes.NAMESPACE.equals(uri))
            return;
        if ("Default".equals(localName)) {
            // A missing attribute comes back from getValue as null and is stored as is.
            contentTypes.addDefault(attributes.getValue("Extension"), attributes.getValue("ContentType"));
        } else if ("Override".equals(localName)) {
            contentTypes.addOverride(attributes.getValue("PartName"), attributes.getValue("ContentType"));
        }
    }
}
