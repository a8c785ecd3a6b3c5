package com.fenlerel.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fenlerel.office.ui.SearchActionModeCallback;
import com.fenlerel.office.ui.SearchListener;
import com.fenlerel.wifi_direct.ResultListener;

import java.io.File;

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

	/**
	 * The find bar: a search action mode whose field hands each query, find and replace to the
	 * listener. The action mode is the token that finishActionMode ends.
	 */
	@Override
	public Object createSearchView(Activity context, SearchListener listener)
	{
		return ((SherlockFragmentActivity) context).startActionMode(new SearchActionModeCallback(context, listener));
	}

	/**
	 * A font file (of the font pack) as a typeface.
	 */
	@Override
	public Typeface loadTypeface(File fontFile)
	{
		return Typeface.createFromFile(fontFile);
	}

	/**
	 * Wi-Fi Direct came with Android 4.0; the device has it when the system lists the feature.
	 */
	@Override
	public void setResultListener(Context context, ResultListener listener)
	{
		listener.onResult(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT));
	}
}
