package com.fenlerel.office.saf;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.office.LocationEntry;
import com.fenlerel.office.R;

/**
 * Locations of documents reached through the storage access framework. A document id is
 * "volume:path", the volume "primary" being the internal storage.
 */
public class SafLocationFactory
{
	/**
	 * The document id that a saf: uri carries in its path.
	 */
	public static String getDocumentId(Uri uri)
	{
		String path = uri.getPath();
		return path != null && path.startsWith("/") ? path.substring(1) : path;
	}

	public static LocationEntry createLocation(String documentId, Context context)
	{
		LocationEntry location = new LocationEntry();
		if (documentId == null)
			return location;
		int colon = documentId.indexOf(':');
		String volume = colon >= 0 ? documentId.substring(0, colon) : documentId;
		if ("primary".equals(volume))
			location.setTitleRes(R.string.internal_storage);
		else
			location.setTitle(volume);
		location.setPath(colon >= 0 ? "/" + documentId.substring(colon + 1) : null);
		return location;
	}
}
