/*
 * Handles the contextual action bar shown while an image or shape is selected in the word editor,
 * for the graphic stored at imagePosition. Creating the mode inflates the image menu; preparing it
 * enables undo and redo only when editing is allowed and removes the items that do not apply to
 * this graphic. Clicks either forward undo, redo and copy to the editor's action handler, or act
 * on the graphic: open text editing for a linked shape, pick a replacement picture, restore the
 * picture's pixel size, or open the file browser to save it. Ending the mode leaves graphic
 * editing and tells the handler the document changed.
 */
package com.fenlerel.office.word;

import android.content.Intent;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.docx.DocxImage;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.implementation.ReplaceableImageSource;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.util.HashMap;

public class ImageActionModeCallback implements ActionMode.Callback {
	private WordEditor editor;
	/**
	 * Document position of the selected graphic; both the document lookups and the word view edits
	 * below use it.
	 */
	private int imagePosition;
	private int imageIndex;

	public ImageActionModeCallback(WordEditor editor, int imagePosition, int imageIndex) {
		this.editor = editor;
		this.imagePosition = imagePosition;
		this.imageIndex = imageIndex;
	}
	/**
	 * Maps the image's MIME type to a file extension for saving; any type not listed gives null,
	 * which keeps the save dialog from opening.
	 */
	private String mimeToExtension(String mimeType) {
		return mimeType.equals("image/x-emf") ? "emf" :
			mimeType.equals("image/x-wmf") ? "wmf" :
			mimeType.equals("image/pict") ? "pict" :
			mimeType.equals("image/jpeg") ? "jpg" :
			mimeType.equals("image/png") ? "png" :
			mimeType.equals("image/dib") ? "dib" :
			mimeType.equals("image/gif") ? "gif" : null;
	}
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == AppResources.AppViewIds.image_undo) {
            editor.getEditorView().getCallback().undo();
        } else if (item.getItemId() == AppResources.AppViewIds.image_redo) {
            editor.getEditorView().getCallback().redo();
        } else if (item.getItemId() == AppResources.AppViewIds.image_copy) {
            editor.getEditorView().getCallback().copy();
        } else {
			// Every action reached in this branch makes the method return false, while undo, redo
			// and copy return true.
			if (item.getItemId() == AppResources.AppViewIds.image_edit_text) {			
				DrawingLayout d = editor.document.getGraphic(imagePosition);
				if (d instanceof VectorGraphic){				
					// Only a vector shape whose shapeId property is set and not -1 opens the
					// element dialog for its linked text.
					IntProperty iProp = (IntProperty)((VectorGraphic)d).getShape().getProperty(GraphicsProperties.shapeId);
					if (iProp != null && iProp.getValue() != -1)
						editor.getEditorView().getCallback().showDialogForElement( editor.getEditorView().wordView.findElementByShapeId(iProp.getValue()) );
				}
			}
			else if (item.getItemId() == AppResources.AppViewIds.image_replace) {			
				final WordEditor pickingEditor = editor;
				// The replacement runs later in the picker callback; imagePosition and imageIndex
				// are read at that time from this callback's fields.
				pickingEditor.pickImage(new WordEditor.PictureCallback() {
					@Override
					public void onPictureSelected(final File path, final String name) {
						pickingEditor.getEditorView().wordView.
							replaceImage(imagePosition, imageIndex, path, name);
					}
				});
			}
			else if (item.getItemId() == AppResources.AppViewIds.image_reset_size) {
				DrawingLayout d = editor.document.getGraphic(imagePosition);
				// Each successful acquireImageSource is balanced by releaseImageSource below,
				// which is reached even when reading the info throws, since the catch swallows it.
				int IS = d.getShapeId();
				IImageSource imageSource = editor.document.acquireImageSource(IS);
				try {
					if (imageSource != null) {
						ImageInfo ii = WordEditor.imageCache.readInfo(imageSource);
						// A zero or negative width or height in the image info leaves the size
						// untouched.
						if (ii != null && ii.w > 0 && ii.height > 0) {
							// The pixel size is converted to EMU, and properties change only when
							// it differs from the current size, e.g. an image already at its
							// native size records no edit.
							int width  = editor.getEditorView().wordView.getUnitConverter().pixelsToEmu(ii.w);
							int height = editor.getEditorView().wordView.getUnitConverter().pixelsToEmu(ii.height);
							if (width != d.getWidth() || height != d.getHeight()) {
								HashMap<Integer, Property> gp = new HashMap<Integer, Property>();
								d.setSize(width, height, gp);
								// setSize fills gp with the changed size properties, which are
								// then applied to this graphic through the word view.
								editor.getEditorView().wordView.changeGraphicProperties(d, imagePosition, imageIndex, imageIndex, gp, false);
							}
						}
					} else {
						assert(false);
					}
				} catch (Exception e) {
					if (DebugFlags.DEBUG) {
						e.printStackTrace();
					}
				}
				editor.document.releaseImageSource(IS);
			}
			// Tested after the else-if chain, so it is only true when none of the actions above
			// matched.
			if (item.getItemId() == AppResources.AppViewIds.image_save) {
				DrawingLayout d = editor.document.getGraphic(imagePosition);
				int IS = d.getShapeId();
				try {
					Intent i = new Intent(editor, FileBrowser.class);
					String defaultName = editor.getString(AppResources.AppStrings.default_image_name);
					IImageSource is = editor.document.acquireImageSource(IS);
					String fileName = defaultName;
					if (is instanceof ReplaceableImageSource ) {
						if (((ReplaceableImageSource) is).getSource() instanceof DocxImage) {
							// An image loaded from a DOCX package is offered under its own file
							// name; any other source uses the default image name.
							fileName = FileUtils.getFileName(((DocxImage) ((ReplaceableImageSource) is).getSource()).getPath());
						}
					}
					String extension = mimeToExtension(is.getMimeType());
					if (extension != null) {
						i.putExtra("name", fileName);
						i.putExtra("extension", extension);
						i.putExtra("com.fenlerel.office.fb.controler_type", 1);
						editor.startActivityForResult(i, 1);
					}
				} catch (Exception e) {
					if (DebugFlags.DEBUG) {
						e.printStackTrace();
					}
				} finally {
					// The finally block releases the image source whether or not the file browser
					// was started.
					editor.document.releaseImageSource(IS);
				}
			}
			handled = false;
		}

		return handled;
	}
	

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		editor.getSupportMenuInflater().inflate(AppResources.AppMenus.image_actions, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		editor.getEditorView().exitGraphicEdit();
		EditorActionHandler callback = editor.getEditorView().getCallback();
		if (callback != null) {
			callback.onDocumentChanged();
		}
		// Dropping the editor reference means this callback cannot be reused after the mode ends.
		editor = null;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Bit 1 of the protection flags set disables undo and redo for this graphic.
		boolean canEdit = (editor.document.getProtectionFlags() & 1) == 0;

		boolean canUndo = canEdit && editor.document.canUndo();
		menu.findItem(AppResources.AppViewIds.image_undo).setEnabled(canUndo);

		boolean canRedo = canEdit && editor.document.canRedo();
		menu.findItem(AppResources.AppViewIds.image_redo).setEnabled(canRedo);
		
		DrawingLayout d = editor.document.getGraphic(imagePosition);
		// A graphic with shape id -1 has no image source, so replace, reset size and save are
		// removed.
		if (d.getShapeId() == -1) {
			menu.removeItem(AppResources.AppViewIds.image_replace);
			menu.removeItem(AppResources.AppViewIds.image_reset_size);
			menu.removeItem(AppResources.AppViewIds.image_save);
		}
		// Text editing stays only for a vector graphic with a text link; the cast is reached only
		// when d is not a Drawing.
		if (d instanceof Drawing || !((VectorGraphic)d).hasTextLink())
			menu.removeItem(AppResources.AppViewIds.image_edit_text);

		return false;
	}

}
