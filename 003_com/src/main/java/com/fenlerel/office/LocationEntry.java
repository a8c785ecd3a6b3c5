package com.fenlerel.office;

import android.content.Context;

/**
 * Where a browser uri points: its title and icon, the path shown for it and, for a folder in an
 * account, the account's name. A title resource of -1 means none.
 */
public class LocationEntry
{
	private CharSequence title;
	private int titleResId = -1;
	private int iconId = -1;
	private int emptyMessageResId = -1;
	private CharSequence path;
	private CharSequence fullPath;
	private String accountName;
	private boolean remote;

	public void setTitle(CharSequence title) { this.title = title; }
	public void setTitleRes(int resId) { this.titleResId = resId; }
	public void setIcon(int iconId) { this.iconId = iconId; }
	public void setEmptyMessage(int resId) { this.emptyMessageResId = resId; }
	public void setPath(CharSequence path) { this.path = path; }
	public void setFullPath(CharSequence fullPath) { this.fullPath = fullPath; }
	public void setAccountName(String name) { this.accountName = name; }
	public void setRemote(boolean remote) { this.remote = remote; }

	/**
	 * The full path when one was set, inside an archive for example, otherwise the path.
	 */
	public CharSequence getPath()
	{
		return fullPath != null ? fullPath : path;
	}

	/**
	 * The title text, else the title resource's text, else null.
	 */
	public CharSequence getTitle(Context context)
	{
		if (title == null && titleResId >= 0)
			title = context.getText(titleResId);

		return title;
	}
}
