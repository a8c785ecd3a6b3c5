/*
 * Connects the styles stream of a DOCX zip container to the styles parser. openStream locates and
 * opens the styles entry, and createRootState returns the handler that receives the parsed
 * elements. The same writer context serves as both id resolver and style sink, so parsed defaults
 * and styles go straight into it.
 */
package com.fenlerel.office.word.convert.docx.styles;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.parts.BasePart;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class StylesPart extends BasePart
{
    protected StylesHandler stylesHandler;

    public StylesPart(ZipFile container, DocxStreamNames streamNames, DocxWriterContext docCtx)
    {
        super(container, streamNames);
        // The context is passed twice: once as the DocxIdResolver and once as the StyleSink.
        this.stylesHandler = new StylesHandler(docCtx, docCtx);
    }

    @Override
    public InputStream openStream() throws OOXMLException, IOException
    {
        String stylesPath = streamNames.getExistingStyles();
        // A package may have no styles part; the importer then keeps the default styles alone.
        if(stylesPath == null)
            throw new OOXMLStreamMissing();
        return openEntry(stylesPath);
    }

    @Override
    public Namespace createRootNamespace()
    {
        return findNamespaceById(-1);
    }

    @Override
    public ParseState createRootState()
    {
        // The handler is built once in the constructor and the same instance is returned on each
        // call.
        return stylesHandler;
    }
}
