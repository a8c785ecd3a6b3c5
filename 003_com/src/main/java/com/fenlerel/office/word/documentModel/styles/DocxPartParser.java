/*
 * Parses one named part of a document store as styles XML. The constructor records the store and
 * part name, installs the namespace table and builds a StylesHandler from the id resolver and the
 * style sink. parseDocument then opens the part from the store and passes the stream to the
 * inherited parse. There, createRootNamespace supplies the wordprocessingml namespace and
 * createRootState supplies that handler as the starting state.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.NamespaceMapping;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.word.convert.docx.DocxIdResolver;
import com.fenlerel.office.word.convert.docx.StyleSink;
import com.fenlerel.office.word.convert.docx.styles.StylesHandler;
import com.fenlerel.office.word.documentModel.DocumentStore;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DocxPartParser extends BaseOoxmlHandler 
{
	/**
	 * Each namespace URI is paired with a fixed id. createRootNamespace looks up -1, so the
	 * wordprocessingml main entry must keep that id. The last entry maps a null URI to 0.
	 */
	protected static final NamespaceMapping[] namespaces = {
		new NamespaceMapping("http://schemas.openxmlformats.org/wordprocessingml/2006/main", -1),
        new NamespaceMapping("http://schemas.openxmlformats.org/officeDocument/2006/relationships", -200),
        new NamespaceMapping("http://schemas.openxmlformats.org/package/2006/metadata/core-properties", -300),
        new NamespaceMapping("http://purl.org/dc/elements/1.1/", -4),
        new NamespaceMapping("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", -1001),
        new NamespaceMapping("http://schemas.openxmlformats.org/drawingml/2006/main", -1000),
        new NamespaceMapping("http://schemas.openxmlformats.org/drawingml/2006/picture", -1002),
        new NamespaceMapping("urn:schemas-microsoft-com:vml", -5),
        new NamespaceMapping("urn:schemas-microsoft-com:office:word", -6),
        new NamespaceMapping("urn:schemas-microsoft-com:office:office", -7),
        new NamespaceMapping("http://schemas.openxmlformats.org/markup-compatibility/2006", -8),
        new NamespaceMapping("http://schemas.openxmlformats.org/officeDocument/2006/math", -9),
        new NamespaceMapping(null, 0)
	};
    
    protected StylesHandler contentHandler;

    private DocumentStore ds;
	
    protected String partName;

    /**
     * ds is set first so that openInputStream can use it. The handler is created once here, and
     * every createRootState call returns that same instance.
     */
    public DocxPartParser(final String partName, final StyleSink sink, final DocxIdResolver docxContext, DocumentStore ds)
    {
    	this.ds = ds;
        this.setPartName(partName);
        this.setNamespaceMap(namespaces);
        contentHandler = new StylesHandler(docxContext, sink);
    }

    public InputStream openInputStream() throws IOException
	{
        return ds.openPart(partName);
    }

    /**
     * @param partName the partName to set
     */
    public void setPartName(String partName)
    {
        this.partName = partName;
    }

	@Override
	public Namespace createRootNamespace() 
	{
        return findNamespaceById(-1);
	}
    
	@Override
	public ParseState createRootState() 
	{
		return contentHandler;
	}
	
	
    /**
     * The part is opened using the value of partName at call time, so calling setPartName before
     * this selects a different part. Failures while opening or parsing propagate as the declared
     * exceptions.
     */
    public void parseDocument() throws IOException,	ParserConfigurationException, SAXException 
    {
        super.parse(openInputStream(), null);
    }
}
