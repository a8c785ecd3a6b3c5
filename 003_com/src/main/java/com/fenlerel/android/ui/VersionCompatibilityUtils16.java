package com.fenlerel.android.ui;

import android.content.Context;
import android.view.View;

/**
 * Base of the implementations for Android 4.1 and later; the newer classes override on top.
 */
public class VersionCompatibilityUtils16 extends VersionCompatibilityUtils
{
	@Override
	public int getLayoutDirection(View view)
	{
		return View.LAYOUT_DIRECTION_LTR;
	}

	@Override
	public boolean isModifyAccountsRestricted(Context context)
	{
		return false;
	}

	/**
	 * Versions before 4.3 have no separate storage for remote shares.
	 */
	@Override
	public String getRemoteStoragePath()
	{
		return null;
	}
}
