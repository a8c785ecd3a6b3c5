package com.fenlerel.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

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

	/**
	 * The word modifier of the shortcuts (Ctrl+A, Ctrl+C, Ctrl+Z, Ctrl+Left...) is the Ctrl key,
	 * which key events report from Android 3.0 on.
	 */
	@Override
	public boolean isKeyHandled(KeyEvent event)
	{
		return event.isCtrlPressed();
	}

	/**
	 * Rebuilds the activity's options menu (the action bar's items) from onCreateOptionsMenu.
	 */
	@Override
	public void invalidateOptionsMenu(Activity activity)
	{
		if (activity instanceof SherlockFragmentActivity)
			((SherlockFragmentActivity) activity).supportInvalidateOptionsMenu();
		else
			activity.invalidateOptionsMenu();
	}

	@Override
	public boolean hasActionBar(Activity activity)
	{
		if (activity instanceof SherlockFragmentActivity)
			return ((SherlockFragmentActivity) activity).getSupportActionBar() != null;
		return activity.getActionBar() != null;
	}

	/**
	 * A tablet: the smaller side of the screen is at least 600 dp.
	 */
	@Override
	public boolean isTabletDevice(Context context)
	{
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	@Override
	public boolean isExternalStorageRemovable()
	{
		return Environment.isExternalStorageRemovable();
	}

	/**
	 * The input language of the current keyboard ("en_US"), from its subtype.
	 */
	@Override
	public String getCurrentInputMethod(InputMethodManager imm)
	{
		InputMethodSubtype subtype = imm.getCurrentInputMethodSubtype();
		if (subtype == null)
			return null;
		String locale = subtype.getLocale();
		return locale == null || locale.length() == 0 ? null : locale;
	}

	/**
	 * The flag is the view's importance for accessibility (2: not important, for decorations such
	 * as the toolbar's separators).
	 */
	@Override
	public void setViewFlag(View view, int flag)
	{
		view.setImportantForAccessibility(flag);
	}

	/**
	 * On a pointer up, the anchor moves to the pointer at index 1 when the lifted one is the
	 * first.
	 */
	@Override
	public boolean onTouchEventHook(MotionEvent ev)
	{
		return ev.getPointerCount() > 1 && ev.getActionIndex() == 0;
	}

	/**
	 * A drawable at the density of the context's screen.
	 */
	@Override
	public BitmapDrawable createBitmapDrawable(Context context, Bitmap bitmap)
	{
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * The traversal action (next/previous at a movement granularity) that the event reports.
	 */
	@Override
	public void populateAccessibilityEvent(AccessibilityEvent event, int flag)
	{
		event.setAction(flag);
	}

	/**
	 * The movement granularities (character, word, line, paragraph, page bits) that the view
	 * can traverse.
	 */
	@Override
	public void setNodeInfoFlags(AccessibilityNodeInfo info, int flag)
	{
		info.setMovementGranularities(flag);
	}
}
