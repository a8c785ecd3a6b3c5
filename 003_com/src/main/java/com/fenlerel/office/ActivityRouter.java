package com.fenlerel.office;

/**
 * The activities that the account entries open by number.
 */
public class ActivityRouter
{
	/**
	 * The screen that lists a folder, also a folder of an account.
	 */
	public static final int FILE_BROWSER = 5;

	public static Class<?> getActivityClass(int id)
	{
		switch (id)
		{
		case FILE_BROWSER:
			return FileBrowser.class;
		default:
			throw new IllegalArgumentException("No activity " + id);
		}
	}
}
