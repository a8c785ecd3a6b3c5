/*
 * Base for parsers that read XML parts out of an OOXML zip package. The constructor installs the
 * fixed namespace table. parseEntry and parse open a named zip entry and pass it to parseStream,
 * with or without a progress listener.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.NamespaceMapping;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.ZipReaderBase;

import java.io.IOException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class BaseOoxmlParser extends ZipReaderBase {
    /**
     * Each namespace URI gets an integer id. The one mapped to -1, presentationml main, is what
     * createRootNamespace() returns.
     */
    protected static final NamespaceMapping[] namespaces = { new NamespaceMapping("http://schemas.openxmlformats.org/presentationml/2006/main", -1), new NamespaceMapping("http://schemas.openxmlformats.org/officeDocument/2006/relationships", -200), new NamespaceMapping("http://schemas.openxmlformats.org/drawingml/2006/main", -1000), new NamespaceMapping(null, 0) };

    public BaseOoxmlParser(ZipFile zipFile, Object context) {
        super(zipFile, context);
        // Set in the constructor, so every subclass instance has the namespace table before its
        // first parse.
        setNamespaces(namespaces);
    }

    protected final void parseEntry(String filePath, ProgressListener2 listener) throws IOException, ParserConfigurationException, SAXException
    {
        parseStream(openEntry(filePath), listener);
    }

    protected final void parse(String filePath) throws IOException, ParserConfigurationException, SAXException
    {
        parseStream(openEntry(filePath), null);
    }

    @Override
    public Namespace createRootNamespace()
    {
        // -1 is the id given to the presentationml main URI in the namespaces table.
        return getNamespace(-1);
    }
}
