package com.fenlerel.office.powerpoint.presentation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.powerpoint.PptResources;
import com.fenlerel.office.powerpoint.SlideShowInfo;
import com.fenlerel.office.powerpoint.TransparentDrawView;
import com.fenlerel.office.powerpoint.animations.SlideAnimator;

import org.apache.poi.hslf.c.d;

/**
 * Shows the slide show on a secondary presentation display when one is available.
 * It interacts with the SecondaryPresentation class, which represents the view on that display.
 */
public class PresentationDisplayController {
	private Context context;
	private final String TAG = "PresentationActivity";

	private SecondaryPresentation secondaryPresentation;
	private d _slideShow;
	private SlideShowInfo slideInfo;
	private PptResources options;
	private boolean fromBeginning;
	private int slideIndex;
	private DisplayManager displayManager;
	private DisplayManager.DisplayListener displayListener;
	private SlideAnimator.SlideNavigationListener animationListener;

	/**
	 * DisplayManager needs API level 17. Below that, context and displayManager stay null, so the
	 * methods that use them check this first.
	 */
	private static boolean isDisplayApiAvailable() {
		return VersionCompatibilityUtils.getSdkInt() >= 17;
	}

	public PresentationDisplayController(Context context) {
		if (isDisplayApiAvailable()) {
			this.context = context;
			displayManager = (DisplayManager) this.context.getSystemService(Context.DISPLAY_SERVICE);
			
			displayListener = new DisplayManager.DisplayListener() {
				/* Shows or dismisses the secondary presentation as displays are added or removed. */
				@SuppressLint("NewApi") @Override
				public void onDisplayAdded(final int displayId) {
					Log.d(TAG, "Display #" + displayId + " added.");
					showOnSecondaryDisplay();
				}
				@SuppressLint("NewApi") @Override
				public void onDisplayChanged(final int displayId) {
					Log.d(TAG, "Display #" + displayId + " changed.");
				}
				@SuppressLint("NewApi") @Override
				public void onDisplayRemoved(final int displayId) {
					// Dismisses the shown presentation whichever display was removed.
					Log.d(TAG, "Display #" + displayId + " removed.");
					dismissPresentation();
				}
			};
		}
	}

	/**
	 * Shows the secondary presentation in case there is a presentation display available.
	 */
	@SuppressLint("NewApi")
	private void showOnSecondaryDisplay() {
		// Does nothing while a presentation exists, so repeated display-added events never create
		// a second one.
		if (secondaryPresentation == null) {
			final Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
			for (int i = 0; i < displays.length && secondaryPresentation == null; ++i) {
				final Display display = displays[i];
				Log.d(TAG, "Showing presentation on display #" + display.getDisplayId() + ".");
				secondaryPresentation = new SecondaryPresentation(context, display);
				// setup must come before show, because onCreate runs when the presentation is
				// shown and reads these values.
				secondaryPresentation.setup(_slideShow, slideInfo, options, fromBeginning, slideIndex, animationListener);
				secondaryPresentation.show();
			}
		}
	}

	/**
	 * @return Returns true only if a presentation display exists.
	 */
	@SuppressLint("NewApi")
	public boolean hasPresentationDisplay() {
		// The version check comes first, so displayManager, which is null on older versions, is
		// never used there.
		return isDisplayApiAvailable() && displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length != 0;
	}

	@SuppressLint("NewApi")
	public void stopDisplayListening() {
		if (isDisplayApiAvailable()) {
			// Dismisses first and then stops listening, so a display added later no longer shows
			// the presentation again.
			dismissPresentation();
			displayManager.unregisterDisplayListener(displayListener);
		}
	}

	/**
	 * Dismisses the presentation on the secondary display, if any.
	 */
	@SuppressLint("NewApi")
	public void dismissPresentation() {
		if (isDisplayApiAvailable()) {
			Log.d(TAG, "Dismissing presentation on the secondary display.");
			if (secondaryPresentation != null) {
				secondaryPresentation.dismiss();
				secondaryPresentation = null;
			}
		}
	}

	/**
	 * Returns the stored slide index.
	 */
	public int getSlideIndex() {
		// Only start and setSlideIndex change this value.
		return slideIndex;
	}

	

	/**
	 * Returns null if a secondary display does not exist. Otherwise, returns the drawView on the second screen.
	 */
	public TransparentDrawView getDrawView() {
		if (secondaryPresentation == null) return null;
		return secondaryPresentation.getDrawView();
	}
	
	/**
	 * Must be called before start, because these values are handed to the presentation when it is
	 * created.
	 */
	public void setSlideShow(d _slideShow, SlideShowInfo slideInfo,
			PptResources options) {
		this._slideShow = _slideShow;
		this.slideInfo = slideInfo;
		this.options = options;
	}
	
	/**
	 * Stores the listener that is passed to the secondary presentation.
	 */
	public void setAnimationListener(SlideAnimator.SlideNavigationListener animationListener) {
		this.animationListener = animationListener;
	}

	/**
	 * Stores the slide index and moves the secondary presentation to it, if one is shown.
	 */
	public void setSlideIndex(int slideIndex) {
		// Stored so that a presentation created later, when a display is added, starts at this
		// slide.
		this.slideIndex = slideIndex;
		if (secondaryPresentation != null) {
			secondaryPresentation.setSlideIndex(slideIndex);
		}
	}

	/**
	 * Shows the current presentation on a secondary display, if there is one.
	 * Returns true when the presentation is shown on a secondary display.
	 */
	public boolean start(boolean fromBeginning, int slideIndex) {
		if (!isDisplayApiAvailable()) {
			return false;
		}

		this.fromBeginning = fromBeginning;
		this.slideIndex = slideIndex;

		showOnSecondaryDisplay();

		// Listen for display events only when a presentation is shown.
		if (secondaryPresentation != null) displayManager.registerDisplayListener(displayListener, null);

		return secondaryPresentation != null;
	}

	/**
	 * Sends the touch to the second screen - if there is one.
	 * Returns true only if there is a second screen and it has handled the touch.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (secondaryPresentation != null) {
			return secondaryPresentation.handleTouchEvent(event);
		}
		return false;
	}

}
