/*
 * Collects a document's parts: properties sources for headers, footers, footnotes, endnotes,
 * comments, text boxes and notes; the main DocumentEditor; and tables of properties, images,
 * equations, graphics, styles and lists, each add returning an int index. getListIndex,
 * getStyleIndex and getFontIndex map a string key to such an index. startDocument and endDocument
 * bracket the work, with reportProgress taking an int in between.
 */
package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.implementation.WordDocument;
import com.fenlerel.office.word.documentModel.math.MathElement;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.styles.Style;

public interface DocumentModelHost
{
    ElementPropertiesSource getHeadersSource();

    ElementPropertiesSource getFootersSource();

    ElementPropertiesSource getFootnotesSource();

    ElementPropertiesSource getEndnotesSource();

    ElementPropertiesSource getCommentsSource();

    ElementPropertiesSource getTextBoxesSource();

    ElementPropertiesSource getNotesSource();

    DocumentEditor getMainEditor();

    void setSectionProperties(ElementProperties props);

    int addProperties(ElementProperties props);

    void setDocumentProperties(ElementProperties props);

    int addImage(IImageSource imageSource);

    int addLayoutElement(MathElement layoutElem);

    int addGraphic(GraphicElement graphic);

    int addStyle(Style style);

    int addList(ListProperties listProps);

    int getListIndex(String listId);

    int getStyleIndex(String string);

    int getFontIndex(String string);

    void addName(String string);

    void startDocument();

    void reportProgress(int i);

    void setReadOnly(boolean readOnly);

    void setDefaultProperties(ElementProperties props);

    /**
     * Returns the AssetOpener, which reads files from the app's bundled Android assets.
     */
    AssetOpener getAssetOpener();

    void endDocument();

    WordDocument getWordDocument();
}
