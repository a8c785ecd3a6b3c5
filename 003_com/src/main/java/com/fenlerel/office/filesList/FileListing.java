package com.fenlerel.office.filesList;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists local folders as entries that the paste can copy, move and delete.
 */
public class FileListing
{
	/**
	 * The readable children of the folder at path. filter, when set, keeps the names it accepts;
	 * exclude, when set, is left out. An unreadable folder gives an empty listing.
	 */
	public static FileCallbacks[] listPath(Context context, String path, java.io.FilenameFilter filter, File exclude, boolean showHidden)
	{
		File dir = new File(path);
		File[] files = dir.listFiles();
		ArrayList<FileCallbacks> entries = new ArrayList<FileCallbacks>();
		if (files != null)
		{
			for (File f : files)
			{
				if (!f.canRead() || f.equals(exclude) || (filter != null && !filter.accept(dir, f.getName())))
					continue;
				LocalFileEntry entry = FileListUtils.createEntry(f, showHidden);
				if (entry != null)
					entries.add(entry);
			}
		}
		return entries.toArray(new FileCallbacks[entries.size()]);
	}

	/**
	 * The children of a folder given by its file: uri; null for other schemes.
	 */
	public static FileCallbacks[] listUri(Context context, Uri uri, boolean showHidden)
	{
		if (!"file".equals(uri.getScheme()))
			return null;
		return listPath(context, uri.getPath(), null, null, showHidden);
	}

	/**
	 * The entry of one item, null when it is gone.
	 */
	public static FileCallbacks getEntry(Context context, Uri uri, boolean showHidden)
	{
		return FileListUtils.createEntry(context, uri, showHidden);
	}
}
