package com.fenlerel.office.onlineDocs;

import android.net.Uri;

import java.util.List;

/**
 * Reads the uris of online account entries. The account's own uri is
 * account://type/name/, and each folder or file below it adds one segment of the form
 * name SEPARATOR [detail SEPARATOR] id.
 */
public class OnlineDocsUtils
{
	public static final String ID_SEPARATOR = "*";
	public static final String ResourceRefferenceSeparator = ID_SEPARATOR;
	/**
	 * Joins the parts of a shared resource's type inside a segment.
	 */
	public static final String SharedResourceSeparator = "|";

	/**
	 * The segment of the entry itself, null for the account root.
	 */
	private static String getEntrySegment(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		// the first segment is the account name
		if (segments.size() <= 1)
			return null;
		return segments.get(segments.size() - 1);
	}

	private static String getId(String segment)
	{
		if (segment == null)
			return null;
		int pos = segment.lastIndexOf(ID_SEPARATOR);
		return pos < 0 ? null : segment.substring(pos + 1);
	}

	/**
	 * The server id of the entry, null for the account root or a segment without one.
	 */
	public static String getFileId(Uri uri)
	{
		return getId(getEntrySegment(uri));
	}

	/**
	 * The server id of the folder that holds the entry, null when that folder is the account root.
	 */
	public static String getParentId(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		if (segments.size() <= 2)
			return null;
		return getId(segments.get(segments.size() - 2));
	}

	/**
	 * The name of the entry, or of the account for its root.
	 */
	public static String getFileName(Uri uri)
	{
		String segment = getEntrySegment(uri);
		if (segment == null)
			return uri.getLastPathSegment();
		int pos = segment.indexOf(ID_SEPARATOR);
		return pos < 0 ? segment : segment.substring(0, pos);
	}

	/**
	 * The part between the name and the id, when the segment has one.
	 */
	public static String getDescription(Uri uri)
	{
		String segment = getEntrySegment(uri);
		if (segment == null)
			return null;
		int first = segment.indexOf(ID_SEPARATOR);
		int last = segment.lastIndexOf(ID_SEPARATOR);
		return first < last ? segment.substring(first + 1, last) : null;
	}

	/**
	 * Whether new items may be written into the folder; the account root always allows it.
	 */
	public static boolean isWritable(Uri uri)
	{
		String flag = getDescription(uri);
		return flag == null || Boolean.parseBoolean(flag);
	}

	/**
	 * The uri of an entry named name with the given id in the folder dirUri.
	 */
	public static Uri buildFileUri(Uri dirUri, String id, String name)
	{
		return Uri.withAppendedPath(dirUri, Uri.encode(name) + ID_SEPARATOR + id);
	}

	/**
	 * The path shown for an entry: the account type and name, then the names of the folders.
	 */
	public static String uriToPath(Uri uri)
	{
		StringBuilder path = new StringBuilder();
		path.append(uri.getAuthority()).append(":/");
		List<String> segments = uri.getPathSegments();
		for (int i = 0; i < segments.size(); i++)
		{
			String segment = segments.get(i);
			int pos = i == 0 ? -1 : segment.indexOf(ID_SEPARATOR);
			path.append('/').append(pos < 0 ? segment : segment.substring(0, pos));
		}
		return path.toString();
	}
}
