package com.fenlerel.office;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last folder that the file browser showed, as its two controllers keep it ("lastFolder" in
 * FileBrowserPage's or SideBarController's preferences). The browser opens it again on the next
 * start, so removing an account forgets a last folder that lies in it.
 */
public class AccountSettings
{
	private static final String[] PREFERENCES = {
		"com.fenlerel.office.FileBrowserV11Controler", "com.fenlerel.office.FileBrowserSideBarControler" };
	private static final String LAST_FOLDER = "lastFolder";

	private final Context context;

	public AccountSettings(Context context)
	{
		this.context = context;
	}

	public String getLastUrl()
	{
		for (String name : PREFERENCES)
		{
			String url = context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(LAST_FOLDER, null);
			if (url != null)
				return url;
		}
		return null;
	}

	public void clear()
	{
		for (String name : PREFERENCES)
		{
			SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
			editor.remove(LAST_FOLDER);
			editor.commit();
		}
	}
}
