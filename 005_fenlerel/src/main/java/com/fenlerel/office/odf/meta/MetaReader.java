/*
 * Opens one entry of an ODF zip, decrypting it first when a decryptor is given, and feeds it to a
 * namespace-aware SAX parser with this object as the handler. startElement decides whether the
 * element is one of five fields and clears the text buffer. characters collects text only while
 * that holds, and endElement stores the trimmed text into the single MetaData. Parsing a second
 * time writes into the same MetaData.
 */
package com.fenlerel.office.odf.meta;

import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.odf.crypto.ManifestDecryptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads meta.xml of an ODF package (decrypting it through the manifest when the package is
 * encrypted) into a MetaData object.
 */
public class MetaReader extends DefaultHandler
{
    private static final String DC_NS = "http://purl.org/dc/elements/1.1/";
    private static final String META_NS = "urn:oasis:names:tc:opendocument:xmlns:meta:1.0";

    private final ZipFile zipFile;
    private final ManifestDecryptor decryptor;
    private final MetaData metadata = new MetaData();
    private final StringBuilder text = new StringBuilder();
    private boolean collecting;

    public MetaReader(ZipFile zipFile, ManifestDecryptor decryptor)
    {
        this.zipFile = zipFile;
        this.decryptor = decryptor;
    }

    public MetaData getMetadata()
    {
        return metadata;
    }

    /**
     * Parses the named entry; a package without it leaves the metadata empty. The progress
     * listener may be null.
     */
    public void parse(String entryName, ProgressListener2 progress)
            throws IOException, SAXException, ParserConfigurationException
    {
        ZipEntry entry = zipFile.getEntry(entryName);
        if (entry == null)
            return;
        InputStream in = zipFile.getInputStream(entry);
        if (decryptor != null)
        {
            // If wrapping throws, the raw zip stream is closed before the exception leaves. Once
            // it is wrapped, only the returned stream is closed below.
            InputStream raw = in;
            boolean wrapped = false;
            try
            {
                in = decryptor.wrapDecryptingStream(entryName, raw);
                wrapped = true;
            }
            finally
            {
                if (!wrapped)
                    raw.close();
            }
        }
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The field checks compare namespace uris and local names, which the parser fills in
            // only when it is namespace-aware.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(in, this);
        }
        finally
        {
            in.close();
        }
        // Checked only after the whole entry is parsed, so a cancel cannot stop a parse partway
        // through.
        if (progress != null)
            progress.checkCanceled();
    }

    private static boolean isField(String uri, String localName)
    {
        if (DC_NS.equals(uri))
            return "title".equals(localName) || "subject".equals(localName)
                || "description".equals(localName) || "creator".equals(localName);
        return META_NS.equals(uri) && "initial-creator".equals(localName);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
    {
        // Any start tag, including a child inside a field, resets the flag and clears the buffer.
        // Text inside or after a child element is therefore not kept.
        collecting = isField(uri, localName);
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        if (collecting)
            text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        if (!collecting)
            return;
        collecting = false;
        String value = text.toString().trim();
        // Empty or whitespace-only values are skipped, so any earlier value for that field stays.
        if (value.length() == 0)
            return;
        // initial-creator is the only field from the meta namespace. isField has already limited
        // the other names to the dc ones, so their local name alone tells them apart. A later
        // element for the same field overwrites the earlier value.
        if (META_NS.equals(uri))
            metadata.setInitialAuthor(value);
        else if ("title".equals(localName))
            metadata.setTitle(value);
        else if ("subject".equals(localName))
            metadata.setSubject(value);
        else if ("description".equals(localName))
            metadata.setDescription(value);
        else if ("creator".equals(localName))
            metadata.setAuthor(value);
    }
}
