/*
 * Gives the app one platform-adapter object chosen by API level, plus static device and build
 * checks. getInstance tries classes named VersionCompatibilityUtils followed by an SDK number,
 * counting down from the running level to 3, and keeps the first that loads and instantiates; this
 * class is the fallback and defines the base behaviour. Its instance methods mostly do nothing or
 * return neutral defaults, while some call platform APIs, guarding newer ones with getSdkInt
 * checks. Callers such as SplitViewLayout read values like processorCount and getScreenLeft
 * through getInstance, so what they get depends on which class was found.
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
import android.os.Build;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;

import com.fenlerel.office.ui.ActionModeListener;
import com.fenlerel.office.ui.SearchListener;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.view.textservice.TextServicesHelper;
import com.fenlerel.wifi_direct.ResultListener;

import java.io.File;
import java.io.FilePermission;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;

// dynamically instantiates classes implementing VersionCompatibilityProvider
public class VersionCompatibilityUtils implements VersionCompatibilityProvider
{
	/**
	 * Created on the first getInstance call and kept from then on.
	 */
	private static VersionCompatibilityProvider instance;
	
	/**
	 * Example: on API 19 it tries the class suffixed 19, then 18, 17 and so on, so a level without
	 * its own class gets the nearest lower one. Any failure to load, cast or construct is
	 * swallowed and the search moves down; if none works, this base class is used.
	 */
	public static VersionCompatibilityProvider getInstance()
	{
		if (instance == null)
		{
			int sdkInt = getSdkInt();

			while (sdkInt >= 3 && instance == null)
			{
				try
				{				
					Class<?> clazz = Class.forName("com.fenlerel.android.ui.VersionCompatibilityUtils" + sdkInt);
					instance = (VersionCompatibilityProvider)clazz.newInstance();
				}
				catch (Throwable e)
				{
				}
				
				--sdkInt;
			}
			
			if (instance == null)
				instance = new VersionCompatibilityUtils();
		}
		
		return instance;
	}
	
	/**
	 * Matches the two exact model strings only; the catch turns any failure reading Build into
	 * false.
	 */
	public static boolean isKindleFire()
	{
		try
		{
			String model = Build.MODEL;
			return ((model != null) && (model.equals("Kindle Fire") || model.equals("KFTT")));
		}
		catch (Throwable th)
		{
		}
		
		return false;
	}
	
	/**
	 * Prefix match, so any manufacturer string starting with that prefix counts.
	 */
	public static boolean isSonyDevice()
	{
		try
		{
			String man = Build.MANUFACTURER;
			return ((man != null) && man.startsWith("Sony"));
		}
		catch (Throwable th)
		{
		}
		
		return false;
	}
	
	public static boolean isBarnesAndNobleDevice()
	{
		try
		{
			String man = Build.MANUFACTURER;
			return ((man != null) && man.startsWith("BarnesAndNoble"));
		}
		catch (Throwable th)
		{
		}
		
		return false;
	}
	
	/**
	 * Reads SDK_INT by reflection, and any failure gives 3, the lowest level getInstance searches.
	 */
	public static int getSdkInt()
	{
		try
		{
			Field f = android.os.Build.VERSION.class.getField("SDK_INT");
			
			if (f != null)
				return f.getInt(null);
		}
		catch (Throwable th)
		{
		}
		
		return 3;
	}
	
    /**
     * Same lookup and fallback as getSdkInt.
     */
    public static int getSdkIntSafe()
	{
		try
		{
			Field f = android.os.Build.VERSION.class.getField("SDK_INT");
			
			if (f != null)
				return f.getInt(null);
		}
		catch (Throwable th)
		{
		}
		
		return 3;
	}
    
    public static int getScreenLayoutSize(Context context)
    {
    	// Keeps only the size bits of screenLayout; the other bit fields are masked off.
    	return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK; 
    }
    
    public static boolean isLargeScreen(Context context)
    {
    	// The size constants grow with size, so both large and xlarge screens pass.
    	return getScreenLayoutSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

	/**
	 * Many overrides below do nothing or return false, null or 0 at this base level, so callers
	 * must handle those results, such as null from getCurrentInputMethod, createSearchView or
	 * loadTypeface.
	 */
	@Override
	public void configureWindow(Window window)
	{
	}

	@Override
	public void setViewContext(View view, Context context)
	{	
	}

	@SuppressWarnings("deprecation")
	@Override
	public void copyToClipboard(Context context, CharSequence text)
	{
		// Uses the text-only clipboard service; text must not be null, since toString is called on
		// it.
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
		clipboard.setText(text.toString());
	}

	@Override
	public void bringTaskToFront(ActivityManager activityManager, int taskId, int flags)
	{
		try
		{
	        // Calls ActivityManagerNative.getDefault().moveTaskToFront(taskId) by reflection;
	        // where that class or method is missing, the exception is caught and printed only
	        // under DebugFlags.DEBUG, and the task is not moved.
	        Class<?> activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
	        Method getDefaultMethod = activityManagerNativeClass.getMethod("getDefault");
	        Method moveTaskToFrontMethod = activityManagerNativeClass.getMethod("moveTaskToFront", int.class);
	        moveTaskToFrontMethod.invoke(getDefaultMethod.invoke(null), taskId);
		}
		catch (Exception e)
		{
			if (DebugFlags.DEBUG)
				e.printStackTrace();
		}
	}
	
	@Override
	public void applyBitmapOption(Bitmap inBitmap, int inSampleSize)
	{		
	}

	@Override
	public void populateAccessibilityEvent(AccessibilityEvent event, int flag)
	{
	}

	@Override
	public void setNodeInfoFlags(AccessibilityNodeInfo info, int flag)
	{
	}

	@Override
	public String getCurrentInputMethod(InputMethodManager imm)
	{
		return null;
	}

	@Override
	public String getPlatformName()
	{
		return "Unknown";
	}

	@Override
	public void setOptionsListener(Context subContext, OptionsListener listener)
	{
	}

	@Override
	public void setIntentExtra(Intent intent, String key)
	{
	}

	/**
	 * Limits the intent to the app of that package.
	 */
	@Override
	public void setIntentPackage(Intent intent, String packageName)
	{
		intent.setPackage(packageName);
	}

	@Override
	public void onWebViewTouch(NzbWebView webView, MotionEvent ev)
	{
	}

	@Override
	public void applyWindowFlags(Activity activity, boolean hasPassword)
	{
	}

	@SuppressWarnings("deprecation")
	@Override
	public BitmapDrawable createBitmapDrawable(Context context, Bitmap bitmap)
	{
		return new BitmapDrawable(bitmap);
	}
	
	@Override
	public boolean isExternalStorageRemovable()
	{
		return true;
	}

	@Override
	public void grantFilePermission(File file)
	{
		@SuppressWarnings("unused")
		FilePermission fp = new FilePermission(file.getAbsolutePath(), "read,write,execute");
	}

	@Override
	public boolean hasFeature(Context context, String name)
	{
		return false;
	}

	@Override
	public void configureRounding(DecimalFormat decimalFormat, RoundingMode roundingMode)
	{
	}

	@Override
	public void setViewFlag(View view, int flag)
	{
	}

	@Override
	public boolean handleConfigurationChange(Configuration newConfig)
	{
		return false;
	}

	@Override
	public Typeface loadTypeface(File fontFile)
	{
		return null;
	}

	@Override
	public int processorCount()
	{
		// SplitViewLayout.updateBounds narrows its ratio limits only when this is above 1, so with
		// this base class the base limits stay in force.
		return 1;
	}

	@Override
	public boolean onTouchEventHook(MotionEvent ev)
	{
		return false;
	}

	/**
	 * Whether the event carries a second pointer that the caller can read at index 1.
	 */
	@Override
	public boolean hasSecondPointer(MotionEvent ev)
	{
		return ev.getPointerCount() > 1;
	}

	@Override
	public Object createSearchView(Activity context, SearchListener listener)
	{
		return null;
	}

	@Override
	public Object createActionModeView(Activity context, ActionModeListener listener)
	{
		return null;
	}
	
	@Override
	public void setupContext(Context context)
	{
	}
	
	@Override
	public boolean isKeyHandled(KeyEvent event)
	{
		return false;
	}

	@Override
	public void setViewState(View view, int id)
	{
	}

	@Override
	public void clearViewState(View view)
	{
	}

	@Override
	public boolean supportsFullscreen(Activity activity)
	{
		return false;
	}

	@Override
	public boolean isTabletDevice(Context context)
	{
		return false;
	}

	@Override
	public int getScreenLeft(int screen)
	{
		return 0;
	}

	@Override
	public int getScreenTop(int screen)
	{
		return 0;
	}

	@Override
	public boolean isSplitScreen(Context context)
	{
		return false;
	}

	@Override
	public void onAppStart(Context context)
	{
		// nothing by default
	}

	@Override
	public void setResultListener(Context context, ResultListener listener)
	{
		
	}

	@Override
	public void setHardwareLayer(View view)
	{
		
	}

	@Override
	public String getDeviceName()
	{
		// Build.DEVICE is the device's code name, not the model string that the static model
		// checks read.
		return Build.DEVICE;
	}

	@Override
	public boolean shouldShowDialog(Context context)
	{
		return false;
	}

	public int getDefaultDpi(Context context)
	{
		// DENSITY_DEFAULT is the platform's baseline density, 160 dpi.
		return DisplayMetrics.DENSITY_DEFAULT;
	}

	@Override
	public boolean hasActionBar(Activity activity)
	{
		return false;
	}

	@Override
	public void invalidateOptionsMenu(Activity activity)
	{		
	}

	@Override
	public int getActionBarHeight(Context context)
	{
		return 16;
	}

	@Override
	public void prepareActivityExit(Activity activity)
	{		
	}

	@Override
	public void prepareActivity(Activity activity)
	{		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public CharSequence getClipboardText(Context context)
	{
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
		// Reads through the same text-only clipboard service that copyToClipboard writes to.
		return clipboard.getText();
	}
	
	@Override
	public Object createActionMode(Activity activity, ActionModeListener listener)
	{
		return null;
	}

	@Override
	public void handleObject(Object object)
	{
	}

	@Override
	public int getLayoutDirection(View view)
	{
		return 0;
	}

	@Override
	public boolean isModifyAccountsRestricted(Context context)
	{
		return false;
	}

	/**
	 * The platform's spell checker service (text services) exists from API level 14 on, where the
	 * device offers it.
	 */
	@Override
	public boolean isSpellCheckerServiceSupported(Context context)
	{
		return getSdkInt() >= 14 && TextServicesHelper.isTextServicesAvailable(context);
	}

	/**
	 * Devices sold without Google's store (Kindle Fire, Nook) sign in to Google through the
	 * browser flow instead of Play Services.
	 */
	@Override
	public boolean shouldAvoidPlayServices(Context context)
	{
		return isKindleFire() || isBarnesAndNobleDevice();
	}

	@Override
	public String getRemoteStoragePath()
	{
		return null;
	}

	@Override
	public String getManufacturer()
	{
		return Build.MANUFACTURER;
	}

	@Override
	public void setBitmapDensity(Bitmap bitmap, int density)
	{
		bitmap.setDensity(density);
	}

	/**
	 * Writes the changes in the background.
	 */
	@Override
	public void applyChanges(SharedPreferences.Editor editor)
	{
		editor.apply();
	}

	/**
	 * This build is the standard edition, with the full premium feature table.
	 */
	public static boolean isSpecialEdition()
	{
		return false;
	}

	/**
	 * This build shows the welcome screen and offers the upgrade on it.
	 */
	public static boolean isWelcomeDisabled()
	{
		return false;
	}

	public static boolean isUpgradeDisabled()
	{
		return false;
	}

	/**
	 * The splash screen shows at most once a day (see SplashScreenActivity).
	 */
	public static boolean isSplashLimited()
	{
		return true;
	}

	@Override
	public boolean isPackageInstalled(Context context, String packageName)
	{
		try
		{
			// getPackageInfo throws when the package is not installed; that and any other failure
			// map to false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	/**
	 * The heap limit of this app in megabytes, as the system states it.
	 */
	@Override
	public int getMemoryClass(Context context)
	{
		return ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
	/**
	 * The action bar search field exists only on newer platforms; this base level has none.
	 */
	@Override
	public boolean supportsSearchBar(Activity activity)
	{
		return false;
	}

	@Override
	public Object createSearchBar(Activity activity, Object listener)
	{
		return null;
	}

	@Override
	public Object createTabletSearchBar(Activity activity, Object listener)
	{
		return null;
	}

	/**
	 * Only search bars made by createSearchBar need this; the base level makes none.
	 */
	@Override
	public void invalidateActionBar(Object searchBar)
	{
	}

	@Override
	public void enterFullscreen(Activity activity)
	{
		// FLAG_FULLSCREEN hides the status bar for this window; exitFullscreen clears the same
		// flag.
		activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void exitFullscreen(Activity activity)
	{
		activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Dims the system bars where the platform can (API 14).
	 */
	@Override
	public void enableLowProfileMode(View view)
	{
		if (getSdkInt() >= 14)
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

	@Override
	public void disableLowProfileMode(View view)
	{
		if (getSdkInt() >= 14)
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	@Override
	public void toggleSoftKeyboard(Activity activity)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no flags, toggleSoftInput shows the keyboard if hidden and hides it if shown.
		imm.toggleSoftInput(0, 0);
	}

	@Override
	public void showKeyboard(Activity activity)
	{
		// The keyboard needs a focused view to attach to; with no focus nothing happens.
		View focus = activity.getCurrentFocus();
		if (focus != null)
		{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(focus, 0);
		}
	}

	@Override
	public void hideKeyboard(View view, Activity activity)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Works through the view's window token, which is only set while the view is attached to a
		// window.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * The action bar of a Sherlock activity (on every level); a plain activity has one from API 11.
	 */
	@Override
	public void showActionBar(Activity activity)
	{
		// The Sherlock check runs first, so such an activity uses the support bar even on levels
		// that also offer the platform bar.
		if (activity instanceof com.actionbarsherlock.app.SherlockFragmentActivity)
		{
			com.actionbarsherlock.app.ActionBar actionBar = ((com.actionbarsherlock.app.SherlockFragmentActivity) activity).getSupportActionBar();
			if (actionBar != null)
				actionBar.show();
		}
		else if (getSdkInt() >= 11 && activity.getActionBar() != null)
			activity.getActionBar().show();
	}

	@Override
	public void hideActionBar(Activity activity)
	{
		if (activity instanceof com.actionbarsherlock.app.SherlockFragmentActivity)
		{
			com.actionbarsherlock.app.ActionBar actionBar = ((com.actionbarsherlock.app.SherlockFragmentActivity) activity).getSupportActionBar();
			if (actionBar != null)
				actionBar.hide();
		}
		else if (getSdkInt() >= 11 && activity.getActionBar() != null)
			activity.getActionBar().hide();
	}

	/**
	 * Ends an action mode that createSearchView or createActionModeView started.
	 */
	@Override
	public void finishActionMode(Object actionMode)
	{
		// Anything else, including null, is ignored.
		if (actionMode instanceof com.actionbarsherlock.view.ActionMode)
			((com.actionbarsherlock.view.ActionMode) actionMode).finish();
	}

	/**
	 * View layers exist from API 11 on; older platforms draw every view in software anyway.
	 */
	@Override
	public void setLayerType(View view, int layerType)
	{
		if (getSdkInt() >= 11)
			view.setLayerType(layerType, null);
	}

	/**
	 * Makes the action bar's home icon a button (the bar of the Sherlock activities).
	 */
	@Override
	public void setHomeButtonEnabled(Activity activity, boolean enabled)
	{
		// Plain activities are left unchanged.
		if (activity instanceof com.actionbarsherlock.app.SherlockFragmentActivity)
		{
			com.actionbarsherlock.app.ActionBar actionBar = ((com.actionbarsherlock.app.SherlockFragmentActivity) activity).getSupportActionBar();
			if (actionBar != null)
				actionBar.setHomeButtonEnabled(enabled);
		}
	}

	/**
	 * False when the user has turned animations off (animator duration scale 0, API 17).
	 */
	@Override
	public boolean supportsAnimations(Context context)
	{
		if (getSdkInt() < 17)
			return true;
		// An unset setting counts as 1.0, so animations stay on unless the scale is exactly 0.
		return android.provider.Settings.Global.getFloat(context.getContentResolver(),
				android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) != 0.0f;
	}

	/**
	 * The clipboard reports changes from API 11 on; older platforms never call the listener.
	 */
	@Override
	public void addClipboardListener(Context context, final ClipChangeListener listener)
	{
		// Each call adds a separate wrapper, so a listener added twice is called twice per
		// clipboard change.
		if (getSdkInt() >= 11)
			((android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
					.addPrimaryClipChangedListener(new android.content.ClipboardManager.OnPrimaryClipChangedListener()
			{
				@Override
				public void onPrimaryClipChanged()
				{
					listener.onPrimaryClipChanged();
				}
			});
	}
}
