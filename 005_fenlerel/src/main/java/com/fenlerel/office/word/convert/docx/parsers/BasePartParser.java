/*
 * Base for parsers that each read one XML part of a DOCX zip archive. It registers a fixed
 * namespace table when built and keeps the stream names used to find parts. Each subclass names
 * the entry to read through openPartStream. parseDocument opens that stream and passes it, with
 * the progress listener, to the inherited parse.
 */
package com.fenlerel.office.word.convert.docx.parsers;

import com.fenlerel.office.OOXML.NamespaceDefinition;
import com.fenlerel.office.OOXML.OOXMLPackageParser;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

import java.io.InputStream;
import java.util.zip.ZipFile;

public abstract class BasePartParser extends OOXMLPackageParser
{
    /**
     * Maps each namespace URI a part may use to an integer id, and subclasses look handlers up by
     * these ids; for example, getRootHandler passes -1, the id given here to the WordprocessingML
     * main namespace.
     */
    protected static final NamespaceDefinition[] namespaces = {
    new NamespaceDefinition("http://schemas.openxmlformats.org/wordprocessingml/2006/main", -1),
    new NamespaceDefinition("http://schemas.openxmlformats.org/officeDocument/2006/relationships", -200),
    new NamespaceDefinition("http://schemas.openxmlformats.org/package/2006/metadata/core-properties", -300),
    new NamespaceDefinition("http://purl.org/dc/elements/1.1/", -4),
    new NamespaceDefinition("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", -1001),
    new NamespaceDefinition("http://schemas.openxmlformats.org/drawingml/2006/main", -1000),
    new NamespaceDefinition("http://schemas.openxmlformats.org/drawingml/2006/picture", -1002),
    new NamespaceDefinition("http://schemas.openxmlformats.org/drawingml/2006/chart", -1003),
    new NamespaceDefinition("urn:schemas-microsoft-com:vml", -5),
    new NamespaceDefinition("urn:schemas-microsoft-com:office:word", -6),
    new NamespaceDefinition("urn:schemas-microsoft-com:office:office", -7),
    new NamespaceDefinition("http://schemas.openxmlformats.org/markup-compatibility/2006", -8),
    new NamespaceDefinition("http://schemas.openxmlformats.org/officeDocument/2006/math", -9),
    new NamespaceDefinition(null, 0)
    };

    protected DocxStreamNames streamNames;
    
    /**
     * Returns the stream for the part this parser reads; each parseDocument call opens it once,
     * before parsing starts.
     */
    public abstract InputStream openPartStream(); 

    public BasePartParser(ZipFile zipFile, DocxStreamNames streamNames, DocxContext context)
    {
        super(zipFile, context);
        this.streamNames = streamNames;
        setNamespaces(namespaces);
    }

    public BasePartParser(ZipFile zipFile, DocxStreamNames streamNames)
    {
        // Delegates with a null context, so callers without a DocxContext still get the namespace
        // table and stream names set up.
        this(zipFile, streamNames, null);
    }

    public void parseDocument(ProgressListener2 progressListener)
    {
        super.parse(openPartStream(), progressListener);
    }
}
