package com.fenlerel.office.word.convert.docx.styles;

import com.fenlerel.office.OOXML.DocumentPart;
import com.fenlerel.office.OOXML.ElementEndContext;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.parsers.BasePartParser;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * This class is responsible for parsing the "styles" part.
 * This "styles" part contains the styles and the default
 * properties for the current WordprocessingML document.
 *
 */
public class StylesPart extends BasePartParser {
    protected StylesHandler stylesHandler;

    /**
     * StylesPart constructor.
     */
    public StylesPart(ZipFile docxFile, DocxStreamNames streamNames, DocxContext docxContext) {
        super(docxFile, streamNames);

        // docxContext serves both as the parser context and as the document that receives styles
        // and defaults.
        stylesHandler = new StylesHandler(docxContext, docxContext);
    }

    @Override
    public InputStream openPartStream() {
        String stylesPartName = streamNames.getStylesPath();

        // A missing styles path is reported as an error rather than as an empty stream.
        if (stylesPartName == null) {
            throw new OOXMLException();
        }

        return openStream(stylesPartName);
    }

    /**
     * Return the handler responsible for the styles part.
     */
    public ElementEndContext getStylesHandler() {
        // Returned as ElementEndContext, so callers see only the end-of-element interface.
        return stylesHandler;
    }

    public DocumentPart getStylesPart() {
        return createPart(-1);
    }

}
