/*
 * Adds an auto-hiding popup toolbar to a file-open activity. A touch-down on the touchable area or
 * on the toolbar itself shows the toolbar and restarts a hide timer, and hideRunnable is posted on
 * _handler after the platform zoom-controls timeout. initToolbar must run after the content view
 * is set and before any show or hide, because it creates both the toolbar reference and
 * hideRunnable.
 */
package com.fenlerel.office.ui;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class ActivityWithToolbar extends FileOpenActivity {

	protected Runnable hideRunnable;
    protected boolean showOnTouch = true;  
	protected boolean toolbarEnabled = true;
	protected Rect touchExcludeRect = null;
	/**
	 * Handles no messages; it only carries the delayed hideRunnable on the thread that created the
	 * activity.
	 */
	protected Handler _handler = new Handler() {
		public void handleMessage(Message msg) {
        }
    };

	protected PopupToolbar toolbar;

	protected void showToolbar() {
		if (toolbarEnabled && toolbar != null) {
			if (toolbar.getVisibility() == View.GONE) {
				toolbar.show();
				toolbar.requestFocus();
			}
			// This is reached even when the toolbar is already visible, so each touch pushes the
			// auto-hide further away.
			scheduleToolbarHide();
		}
	}

	/**
	 * Cancels any pending hide and runs it at once if the toolbar is on screen; hideRunnable is
	 * null until initToolbar has run.
	 */
	protected void hideToolbarNow() {
		_handler.removeCallbacks(hideRunnable);

		if (toolbar != null && toolbar.isShown()) {
			hideRunnable.run();
		}
	}

	protected void scheduleToolbarHide() {
		// Removing first ensures at most one hide is pending, so the timeout always counts from
		// the latest touch.
		_handler.removeCallbacks(hideRunnable);
		_handler.postDelayed(hideRunnable, ViewConfiguration.getZoomControlsTimeout());
	}

	public void setToolbarEnabled(boolean enabled) {
		toolbarEnabled = enabled;
		if (!toolbarEnabled && toolbar != null && toolbar.isShown()) {
			_handler.removeCallbacks(hideRunnable);
			toolbar.hide();
		}
	}
	
	public Handler getHandler() {
		return _handler;
	}
	
	protected void setTouchExcludeRect(Rect rect) {
		touchExcludeRect = rect;
	}

	/**
	 * The view with toolbarTouchableId may be missing, in which case only touches on the toolbar
	 * itself show it.
	 */
	public void initToolbar(final int toolbarId, final int toolbarLayoutId, final int toolbarTouchableId) {
		toolbar = (PopupToolbar) findViewById(toolbarId);
		toolbar.setLayoutResource(toolbarLayoutId);

		View main = findViewById(toolbarTouchableId);

		ToolbarTouchListener listener = new ToolbarTouchListener();

		if (main != null)
			main.setOnTouchListener(listener);

		toolbar.setTouchListener(listener);

		hideRunnable = new Runnable() {
			public void run() {
				toolbar.hide();
			}
		};

	}
	class ToolbarTouchListener implements View.OnTouchListener, PopupToolbar.ToolbarListener
	{
		public boolean onTouch(View v, MotionEvent event) {
			// Touches inside the excluded rectangle never show the toolbar. Returning false in
			// every case lets the underlying view still handle the touch.
			if (touchExcludeRect != null && touchExcludeRect.contains((int) event.getX(), (int) event.getY()))
				return false;
			if ( !showOnTouch )
				return false;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				showToolbar(); 
			return false;
		}

		public void onToolbarTouch(MotionEvent event) {
			if ( !showOnTouch )
				return;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				showToolbar();
		}
	}
}
