package com.fenlerel.office.OOXML;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Parses XML entries of a zip package for a consumer, which the handlers reach as the parser's
 * owner. fileSize is the size of the entry last opened, for progress.
 */
public abstract class ZipReaderBase extends BaseOoxmlHandler {
    protected ZipFile zipFile;
    protected long fileSize;

    public ZipReaderBase(ZipFile zipFile, Object consumer) {
        super(consumer);
        this.zipFile = zipFile;
    }

    /**
     * The ids of the namespaces the handlers look up; the last mapping has a null URI.
     */
    public void setNamespaces(NamespaceMapping[] namespaces) {
        setNamespaceMap(namespaces);
    }

    /**
     * A stream over the named entry; OOXMLStreamMissing when the package has no such entry.
     */
    public InputStream openEntry(String entry) throws IOException {
        java.util.zip.ZipEntry zipEntry = zipFile.getEntry(entry);
        if (zipEntry == null) {
            throw new OOXMLStreamMissing();
        }
        fileSize = zipEntry.getSize();
        contentLength = fileSize;
        return zipFile.getInputStream(zipEntry);
    }

    public void parseStream(InputStream stream, ProgressListener2 progress)
            throws IOException, ParserConfigurationException, SAXException {
        try {
            parse(stream, progress);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }
}
