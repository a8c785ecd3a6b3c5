package com.fenlerel.sugarsync;

import android.net.Uri;

import com.fenlerel.office.onlineDocs.OnlineDocsUtils;
import com.fenlerel.sugarsync.SugarSyncAccountEntry.ResourceType;

/**
 * Builds and reads entry URIs whose last segment is name, separator, type, separator, id.
 */
public class SugarSyncUris {

	private static String workspaceType = "workspace";
	private static String folderType = "folder";
	private static String fileType = "file";

	/**
	 * Create an URI representing the given entry under the account URI.
	 * @param pathURI
	 *            Account URI.
	 * @return URI of the entry.
	 */
	public static Uri buildEntryUri(Uri pathURI, SugarSyncAccountEntry entry)
	{
			return buildUri(pathURI, entry.getUrlId(), Uri.encode(entry.getFileName()), entry.getResourceType());
	}

	/**
	 * Create an URI from the file name, resource type and id under the account URI.
	 * @param pathURI
	 *            Account URI.
	 * @return URI of the resource.
	 */
	public static Uri buildUri(Uri pathURI, String urlID, String encodedFileName, ResourceType resourceType)
	{
		String res = null;
		switch (resourceType)
		{
			case FILE:
				res = fileType;
				break;
			case FOLDER:
			case RECEIVED_SHARE:
			case MAGIC_BRIEFCASE:
				res = folderType;
				break;
			case WORKSPACE:
				res = workspaceType;
				break;
			case SHARED_WITH_ME:
				// the id carries a path: its leading parts become the type, its last part the id
				int last = urlID.lastIndexOf('/');
				int first = urlID.indexOf('/');
				res = urlID.substring(0, first) + OnlineDocsUtils.SharedResourceSeparator + urlID.substring(first + 1, last);
				urlID = urlID.substring(last + 1);
				break;
			default:
				break;
		}
		// The id comes last so the type can be read back between the first and last separators.
		return Uri.withAppendedPath(pathURI, Uri.encode(encodedFileName) + OnlineDocsUtils.ResourceRefferenceSeparator + res + OnlineDocsUtils.ResourceRefferenceSeparator + urlID);
	}

	/**
	 * Read the resource type encoded in the last path segment of the URI.
	 * @param uri
	 *            Resource entry Uri.
	 * @return Resource type
	 */
	public static ResourceType getResourceType(Uri uri)
	{
		String segment = uri.getLastPathSegment();
		String resType = "";
		if (segment != null)
		{
			int first = segment.indexOf(OnlineDocsUtils.ResourceRefferenceSeparator);
			int last = segment.lastIndexOf(OnlineDocsUtils.ResourceRefferenceSeparator);
			// With fewer than two separators the type stays empty and the result is UNKNOWN.
			if (first >= 0 && last > first)
				resType = segment.substring(first+1, last);

		}
		// Only file, folder and workspace are recognised. Received shares and briefcases were
		// written as folder and read back as FOLDER; shared-with-me types come back UNKNOWN.
		return resType.equals(fileType) ? ResourceType.FILE :
			resType.equals(folderType) ? ResourceType.FOLDER : resType.equals(workspaceType) ? ResourceType.WORKSPACE : ResourceType.UNKNOWN;
	}

	/**
	 * The resource part of the last path segment, type, separator and id, or null for the account
	 * root, whose segment has no separator.
	 */
	public static String getResourceId(Uri uri)
	{
		String segment = uri.getLastPathSegment();
		int first = (segment != null) ? segment.indexOf(OnlineDocsUtils.ResourceRefferenceSeparator) : -1;
		return (first >= 0) ? segment.substring(first + 1) : null;
	}

	public static String getLastPathComponent(String path)
	{
		// A path without a slash is returned whole, since lastIndexOf gives -1.
		return path.substring(path.lastIndexOf('/') + 1);
	}

}
