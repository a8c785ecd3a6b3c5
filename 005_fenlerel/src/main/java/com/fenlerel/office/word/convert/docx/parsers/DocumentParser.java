/*
 * Parses one XML entry of the archive with a chart document handler built from a ChartLoader
 * context. Unlike the part parsers, it extends OOXMLPackageParser directly and registers a smaller
 * namespace table. It also takes the entry path as an argument to parse instead of resolving it
 * from stream names.
 */
package com.fenlerel.office.word.convert.docx.parsers;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.NamespaceDefinition;
import com.fenlerel.office.OOXML.NamespaceHandler;
import com.fenlerel.office.OOXML.OOXMLPackageParser;
import com.fenlerel.office.OOXML.drawing.charts.ChartLoader;

import java.util.zip.ZipFile;

public class DocumentParser extends OOXMLPackageParser
{
    /**
     * Only four namespaces get ids here; getRootHandler uses -1, the id paired with the
     * WordprocessingML main namespace.
     */
    protected static final NamespaceDefinition[] namespaces = {
            new NamespaceDefinition("http://schemas.openxmlformats.org/wordprocessingml/2006/main", -1),
            new NamespaceDefinition("http://schemas.openxmlformats.org/officeDocument/2006/relationships", -200),
            new NamespaceDefinition("http://schemas.openxmlformats.org/drawingml/2006/main", -1000),
            new NamespaceDefinition("http://schemas.openxmlformats.org/drawingml/2006/chart", -1003),
            new NamespaceDefinition(null, 0)
    };

    private com.fenlerel.office.OOXML.drawing.charts.ChartDocumentHandler documentHandler;

    public DocumentParser(ZipFile zipFile, ChartLoader.Context context)
    {
        super(zipFile);

        // The handler is created once per parser, so every parse call and getDocumentHandler share
        // the same instance.
        this.documentHandler = new com.fenlerel.office.OOXML.drawing.charts.ChartDocumentHandler(context);

        setNamespaces(namespaces);
    }

    public NamespaceHandler getRootHandler()
    {
        return getNamespaceHandler(-1);
    }

    public ParseState getDocumentHandler()
    {
        return this.documentHandler;
    }
    
    public void parse(String documentPath)
    {
        super.parse(openEntryStream(documentPath), null);
    }
}
