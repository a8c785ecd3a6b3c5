/*
 * Account entry with the Google Drive title, icon and name fixed, a type string taken from the
 * constructor, and login always reported as required.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fenlerel.office.AppResources;

public class SystemAccount extends BaseAccount
{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returned as is by getType; no default is set when the caller passes null.
	 */
	private String _type = null;
	
	public SystemAccount(String s, String type)
	{
		super(s);
		_type = type;
	}

	@Override
	public int getTitleResId()
	{
		return AppResources.AppStrings.google_drive_title;
	}
	
	@Override
	public boolean requiresLogin()
	{
		return true;
	}

	@Override
	public Drawable getIcon(Context context)
	{
		return context.getResources().getDrawable(AppResources.AppDrawables.google_drive_icon);	
	}

	@Override
	public String getEntryName()
	{
		return "Google Drive";
	}

	@Override
	public String getType()
	{
		return _type;
	}

}
