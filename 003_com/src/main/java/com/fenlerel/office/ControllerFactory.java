/*
 * Picks which browser controller an incoming intent gets. A numeric controller-type extra wins
 * outright. Launches with no action, the main action, or a widget call without a URI to open get
 * the side-bar or page layout depending on screen size. Any other intent gets the plain
 * BrowserController.
 */
package com.fenlerel.office;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

public class ControllerFactory {
	/**
	 * The diagonal is computed in inches from pixels divided by dpi. For example, 1080×1920 at 480
	 * dpi gives 2.25 × 4.0 inches, about 4.6 inches, so not large. 1600×2560 at 320 dpi gives 5 ×
	 * 8 inches, about 9.4 inches, so large. Any exception is logged and the screen counts as not
	 * large.
	 */
	public static boolean isLargeScreen(Context context) {
		boolean isLarge = false;
		try {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();			
			float screenWidth  = metrics.widthPixels / (float)metrics.densityDpi;
			float screenHeight = metrics.heightPixels / (float)metrics.densityDpi;				
			double screenInches = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));	        
			if (screenInches >= 6.0) {
				isLarge = true;
			}
		} catch (Throwable t) {
			Log.e("FileBrowser", "Failed to compute screen size", t);
		}
		return isLarge;
	}
	
	public static BrowserController create(FileBrowser browser, Bundle savedState) {
		Intent intent = browser.getIntent();
		if (intent != null) {
			// A value of 0 or any unlisted value falls through to the action check below.
			switch (intent.getIntExtra("com.fenlerel.office.fb.controler_type", 0)) {
			case 1: return new SaveFileBrowserPage(browser);
			case 2: return new FileBrowserPage(browser);
			case 3: return new SideBarController(browser);
			case 4: return new FilePickerMode(browser);
			default: break;
			}
		}
		
		if (intent == null || intent.getAction() == null || 
		    intent.getAction().equals(Intent.ACTION_MAIN) ||
		    (intent.hasExtra("com.fenlerel.office.recentFiles.widget.calledfrom") && 
		     !intent.hasExtra("openFileByUri"))) {

			return (isLargeScreen(browser) ? new FileBrowserPage(browser) : new SideBarController(browser));
		} else {			
			return new BrowserController(browser);
		}
	}
}
