/*
 * Builds an alert dialog titled with the entry's file name. Its message lists, one per line, the
 * folder that holds the entry, the size (for files only) and the time of the last change; OK only
 * dismisses it.
 */
package com.fenlerel.office;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Shows an entry's name, location, size and last change.
 */
public class PropertiesDialog {
	public static Dialog create(Context context, FileListEntry entry) {
		StringBuilder text = new StringBuilder();
		// The folder that holds the entry (getParentPath gives the entry's own name)
		String path = entry.getPath();
		// A path with no parent folder, such as a bare name, gives null, so the location line is
		// skipped.
		String location = path != null ? new File(path).getParent() : null;
		if (location != null) {
			text.append(context.getString(R.string.properties_location, location)).append('\n');
		}
		if (!entry.isDirectory()) {
			text.append(context.getString(R.string.properties_size, FileUtils.formatSize(entry.getFileSize()))).append('\n');
		}
		long modified = entry.lastModified();
		// A time of 0 or less adds no line; this last line gets no trailing newline.
		if (modified > 0) {
			text.append(context.getString(R.string.properties_modified,
					DateFormat.getDateTimeInstance().format(new Date(modified))));
		}
		AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(context);
		builder.setTitle(entry.getFileName());
		builder.setMessage(text);
		// With a null listener the button only closes the dialog.
		builder.setPositiveButton(R.string.ok, null);
		return builder.create();
	}
}
