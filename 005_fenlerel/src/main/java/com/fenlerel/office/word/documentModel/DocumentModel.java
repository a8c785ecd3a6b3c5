package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.math.MathBox;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.tempFiles.TempFileManager;

import java.util.ArrayList;

/**
 * Top-level document: its texts (the main text and the sub-document texts), the tables of fonts,
 * lists, styles, images, graphics and equations, and undo.
 */
public interface DocumentModel
{
    // texts
    ElementRangeSink getTextDocument();

    DocumentHost getHeaders();

    DocumentHost getFooters();

    DocumentHost getFootnotes();

    DocumentHost getEndnotes();

    DocumentHost getComments();

    DocumentHost getTextBoxes();

    DocumentHost getHeaderTextBoxes();

    int getDocumentVersion();

    ElementProperties getDocumentProperties();

    /**
     * The index of the main text's bookmark of that name, or -1.
     */
    int findBookmarkId(String name);

    // styles
    Styles getStyles();

    Styles getSynchronizedStyles();

    int addStyleRef(int ref);

    // fonts
    int getFontCount();

    String[] getFontNames();

    String getFontNameAt(int index);

    int indexOfFontName(String name);

    ElementProperties getFontProperties(int index);

    int addFontProperties(ElementProperties properties);

    // lists
    int getElementPropertiesCount();

    ElementProperties getElementProperties(int index);

    int addList(ElementProperties properties);

    // images, graphics and equations
    int addImageSource(IImageSource imageSource);

    IImageSource acquireImageSource(int index);

    void releaseImageSource(int index);

    void setImageSource(int index, IImageSource imageSource);

    int getImageSourceCount();

    ArrayList<DrawingLayout> getGraphics();

    DrawingLayout getGraphic(int index);

    int addGraphicAndLog(DrawingLayout graphic);

    void replaceGraphic(DrawingLayout oldGraphic, DrawingLayout newGraphic);

    int getMaxGraphicsId();

    MathBox getMathObject(int index);

    // state
    TempFileManager getTempFiles();

    DocumentOwner getDocumentOwner();

    /**
     * Opens the bundled parts (default and built-in table styles).
     */
    DocumentStore getAssetSource();

    String getPassword();

    String getSavedPassword();

    boolean isStateNormal();

    boolean isStateLoading();

    boolean isStateRecovering();

    int getRunningTaskFlags();

    void beginTask(int taskKind);

    void endTask(int taskKind);

    // undo
    void beginUndoGroup();

    void endCommand();

    /**
     * True between beginUndoGroup and endCommand: edits made then join that undo step.
     */
    boolean isInUndoGroup();

    boolean canUndo();

    boolean canRedo();

    void undo();

    void redo();

    void setUndoListener(UndoListener undoListener);

    void releaseUndoListener();

    void notifyBeforeChangeListeners();

    void notifyAfterChangeListeners();

    /**
     * Protection bits of the document: 1 blocks editing, 2 blocks selection and navigation. No
     * reader of this build records a document protection, so every document is unprotected.
     */
    default int getProtectionFlags()
    {
        return 0;
    }

    /**
     * An edit in progress that undo must end first (set with setUndoListener; the next undo
     * group or undo releases it).
     */
    interface UndoListener
    {
        void onRelease();
    }
}
