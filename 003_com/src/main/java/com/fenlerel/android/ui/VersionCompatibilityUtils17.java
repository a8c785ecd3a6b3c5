/*
 * Extends VersionCompatibilityUtils16: it reads the layout direction directly from the view and
 * checks the account-modification user restriction through reflection.
 */
package com.fenlerel.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;
import android.view.View;

import java.lang.reflect.Method;

public class VersionCompatibilityUtils17 extends VersionCompatibilityUtils16
{
	
	@Override
	public int getLayoutDirection(View view)
	{
		return view.getLayoutDirection();
	}
	
	@Override
	public boolean isModifyAccountsRestricted(Context context)
	{
		UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
		try
		{
			// Looked up by reflection; any failure counts as not restricted
			Method m = userManager.getClass().getMethod("getUserRestrictions");
			Bundle restrictions = (Bundle) m.invoke(userManager);
			// A missing key gives false, and a null bundle also ends as false through the catch.
			return restrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
		}
		catch (Throwable th)
		{
			return false;
		}
	}
}
