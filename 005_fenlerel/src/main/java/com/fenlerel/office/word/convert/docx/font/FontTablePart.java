/*
 * Locates the font table stream inside the DOCX zip and parses it with a FontTableHandler that
 * writes fonts into the given document model. The handler is built once in the constructor, and
 * openPartStream supplies the stream that BasePartParser.parse reads when getFontTable runs.
 */
package com.fenlerel.office.word.convert.docx.font;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ParseResult;
import com.fenlerel.office.word.convert.docx.parsers.BasePartParser;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;
import com.fenlerel.office.word.documentModel.DocumentModelHost;

import java.io.InputStream;
import java.util.zip.ZipFile;

public class FontTablePart extends BasePartParser
{
    protected FontTableHandler fontHandler;

    public FontTablePart(ZipFile zipFile, DocxStreamNames names,
        DocumentModelHost documentModel, BaseOoxmlHandler.ParseContextPosition parser)
    {
        super(zipFile, names);

        this.fontHandler = new FontTableHandler(documentModel, parser);
    }

    @Override
    public InputStream openPartStream()
    {
        String fontTablePath = streamNames.getFontTablePath();
        // A package without a font table path fails with OOXMLStreamMissing instead of returning a
        // null stream.
        if (fontTablePath == null)
            throw new OOXMLStreamMissing();
        return openStream(fontTablePath);
    }

    /**
     * Exposes the same handler instance created in the constructor, typed as ParseState.
     */
    public ParseState getFontHandler()
    {
        return fontHandler;
    }

    public ParseResult getFontTable()
    {
        return parse(-1);
    }
}
