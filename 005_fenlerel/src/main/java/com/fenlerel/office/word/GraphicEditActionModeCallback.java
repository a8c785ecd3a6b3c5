/*
 * Drives the contextual action bar for one selected graphic in a Word document, identified by
 * graphicId and anchored at textPosition. onCreateActionMode inflates the menu, and
 * onPrepareActionMode removes the items this graphic cannot support. onActionItemClicked routes
 * each choice to the editor's controller, to the document's image sources or to an external
 * activity. Each image it acquires from the document is paired with a releaseImage call on the
 * same index. Replacement images from the file chooser or from the external editor come back
 * through createImageSaveCallback, and onDestroyActionMode tears down the graphic editor and
 * clears the editor field.
 */
package com.fenlerel.office.word;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.ImageEditorInfo;
import com.fenlerel.ImageEditorLocator;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;
import com.fenlerel.office.ui.InstallEditorDialog;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.PackageUtils;
import com.fenlerel.office.word.convert.docx.DocxImage;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.view.BaseLayoutView;

import java.io.File;
import java.util.HashMap;

public class GraphicEditActionModeCallback implements ActionMode.Callback
{
    private WordEditor editor;
    /**
     * Index passed to document.getGraphic; the same id and textPosition go to every updateGraphic
     * and replaceGraphicImage call made from this menu.
     */
    private int graphicId;
    private int textPosition;

    public GraphicEditActionModeCallback(WordEditor wordEditor, int graphicId, int textPosition)
    {
        this.editor = wordEditor;
        this.graphicId = graphicId;
        this.textPosition = textPosition;
    }

    //Called when the action mode is created; startActionMode() was called
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        editor.getHostActivity().getSupportMenuInflater().inflate(AppResources.LayoutRes.graphic_edit_action_mode_menu, menu);
        return true;
    }

    //Called each time the action mode is shown.
    // Always called after onCreateActionMode, but
    // may be called multiple times if the mode is invalidated.
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // Bit 0 of the document flags marks the document as not editable; undo and redo stay in
        // the menu but are disabled when it is set or when there is nothing to undo or redo.
        boolean isEditable = ((editor.document.getDocumentFlags() & 1) == 0);

        menu.findItem(AppResources.IdRes.graphic_edit_action_mode_undo).setEnabled(isEditable && editor.document.canUndo());
        menu.findItem(AppResources.IdRes.graphic_edit_action_mode_redo).setEnabled(isEditable && editor.document.canRedo());

        GraphicElement graphic = editor.document.getGraphic(graphicId);

        // A Drawing never gets Delete; any other graphic is cast to VectorGraphic and asked
        // whether it may be deleted.
        if (graphic instanceof Drawing || !((VectorGraphic)graphic).isDeletable()){
            menu.removeItem(AppResources.IdRes.graphic_edit_action_mode_delete);
        }

        //disable edit tools
        if (graphic.getImageIndex() == -1){
            // An image index of -1 means no image backs the graphic, so change, edit, reset and
            // export are removed, since each of them works on that image.
            menu.removeItem(AppResources.IdRes.graphic_edit_action_mode_change);
            menu.removeItem(AppResources.IdRes.graphic_edit_action_mode_edit);
            menu.removeItem(AppResources.IdRes.graphic_edit_action_mode_reset);
            menu.removeItem(AppResources.IdRes.graphic_edit_action_mode_export);
        }

        //if no editor is found, disable edit action
        if (ImageEditorLocator.findEditor() == null &&
                PackageUtils.findInstalledPackage(editor.getHostActivity(), ImageEditorInfo.EDITOR_PACKAGE) == null){
            // Edit is kept when either the locator or the installed-package lookup finds an
            // editor; the click handler itself checks only the installed package.
            menu.removeItem(AppResources.IdRes.graphic_edit_action_mode_edit);
        }

        if (graphic instanceof Drawing || !((VectorGraphic)graphic).hasTextBox() ){
            menu.removeItem(AppResources.IdRes.graphic_edit_action_mode_edit_text);
        }

        if (graphic instanceof Drawing && ((Drawing)graphic).findElement(null) != null)
            menu.removeItem(AppResources.IdRes.graphic_edit_action_mode_copy);

        // Returning false reports that the menu was not updated, even though items may have been
        // disabled or removed above.
        return false;
    }

    //Called when the user selects a contextual menu item
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        // Only undo, redo, copy and delete report the click as handled; the other branches leave
        // result false.
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == AppResources.IdRes.graphic_edit_action_mode_undo) {
            editor.getEditorView().getControler().undo();
            result = true;
        } else if (itemId == AppResources.IdRes.graphic_edit_action_mode_redo) {
            editor.getEditorView().getControler().redo();
            result = true;
        } else if (itemId == AppResources.IdRes.graphic_edit_action_mode_copy) {
            editor.getEditorView().getControler().copy();
            result = true;
        } else if (itemId == AppResources.IdRes.graphic_edit_action_mode_delete) {
            // Deletion makes the same call as GraphicSelectionView.onDeleteRequested:
            // updateGraphic with a null target position and null markup.
            BaseLayoutView layout = editor.getEditorView().controller;
            GraphicElement graphic = layout.getDocument().getGraphic(graphicId);
            layout.updateGraphic(graphic, graphicId, textPosition, null, null, false);
            result = true;
        } else if (itemId == AppResources.IdRes.graphic_edit_action_mode_edit_text) {
            GraphicElement graphic = editor.document.getGraphic(graphicId);

            if (graphic instanceof VectorGraphic){
                // relativeHeight holds the index that getGraphicElement uses to find the text-box
                // element; a missing property or -1 means nothing is started.
                IntProperty zIndexProp = (IntProperty) ((VectorGraphic)graphic).
                        getProperties().getProperty(GraphicsProperties.relativeHeight);
                if (zIndexProp != null && zIndexProp.getValue() != -1)
                {
                    editor.getEditorView().getControler().startTextEditing(
                            editor.getEditorView().controller.getGraphicElement(zIndexProp.getValue()));
                }
            }
        } else if (itemId == AppResources.IdRes.graphic_edit_action_mode_change) {
            // The chosen file replaces this graphic's image through the callback built by
            // createImageSaveCallback.
            editor.chooseFile(createImageSaveCallback());
        } else if (itemId == AppResources.IdRes.graphic_edit_action_mode_reset) {
            // Reset gives the graphic the pixel size of its own image, converted to document
            // units.
            GraphicElement graphic = editor.document.getGraphic(graphicId);
            int oldImageindex = graphic.getImageIndex();
            IImageSource oldImageSource = editor.document.acquireImageSource(oldImageindex);

            ImageInfo imageInfo;

            try
            {
                if (oldImageSource != null){
                    imageInfo = WordEditor.bitmapProvider.getImageInfo(oldImageSource);

                    if (imageInfo != null && imageInfo.w > 0 && imageInfo.h > 0){
                        // A 640 by 480 image whose converted size already equals the graphic's
                        // size leaves the graphic unchanged; a difference in either dimension
                        // writes both through setSize.
                        int newWidth = editor.getEditorView().controller.getUnitConverter().densityToUnits(imageInfo.w);
                        int newHeight = editor.getEditorView().controller.getUnitConverter().densityToUnits(imageInfo.h);

                        // only reset when the size differs from the original image size
                        if (newWidth != graphic.getSizeWidth() || newHeight != graphic.getSizeHeight())
                        {
                            HashMap<Integer, Property> markUpHash = new HashMap<Integer, Property>();
                            // setSize records the changed properties in markUpHash, and
                            // updateGraphic receives textPosition as both the old and the new
                            // position.
                            graphic.setSize(newWidth, newHeight, markUpHash);
                            editor.getEditorView().controller.updateGraphic(graphic, graphicId, textPosition, textPosition, markUpHash, false);
                        }
                    }
                }
                else assert false;

            }
            catch (Exception e)
            {
                if (DebugFlags.DEBUG)
                    e.printStackTrace();
            }

            // Released outside the try, so the index acquired above is freed even when
            // getImageInfo or the update throws, and also when no source was returned.
            editor.document.releaseImage(oldImageindex);
        } else if (itemId == AppResources.IdRes.graphic_edit_action_mode_edit) {
            // Without the installed editor package, the user is offered an install dialog instead
            // of an edit.
            String packName = PackageUtils.findInstalledPackage(editor.getHostActivity(), ImageEditorInfo.EDITOR_PACKAGE);
            if (packName == null)
            {
                new InstallEditorDialog(editor.getHostActivity(), "Word").show();
            }
            else
            {
                GraphicElement pictureWrapper = editor.document.getGraphic(graphicId);
                int assetID = pictureWrapper.getImageIndex();
                IImageSource source = editor.document.acquireImageSource(assetID);

                String extension = mimeTypeToExtension(source.getMimeType());

                // The extension has no leading dot, so a dot is put between "temp" and it;
                // image/jpeg gives <storage>/temp.jpg, and an unknown type gives <storage>/temp.
                Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/temp" + (extension != null ? "." + extension : ""));
                // exportToUri is called with the temp URI before the ACTION_EDIT intent that names
                // the same URI is started, and the edited result comes back through the save
                // callback.
                editor.exportToUri(uri);
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setDataAndType(uri, "image/*");
                // The activity class comes from ImageEditorInfo for the found package, so the
                // intent targets that activity explicitly.
                intent.setClassName(packName, ImageEditorInfo.getEditActivityName(packName));
                editor.startEditActivity(createImageSaveCallback(), intent);
                // The source is acquired and released only inside this else branch, with the
                // release made after the edit activity is started.
                editor.document.releaseImage(assetID);
            }

        } else if (itemId == AppResources.IdRes.graphic_edit_action_mode_export) {
            GraphicElement pictureWrapper = editor.document.getGraphic(graphicId);
            int assetId = pictureWrapper.getImageIndex();
            try
            {
                final Intent intent = new Intent(editor.getHostActivity(), FileBrowser.class);

                // The suggested name defaults to the untitled string and becomes the DocxImage's
                // original name when the source is a ReplaceableImageSource wrapping a DocxImage.
                String srcPath = editor.getString(AppResources.StringIds.untitled_file_name);
                IImageSource source = editor.document.acquireImageSource(assetId);
                if (source instanceof com.fenlerel.office.word.documentModel.implementation.ReplaceableImageSource){
                    if (((com.fenlerel.office.word.documentModel.implementation.ReplaceableImageSource)source).getSource() instanceof DocxImage)
                    {
                        DocxImage dxImage = (DocxImage)((com.fenlerel.office.word.documentModel.implementation.ReplaceableImageSource)source).getSource();
                        srcPath =  dxImage.getOriginalName();
                    }
                }

                String extension = mimeTypeToExtension(source.getMimeType());

                // A mime type with no known extension means the file browser is not opened.
                if (extension != null){
                    intent.putExtra("name", srcPath);
                    intent.putExtra("extension", extension);
                    if (editor.hasFilePath()){
                        intent.putExtra("path", editor.getFilePath());
                    }
                    // The browser gets the suggested name, the extension and the document's path
                    // when it has one, and its result returns under request code 1.
                    intent.putExtra("com.fenlerel.office.fb.controler_type", 1);
                    editor.startActivityForResult(intent, 1);
                }

            }
            catch (Exception e)
            {

                if (DebugFlags.DEBUG)
                    e.printStackTrace();
            }
            finally
            {
                // The finally block releases the image even when no extension was found or an
                // exception was thrown.
                editor.document.releaseImage(assetId);
            }
        }
        return result;
    }

    /**
     * Maps seven image mime types to extensions without a leading dot by exact, case-sensitive
     * comparison; any other type gives null.
     */
    private String mimeTypeToExtension(String mimeType)
    {
        String extension = null;

        if (mimeType.equals("image/x-emf")){
            extension = "emf";
        }else if(mimeType.equals("image/x-wmf")){
            extension = "wmf";
        }else if(mimeType.equals("image/pict")){
            extension = "pict";
        }else if(mimeType.equals("image/jpeg")){
            extension = "jpg";
        }else if(mimeType.equals("image/png")){
            extension = "png";
        }else if(mimeType.equals("image/dib")){
            extension = "dib";
        }else if(mimeType.equals("image/gif")){
            extension = "gif";
        }

        return extension;
    }

    //Called when the user exits the action mode
    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // The graphic editor view is cleaned up before the controller is told the selection is
        // done, and the controller is checked for null first.
        editor.getEditorView().cleanupGraphicEditor();
        WordEditorActions controler = editor.getEditorView().getControler();
        if (controler != null)
            controler.onSelectionDone();
        // Clearing the field drops this callback's hold on the editor once the mode ends.
        editor = null;
    }

    /**
     * The callback keeps the editor held when it is created, so it still works after the mode
     * ends, and replaces the image of this graphic at textPosition.
     */
    private WordEditor.FileSaveCallback createImageSaveCallback()
    {
        final WordEditor wordEditor = editor;
        return new WordEditor.FileSaveCallback()
        {
            @Override
            public void onFileSelected(File file, String uri)
            {
                // file and uri are passed unchanged to replaceGraphicImage, together with the
                // graphic id and text position fixed when the callback was built.
                wordEditor.getEditorView().controller.replaceGraphicImage(graphicId, textPosition, file, uri);
            }
        };
    }
}
