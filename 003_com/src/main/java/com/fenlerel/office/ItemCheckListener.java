package com.fenlerel.office;

/**
 * Told when a row of the file list is checked or unchecked.
 */
public interface ItemCheckListener {
	void onItemChecked(boolean checked, FileBrowser.FileItem item);
}
