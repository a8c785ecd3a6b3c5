/*
 * Parses a styles part from a docx package into a StylesHandler. The constructor stores the asset
 * opener and part path, installs the namespace table and builds the handler from the given
 * resolver and context. parse then opens the part through the opener and passes the stream to the
 * inherited parser. getRootElement looks up the element registered under the main WordprocessingML
 * namespace id.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.XmlElement;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.StyleResolver;
import com.fenlerel.office.word.convert.docx.styles.StylesHandler;
import com.fenlerel.office.word.documentModel.AssetOpener;

import java.io.InputStream;

public class StylesParser extends BaseOoxmlHandler
{
    /**
     * Maps namespace URIs to the integer ids the base handler works with; getRootElement depends
     * on the main WordprocessingML URI keeping id -1, and the closing entry maps a null URI to 0.
     */
    protected static final Namespace[] namespaces = new Namespace[]
    {      
        new Namespace("http://schemas.openxmlformats.org/wordprocessingml/2006/main", -1),
        new Namespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships", -200),
        new Namespace("http://schemas.openxmlformats.org/package/2006/metadata/core-properties", -300),
        new Namespace("http://purl.org/dc/elements/1.1/", -4),
        new Namespace("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", -1001),
        new Namespace("http://schemas.openxmlformats.org/drawingml/2006/main", -1000),
        new Namespace("http://schemas.openxmlformats.org/drawingml/2006/picture", -1002),
        new Namespace("urn:schemas-microsoft-com:vml", -5),
        new Namespace("urn:schemas-microsoft-com:office:word", -6),
        new Namespace("urn:schemas-microsoft-com:office:office", -7),
        new Namespace("http://schemas.openxmlformats.org/markup-compatibility/2006", -8),
        new Namespace("http://schemas.openxmlformats.org/officeDocument/2006/math", -9),
        new Namespace(null, 0)
    };
    
    protected StylesHandler contentHandler;

    private AssetOpener document;
    /**
     * Read only when the stream is opened, so a path set with setFilePath before parse takes
     * effect.
     */
    protected String filePath;

    public StylesParser(String path, DocxContext parserContext, StyleResolver styleResolver, AssetOpener doc)
    {
        document = doc;
        setFilePath(path);
        setNamespaces(namespaces);
        contentHandler = new StylesHandler(styleResolver, parserContext);
    }

    public InputStream getInputStream()
    {
        return document.openAsset(filePath);
    }

    public ParseState getContentHandler()
    {
        return contentHandler;
    }

    public XmlElement getRootElement()
    {
        return getElementForNamespace(-1); 
    }

    public void parse()
    {
        // Each call opens a fresh stream from the current path through the asset opener.
        super.parse(getInputStream(), null);
    }
    
    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }
}
