package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;
import com.fenlerel.office.word.documentModel.math.MathBox;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;

/**
 * What an importer fills: the writers of the main text and of the sub-document texts, and the
 * tables of lists, styles, images, graphics and equations.
 */
public interface DocumentElements
{
    DocumentModelImpl getDocument();

    Styles getStyles();

    /**
     * Sets up the document's own texts, fonts and default styles before the import writes into it.
     */
    void beginImport();

    void initDefaultStyles();

    DocumentWriter getMainSink();

    TextInfoSink getHeaderSink();

    TextInfoSink getFooterSink();

    TextInfoSink getFootnoteSink();

    TextInfoSink getEndnoteSink();

    TextInfoSink getCommentSink();

    TextInfoSink getTextboxSink();

    TextInfoSink getTextboxAltSink();

    int addList(ElementProperties listProperties);

    int addStyle(Style style);

    int findStyleId(String name);

    void setDefaultParagraphStyle(int styleId);

    void setDefaultParagraphProperties(ElementProperties properties);

    void setDefaultSpanProperties(ElementProperties properties);

    void setDocumentProperties(ElementProperties properties);

    int addImage(IImageSource imageSource);

    int addGraphic(DrawingLayout graphic);

    int addMath(MathBox box);

    void setPassword(String password);

    /**
     * Ends the import: with modified false the document counts as saved in its file.
     */
    void setModified(boolean modified);
}
