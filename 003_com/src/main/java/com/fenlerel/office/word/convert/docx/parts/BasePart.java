package com.fenlerel.office.word.convert.docx.parts;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ZipReaderBase;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.NamespaceMapping;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Subclasses only supply the entry stream, root namespace and root state. parse hands openStream's
 * result to the zip reader's parser unchanged, so a null stream from a subclass goes straight through.
 * Namespace ids in the table are what findNamespaceById looks up, for example -1 for
 * wordprocessingml main.
 */
public abstract class BasePart extends ZipReaderBase
{
    /**
     * The namespaces the parser should be aware of
     */
    protected static final NamespaceMapping [] namespaces =
        {
            new NamespaceMapping ("http://schemas.openxmlformats.org/wordprocessingml/2006/main"               , -1),
            new NamespaceMapping ("http://schemas.openxmlformats.org/officeDocument/2006/relationships"        , -200),
            new NamespaceMapping ("http://schemas.openxmlformats.org/package/2006/metadata/core-properties"    , -300),
            new NamespaceMapping ("http://purl.org/dc/elements/1.1/"                                           , -4),
            new NamespaceMapping ("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing"     , -1001), // draw
            new NamespaceMapping ("http://schemas.openxmlformats.org/drawingml/2006/main"                      , -1000), // a
            new NamespaceMapping ("http://schemas.openxmlformats.org/drawingml/2006/picture"                   , -1002), // pic
            new NamespaceMapping ("urn:schemas-microsoft-com:vml"                                              , -5),
            new NamespaceMapping ("urn:schemas-microsoft-com:office:word"                                      , -6),
            new NamespaceMapping ("urn:schemas-microsoft-com:office:office"                                    , -7),
            new NamespaceMapping ("http://schemas.openxmlformats.org/markup-compatibility/2006"                , -8),
            new NamespaceMapping ("http://schemas.openxmlformats.org/officeDocument/2006/math"                 , -9),
            new NamespaceMapping (null                                                                         ,  0)
        };

    /**
     * Helper object which knows where the different parts are held in the zip file
     */
    protected DocxStreamNames streamNames;

    /**
     * Constructor without a text context.
     * @param zipFile The zip file object
     * @param streamnames Helper object for getting the stream names
     */
	public BasePart (ZipFile zipFile, DocxStreamNames streamnames)
	{
        // Parts built this way have a null text context in the reader, so their handlers must carry the
        // context themselves.
        this (zipFile, streamnames, null);
	}

    /**
     * Constructor.
     * @param zipFile The zip file object
     * @param streamnames Helper object for getting the stream names
     * @param ctx The given text context
     */
	public BasePart (ZipFile zipFile, DocxStreamNames streamnames, DocxWriterContext ctx)
	{
		super (zipFile, ctx);
		streamNames = streamnames;
        // Every instance registers the same static array. Changing an entry changes namespace
        // resolution for all parts.
        setNamespaceMap(namespaces);
	}

    ///////////////// implementation starts here /////////////////////////

    /**
     * Get the stream for this document part
     * @return The opened stream
     */
    public abstract InputStream openStream() throws OOXMLException, IOException;

    /**
     * Parse this part
     * @param pl The given progress listener
     */
    public void parse (ProgressListener2 pl) throws IOException, ParserConfigurationException, SAXException
    {
        // descendants, essentially, only need provide a valid input stream
        super.parseStream (openStream(), pl);
    }
}
