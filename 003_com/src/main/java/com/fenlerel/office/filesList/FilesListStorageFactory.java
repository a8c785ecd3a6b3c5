package com.fenlerel.office.filesList;

import android.content.Context;
import android.os.Environment;

import com.fenlerel.office.AppResources.AppDrawables;
import com.fenlerel.office.LocationEntry;
import com.fenlerel.office.R;

import java.io.File;

/**
 * The location of a path on the device's external storage when no storage volume lists it: the
 * internal storage's title and icon, and the path within it.
 */
public class FilesListStorageFactory
{
	public static LocationEntry createLocation(Context context, String path)
	{
		File storage = Environment.getExternalStorageDirectory();
		if (storage == null)
			return null;
		String root = storage.getAbsolutePath();
		if (!(path.equals(root) || path.startsWith(root + File.separator)))
			return null;
		LocationEntry location = new LocationEntry();
		location.setTitleRes(R.string.internal_storage);
		location.setIcon(AppDrawables.internal_storage_icon);
		location.setPath(path.substring(root.length()));
		return location;
	}
}
