/*
 * SAX events from the manifest reach this class's startElement and endElement through an inner
 * handler. startElement keeps the entry being read in currentFile, so the encryption-data,
 * algorithm, start-key-generation and key-derivation elements under a file-entry set that entry's
 * fields, and endElement clears it when the file-entry closes. Attributes are found by namespace
 * URI or by the manifest: prefix, so both namespace-aware and plain qualified names work.
 */
package com.fenlerel.office.odf.crypto;

import com.fenlerel.office.OOXML.ProgressListener2;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads META-INF/manifest.xml of an ODF package into an OdfManifestFileRegistry: one
 * OdfManifestFile per manifest:file-entry, with its size and, for encrypted entries, the
 * algorithm, start key generation and key derivation data. A single encrypted entry marks the
 * whole registry encrypted.
 */
public class ManifestReader extends DefaultHandler
{
    public static final String MANIFEST_NS = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";

    private final ZipFile zipFile;
    private final OdfManifestFileRegistry registry;
    /**
     * Null outside a file-entry and inside one without full-path, so crypto elements there are
     * ignored.
     */
    private OdfManifestFile currentFile;

    public ManifestReader(ZipFile zipFile, OdfManifestFileRegistry registry)
    {
        this.zipFile = zipFile;
        this.registry = registry;
    }

    public OdfManifestFileRegistry getRegistry()
    {
        return registry;
    }

    /**
     * Parses the named entry. A package without a manifest is left unencrypted and empty.
     * The progress listener may be null; cancellation is checked once per file entry.
     */
    public void load(String entryName, ProgressListener2 progress)
            throws IOException, SAXException, ParserConfigurationException
    {
        ZipEntry entry = zipFile.getEntry(entryName);
        if (entry == null)
            return;
        InputStream in = zipFile.getInputStream(entry);
        try
        {
            parse(in, progress);
        }
        finally
        {
            in.close();
        }
    }

    /** Same as load. */
    public void parse(String entryName, ProgressListener2 progress)
            throws IOException, SAXException, ParserConfigurationException
    {
        load(entryName, progress);
    }

    public void parse(InputStream in, final ProgressListener2 progress)
            throws IOException, SAXException, ParserConfigurationException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // An inner handler is passed to the parser so it can add entity resolution and the
        // cancellation check while forwarding element events to this object.
        factory.newSAXParser().parse(in, new DefaultHandler()
        {
            @Override
            public InputSource resolveEntity(String publicId, String systemId)
            {
                // Any external entity, such as a DTD named by the manifest, is read as empty text
                // instead of being loaded.
                return new InputSource(new StringReader(""));
            }
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts)
            {
                if (progress != null && "file-entry".equals(localName))
                    progress.checkCanceled();
                ManifestReader.this.startElement(uri, localName, qName, atts);
            }

            @Override
            public void endElement(String uri, String localName, String qName)
            {
                ManifestReader.this.endElement(uri, localName, qName);
            }
        });
    }

    private static String attr(Attributes atts, String name)
    {
        String value = atts.getValue(MANIFEST_NS, name);
        // Falls back to the qualified name with the manifest: prefix, for attributes the parser
        // reports without a namespace; null when both are absent.
        return (value != null) ? value : atts.getValue("manifest:" + name);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
    {
        // Without a local name, the text after the first colon of qName is used, e.g.
        // "manifest:file-entry" gives "file-entry"; with no colon, indexOf is -1 and the whole
        // qName is kept.
        if (localName == null || localName.length() == 0)
            localName = qName.substring(qName.indexOf(':') + 1);
        if ("file-entry".equals(localName))
        {
            String path = attr(atts, "full-path");
            // An entry without full-path is not recorded, and its children see currentFile still
            // null and change nothing.
            if (path == null)
                return;
            currentFile = new OdfManifestFile(path);
            currentFile.setFileSize(attr(atts, "size"));
            // The entry is registered at its start; the setters run for its child elements change
            // this same object afterwards.
            registry.addFile(currentFile);
        }
        else if (currentFile != null)
        {
            if ("encryption-data".equals(localName))
            {
                // Only encryption-data marks the registry encrypted; the other crypto elements
                // just fill fields of the current entry.
                registry.markEncrypted();
                currentFile.setEncryptionChecksumType(attr(atts, "checksum-type"));
                currentFile.setEncryptionChecksum(attr(atts, "checksum"));
            }
            else if ("algorithm".equals(localName))
            {
                currentFile.setAlgorithmName(attr(atts, "algorithm-name"));
                currentFile.setAlgorithmInitialisationVector(attr(atts, "initialisation-vector"));
            }
            else if ("start-key-generation".equals(localName))
            {
                currentFile.setStartKeyGenerationName(attr(atts, "start-key-generation-name"));
                currentFile.setStartKeyGenerationSize(attr(atts, "key-size"));
            }
            else if ("key-derivation".equals(localName))
            {
                currentFile.setKeyDerivationName(attr(atts, "key-derivation-name"));
                // key-size is read here and under start-key-generation; the element decides which
                // field receives it.
                currentFile.setKeyDerivationSize(attr(atts, "key-size"));
                currentFile.setKeyDerivationIterationCount(attr(atts, "iteration-count"));
                currentFile.setKeyDerivationSalt(attr(atts, "salt"));
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        if (localName == null || localName.length() == 0)
            localName = qName.substring(qName.indexOf(':') + 1);
        // Clearing at the close keeps elements after this entry from being applied to it.
        if ("file-entry".equals(localName))
            currentFile = null;
    }
}
