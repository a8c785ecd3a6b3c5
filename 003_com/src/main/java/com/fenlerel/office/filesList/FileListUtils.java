package com.fenlerel.office.filesList;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.office.AppResources.AppDrawables;

import java.io.File;

/**
 * Entries of local files as the paste uses them, and the icon types of their names.
 */
public class FileListUtils
{
	/**
	 * The icon type of a file whose extension names no known type.
	 */
	public static final int DEFAULT_TYPE = AppDrawables.small_generic;

	/**
	 * The icon type for a file name; names of no known type give defaultType. Hidden names (a
	 * leading '.') give -1 unless showHidden is set.
	 */
	public static int fileInfo(String name, int defaultType, boolean normalFile, boolean showHidden)
	{
		if (!showHidden && name.length() > 0 && name.charAt(0) == '.')
			return -1;
		int type = FileListHelper.resolveExtensionType(name, FileListHelper.typeResolver, normalFile);
		return type == -1 ? defaultType : type;
	}

	/**
	 * The icon type for a folder name; hidden folders give -1 unless showHidden is set.
	 */
	public static int folderInfo(String name, boolean showHidden)
	{
		if (showHidden)
			return AppDrawables.folder;
		return FileListHelper.getFolderType(name);
	}

	/**
	 * The entry of a file: uri, null when the file is gone or hidden and showHidden is not set.
	 * Other schemes have no local entry.
	 */
	public static FileCallbacks createEntry(Context context, Uri uri, boolean showHidden)
	{
		if (!"file".equals(uri.getScheme()))
			return null;
		File file = new File(uri.getPath());
		if (!file.exists())
			return null;
		return createEntry(file, showHidden);
	}

	static LocalFileEntry createEntry(File file, boolean showHidden)
	{
		int type = file.isDirectory() ? folderInfo(file.getName(), showHidden)
				: fileInfo(file.getName(), DEFAULT_TYPE, true, showHidden);
		return type == -1 ? null : new LocalFileEntry(file, type);
	}
}
