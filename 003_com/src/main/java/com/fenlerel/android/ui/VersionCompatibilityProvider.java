/*
 * Declares the operations whose code differs between platform versions, covering windows, views,
 * clipboard, accessibility, input methods, bitmaps, fonts, action bars, search and action modes,
 * fullscreen, the keyboard and device queries. Callers go through this interface, and
 * VersionCompatibilityUtils16 in this document overrides a number of these methods with platform
 * calls.
 */
package com.fenlerel.android.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import com.fenlerel.office.ui.ActionModeListener;
import com.fenlerel.office.ui.SearchListener;
import com.fenlerel.wifi_direct.ResultListener;
import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * What differs between Android versions. VersionCompatibilityUtils.getInstance gives the
 * implementation for the running version: VersionCompatibilityUtils for old ones, the numbered
 * subclasses for newer ones.
 */
public interface VersionCompatibilityProvider
{
	void configureWindow(Window window);
	void setViewContext(View view, Context context);
	void copyToClipboard(Context context, CharSequence text);
	void bringTaskToFront(ActivityManager activityManager, int taskId, int flags);
	void applyBitmapOption(Bitmap inBitmap, int inSampleSize);
	/**
	 * VersionCompatibilityUtils16 passes flag to event.setAction.
	 */
	void populateAccessibilityEvent(AccessibilityEvent event, int flag);
	/**
	 * VersionCompatibilityUtils16 passes flag to setMovementGranularities.
	 */
	void setNodeInfoFlags(AccessibilityNodeInfo info, int flag);
	/**
	 * VersionCompatibilityUtils16 returns the current subtype's locale, or null when there is no
	 * subtype or its locale is empty, so callers must handle null.
	 */
	String getCurrentInputMethod(InputMethodManager imm);
	String getPlatformName();
	void setOptionsListener(Context subContext, OptionsListener listener);
	void setIntentExtra(Intent intent, String key);
	void setIntentPackage(Intent intent, String packageName);
	void onWebViewTouch(NzbWebView webView, MotionEvent ev);
	void applyWindowFlags(Activity activity, boolean hasPassword);
	/**
	 * VersionCompatibilityUtils16 builds the drawable from the context's resources, so it takes
	 * that screen's density.
	 */
	BitmapDrawable createBitmapDrawable(Context context, Bitmap bitmap);
	boolean isExternalStorageRemovable();
	void grantFilePermission(File file);
	boolean hasFeature(Context context, String name);
	void configureRounding(DecimalFormat decimalFormat, RoundingMode roundingMode);
	/**
	 * VersionCompatibilityUtils16 passes flag to setImportantForAccessibility.
	 */
	void setViewFlag(View view, int flag);
	boolean handleConfigurationChange(Configuration newConfig);
	/**
	 * VersionCompatibilityUtils16 uses Typeface.createFromFile.
	 */
	Typeface loadTypeface(File fontFile);
	int processorCount();
	/**
	 * VersionCompatibilityUtils16 returns true only when more than one pointer is down and the
	 * event's action index is 0.
	 */
	boolean onTouchEventHook(MotionEvent ev);
	boolean hasSecondPointer(MotionEvent ev);
	/**
	 * VersionCompatibilityUtils16 casts the activity to SherlockFragmentActivity, so any other
	 * activity fails with ClassCastException; the returned action mode is the object to hand to
	 * finishActionMode.
	 */
	Object createSearchView(Activity context, SearchListener listener);
	Object createActionModeView(Activity context, ActionModeListener listener);
	void setupContext(Context context);
	/**
	 * VersionCompatibilityUtils16 returns whether Ctrl is held.
	 */
	boolean isKeyHandled(KeyEvent event);
	void setViewState(View view, int id);
	void clearViewState(View view);
	boolean supportsFullscreen(Activity activity);
	/**
	 * VersionCompatibilityUtils16 tests smallestScreenWidthDp >= 600; a 360 dp phone gives false
	 * and an 800 dp tablet gives true.
	 */
	boolean isTabletDevice(Context context);
	int getScreenLeft(int screen);
	int getScreenTop(int screen);
	boolean isSplitScreen(Context context);
	void onAppStart(Context context);
	/**
	 * VersionCompatibilityUtils16 calls the listener at once, before returning, with whether the
	 * package manager lists Wi-Fi Direct.
	 */
	void setResultListener(Context context, ResultListener listener);
	void setHardwareLayer(View view);
	String getDeviceName();

	String getManufacturer();

	void setBitmapDensity(Bitmap bitmap, int density);

	void applyChanges(SharedPreferences.Editor editor);
	boolean shouldShowDialog(Context context);
	/**
	 * VersionCompatibilityUtils16 checks the support action bar on a SherlockFragmentActivity and
	 * the platform's action bar otherwise; invalidateOptionsMenu branches the same way.
	 */
	boolean hasActionBar(Activity activity);
	void invalidateOptionsMenu(Activity activity);
	int getActionBarHeight(Context context);
	void prepareActivityExit(Activity activity);
	void prepareActivity(Activity activity);
	CharSequence getClipboardText(Context context);
	Object createActionMode(Activity activity, ActionModeListener listener);
	void handleObject(Object object);
	/**
	 * VersionCompatibilityUtils16 always returns left-to-right.
	 */
	int getLayoutDirection(View view);
	boolean isModifyAccountsRestricted(Context context);
	boolean isSpellCheckerServiceSupported(Context context);
	boolean shouldAvoidPlayServices(Context context);
	/**
	 * VersionCompatibilityUtils16 returns null, so callers must handle null.
	 */
	String getRemoteStoragePath();
	boolean isPackageInstalled(Context context, String packageName);
	int getMemoryClass(Context context);
	boolean supportsSearchBar(Activity activity);
	Object createSearchBar(Activity activity, Object listener);
	Object createTabletSearchBar(Activity activity, Object listener);
	void invalidateActionBar(Object searchBar);
	void enterFullscreen(Activity activity);
	void exitFullscreen(Activity activity);
	void enableLowProfileMode(View view);
	void disableLowProfileMode(View view);
	void toggleSoftKeyboard(Activity activity);
	void showKeyboard(Activity activity);
	void hideKeyboard(View view, Activity activity);
	void showActionBar(Activity activity);
	void hideActionBar(Activity activity);
	void finishActionMode(Object actionMode);
	void setLayerType(View view, int layerType);
	void setHomeButtonEnabled(Activity activity, boolean enabled);
	boolean supportsAnimations(Context context);
	void addClipboardListener(Context context, ClipChangeListener listener);
}
