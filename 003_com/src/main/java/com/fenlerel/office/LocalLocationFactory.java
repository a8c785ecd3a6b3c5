package com.fenlerel.office;

import android.content.Context;

import java.io.File;

/**
 * The location of a path in the program's own storage (its data folder, where the temp and
 * recovery copies live): the program's name and the path within that folder.
 */
class LocalLocationFactory
{
	static LocationEntry createLocation(Context context, String path)
	{
		String dataDir = context.getApplicationInfo().dataDir;
		if (dataDir == null || !(path.equals(dataDir) || path.startsWith(dataDir + File.separator)))
			return null;
		LocationEntry location = new LocationEntry();
		location.setTitleRes(R.string.app_name);
		location.setPath(path.substring(dataDir.length()));
		return location;
	}
}
