package com.fenlerel.office.filesList;

import android.content.Context;

import com.fenlerel.office.LocationEntry;
import com.fenlerel.office.MenuItemInfo;
import com.fenlerel.office.StorageRoots;

/**
 * The location of a path on one of the storage volumes that the files list shows: the volume's
 * name and icon, and the path within the volume.
 */
public class FilesListLocationFactory
{
	public static LocationEntry createLocation(String path, Context context)
	{
		MenuItemInfo root = StorageRoots.findRootItem(context, path);
		if (root == null)
			return null;
		LocationEntry location = new LocationEntry();
		location.setTitle(root.getTitle(context));
		location.setIcon(root.getIcon());
		location.setPath(root.getDescription());
		return location;
	}
}
