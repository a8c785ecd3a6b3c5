package com.fenlerel.office.filesList;

import android.content.Context;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.MenuItemInfo;
import com.fenlerel.util.FileUtils;

import java.io.File;

/**
 * Titles for the folders that the program keeps for itself (exports, downloads, temporary
 * copies): they show the program's name and the path inside its folder.
 */
public class FileEntryFactory
{
	private final String appFolder;

	public FileEntryFactory(Context context)
	{
		appFolder = FileUtils.getAppStorageDir(context, false).getAbsolutePath();
	}

	/**
	 * Null for paths outside the program's folder.
	 */
	public MenuItemInfo getTitleInfo(String path)
	{
		if (path == null || !(path.equals(appFolder) || path.startsWith(appFolder + File.separator)))
			return null;
		MenuItemInfo info = new MenuItemInfo();
		info.setTitleResId(AppResources.AppStrings.app_name);
		info.setDescription(path.substring(appFolder.length()));
		return info;
	}
}
