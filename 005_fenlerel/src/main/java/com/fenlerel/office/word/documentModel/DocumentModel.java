package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.math.MathElement;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.tempFiles.TempFileManager;

import java.util.ArrayList;

/**
 * Top-level document: styles, resources, story navigators and undo.
 */
public interface DocumentModel
{
    Styles getListStyles();

    // editor
    DocumentRangeEditor getEditor();

    Styles getStyles();

    void setListener(DocumentModelListenerAdapter listenerAdapter);

    // range navigation
    DocumentRangeNavigator getMainTextNavigator();

    DocumentRangeNavigator getHeadersNavigator();

    DocumentRangeNavigator getFootersNavigator();

    DocumentRangeNavigator getFootnotesNavigator();

    /**
     * beginUpdate and endUpdate bracket a group of changes.
     */
    void beginUpdate();

    void endUpdate();

    void dispose();

    boolean canUndo();

    boolean canRedo();

    void undo();

    void redo();

    /**
     * Properties, images, graphics and lists are stored in tables and addressed by an int
     * position.
     */
    int addProperties(ElementProperties paraProps);

    DocumentRangeNavigator getEndnotesNavigator();
    
    DocumentRangeNavigator getCommentsNavigator();
    
    DocumentRangeNavigator getTextBoxesNavigator();
    
    ElementProperties getDocumentProperties();
    ElementProperties getProperties(int pos);

    String getName(int pos);

    int getPropertiesIndex(ElementProperties paraProps);

    int getPropertiesCount();

    String[] getNames();

    int getListCount();

    AssetOpener getAssetOpener();
    
    void notifyDocumentChanged();

    /**
     * Graphics can be read by position or as a whole list, and getNextGraphicId supplies the next
     * graphic id.
     */
    int getGraphicIndex(int pos);

    int addGraphic(GraphicElement gIn);
    
    MathElement getLayoutElement(int pos);
    
    GraphicElement getGraphic(int pos);
    
    IImageSource getImage(int pos);

    void removeGraphic(int pos);

    void removeImage(int pos);

    void removeList(int pos);

    int getListIndex(String listId);

    int getImagesCount();

    boolean hasImages();

    ElementProperties getStyleProperties(int pos);

    int getGraphicsCount();
    
    String getDocumentName();

    String getFileName();
    
    int addImage(IImageSource x);

    void setImage(int pos, IImageSource image);
    
    TempFileManager getTempFiles();

    String getPassword();
    
    /**
     * Swaps gCurrent for gNew.
     */
    void replaceGraphic(GraphicElement gNew, GraphicElement gCurrent);

    int getNextGraphicId();

    ArrayList<GraphicElement> getGraphics();

	int getListsCount();

	boolean isLoaded();

    /**
     * Single callback fired when the document changes, set through setListener.
     */
    interface DocumentModelListenerAdapter
    {
        void onDocumentChanged();
    }
}
