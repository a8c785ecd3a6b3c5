/*
 * Maps service status strings to app string resources and encodes Box entries in Android URIs. An
 * entry's last path segment holds the URI-encoded name, then the separator, then the numeric id.
 * buildUri writes that form, and parseId, getNameFromUri and toBoxPath read it back.
 */
package com.fenlerel.boxnet;

import android.net.Uri;

import com.fenlerel.boxnet.exception.BoxNetException;
import com.fenlerel.office.AppResources;

import java.util.List;

public class BoxNetUtils
{
	// Separates the encoded entry name from its id in a URI path segment
	private static char separator = '*';
	
	/**
	 * Compares the exception message against known status strings, including those
	 * BoxNetInputStream throws, and returns the first matching resource id. A null message matches
	 * nothing and falls through to the general error.
	 */
	public static int getErrorStringId(BoxNetException ex)
	{
		String status = ex.getMessage();
		
		if ("wrong auth token".equals(status) || "wrong auth token".equals(status) || "not_logged_in".equals(status))
		{
			return AppResources.AppStrings.box_error_not_logged_in;
		}
		
		if ("restricted".equals(status) || "application_restricted".equals(status))
		{
			return AppResources.AppStrings.box_error_restricted;
		}
		
		if ("permissions_error".equals(status) || "access_denied".equals(status) || "e_no_access".equals(status))
		{
			return AppResources.AppStrings.box_error_access_denied;
		}
		
		if ("download_fail".equals(status))
		{
			return AppResources.AppStrings.box_error_download_failed;
		}
		
		if ("e_folder_id".equals(status) || "upload_wrong_folder_id".equals(status) || "status_no_parent".equals(status))
		{
			return AppResources.AppStrings.box_error_wrong_folder;
		}

		if ("upload_some_files_failed".equals(status))
		{
			return AppResources.AppStrings.box_error_upload_some_failed;
		}

		if ("not_enough_free_space".equals(status))
		{
			return AppResources.AppStrings.box_error_not_enough_space;
		}

		if ("filesize_limit_exceeded".equals(status))
		{
			return AppResources.AppStrings.box_error_file_too_big;
		}

		if ("upload_invalid_file_name".equals(status))
		{
			return AppResources.AppStrings.box_error_invalid_file_name;
		}
		
		if ("e_no_folder_name".equals(status) || "folder_name_too_big".equals(status) || "invalid_folder_name".equals(status))
		{
			return AppResources.AppStrings.box_error_invalid_folder_name;
		}
		
		if ("s_folder_exists".equals(status))
		{
			return AppResources.AppStrings.box_error_folder_exists;
		}
		
		if ("e_filename_in_use".equals(status))
		{
			return AppResources.AppStrings.file_name_in_use;
		}

		// General error if no match
		return AppResources.AppStrings.box_error_general;
	}

	/**
	 * For parent /acct, id 42 and name "My Doc.docx", this appends the segment "My%20Doc.docx*42".
	 */
	public static Uri buildUri(Uri parentUri, long entryId, String entryName)
	{
		return Uri.withAppendedPath(parentUri, Uri.encode(entryName) + separator + entryId);
	}
	
	/**
	 * Returns 0 when the path has fewer than two segments, when the last segment has no separator,
	 * or when the text after the first separator is not a number. For the segment "My Doc.docx*42"
	 * it returns 42.
	 */
	public static long parseId(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		if (segments.size() > 1)
		{
			String lastSegment = segments.get(segments.size() - 1);
			int i = lastSegment.indexOf(separator);
			if (i >= 0)
			{
				try
				{
					return Long.parseLong(lastSegment.substring(i + 1));
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns the last segment up to the first separator, or the whole segment when there is no
	 * separator. Returns an empty string when the path has fewer than two segments.
	 * getPathSegments yields decoded segments, so the name comes back unencoded.
	 */
	public static String getNameFromUri(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		if (segments.size() > 1)
		{
			String lastSegment = segments.get(segments.size() - 1);
			int i = lastSegment.indexOf(separator);
			if (i >= 0)
			{
				return lastSegment.substring(0, i);
			}
			else
			{
				return lastSegment;
			}
		}
		
		return "";
	}

	public static String toBoxPath(Uri uri)
	{
		List<String> segments = uri.getPathSegments();

		StringBuilder buffer = new StringBuilder();
		
		buffer.append("box://");
		buffer.append(segments.get(0));
		
		final int count = segments.size();
		for (int i = 1; i < count; ++i)
		{
			buffer.append('/');
			String segment = segments.get(i);
			int k = segment.indexOf(separator);
			if (k >= 0)
			{
				buffer.append(segment.substring(0, k));
			}
			else
			{
				buffer.append(segment);
			}
		}
		
		return buffer.toString();
	}
}
