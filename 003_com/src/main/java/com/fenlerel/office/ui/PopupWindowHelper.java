/*
 * Wraps a PopupWindow built from an inflated layout whose direct children act as menu items.
 * showAt restyles the visible children as first, middle, last or single items, shows the window
 * and schedules it to hide after 3 seconds. Each touch on an item restarts that timer at 4
 * seconds. When the timer fires, the window is hidden and the optional DismissCallback is called;
 * hide and dismiss close the window directly without calling it.
 */
package com.fenlerel.office.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.fenlerel.office.AppResources;

public class PopupWindowHelper {
	
	private PopupWindow popupWindow;
	
	/**
	 * Posted on _handler as the auto-hide timer. It calls the dismiss callback even when the
	 * window is already closed.
	 */
	private Runnable hideRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (isShown()) {
				hide();
			}
			
			if (dismissCallback != null) {
				dismissCallback.onDismiss();
			}
		}
	};
	
	/**
	 * Used only to post and cancel hideRunnable. It is bound to the thread that constructs this
	 * helper, so that thread needs a Looper.
	 */
	private Handler _handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
		}
	};
	
	public static interface DismissCallback {
		public void onDismiss();
	}
	
	DismissCallback dismissCallback;

	public PopupWindowHelper(int layoutId, Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	  	// Inflated without a parent, so the layout's root becomes the popup content; that root
	  	// must be a ViewGroup for the casts below to work.
	  	View contentView = inflater.inflate(layoutId, null, false);
        popupWindow = new PopupWindow(contentView , ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // Measured once with an unspecified size, so the content has measured dimensions before it
        // is first shown.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(false);
	}
	
	/**
	 * Applies the same listener to every direct child of the content root, including hidden ones.
	 */
	public void setChildClickListener(View.OnClickListener clickListener) {
		View contentView = popupWindow.getContentView();
        ViewGroup vg = (ViewGroup) contentView;
        for (int i=0; i<vg.getChildCount(); i++) {
        	vg.getChildAt(i).setOnClickListener(clickListener);
        }
	}
	
	public void setDismissCallback(DismissCallback callback) {
		dismissCallback = callback;
	}
	
	public void showAt(View parent, int x, int y, int grv) {
		// Any earlier showing is closed before the item backgrounds are redone.
		popupWindow.dismiss();
		View contentView = popupWindow.getContentView();
        ViewGroup vg = (ViewGroup) contentView;
        View firstChild = null, lastChild = null;
        boolean first = true;
        
        for (int i=0; i<vg.getChildCount(); i++) {
        	View child = vg.getChildAt(i);
			
			// Only visible children are styled. With three visible items A, B and C, A gets the
			// first background, B the middle one and C the last one; a single visible item gets
			// the single background.
			if (child.getVisibility() == View.VISIBLE) {
				if (first) {
					first = false;
					child.setBackgroundResource(AppResources.AppDrawables.popupItemFirst);
					firstChild = child;
				} else {
					child.setBackgroundResource(AppResources.AppDrawables.popupItemMiddle);
					lastChild = child;
				}
				
				// We need this listener in order to hide the popup menu after X seconds 
				child.setOnTouchListener(touchListener);
			}
        }
        
        // If no child is visible, the popup stays closed and no timer is set.
        if (firstChild != null) {
        	if (lastChild != null) { 
        		lastChild.setBackgroundResource(AppResources.AppDrawables.popupItemLast);
        	} else {
        		firstChild.setBackgroundResource(AppResources.AppDrawables.popupItemSingle);
        	}
        } else {
        	// Empty layout => don't show!
        	return;
        }
        
        popupWindow.showAtLocation(parent, grv, x, y);
        
        // Hide the popup menu after X seconds
        _handler.removeCallbacks(hideRunnable);
        // The pending runnable is removed first, so only the timer from the latest show is active.
        _handler.postDelayed(hideRunnable, 3000);
	}
	
	public void setItemVisibility(int id, int visibility) {
		View contentView = popupWindow.getContentView();
		// The id must exist inside the content view, because the lookup result is used without a
		// null check.
		contentView.findViewById(id).setVisibility(visibility);
	}
	
	public void dismiss() {
		if (isShown()) {
			popupWindow.dismiss();
		}
	}
	
	public View getContentView() {
		return popupWindow.getContentView();
	}
	
	public void hide() {
		// This also cancels the pending auto-hide. dismiss leaves the timer pending, so the
		// callback still runs later.
		if (popupWindow != null && isShown()) {
			popupWindow.dismiss();
			_handler.removeCallbacks(hideRunnable);
		}
	}
	
	public boolean isShown() {
        return popupWindow.isShowing();
	}
	
	/**
	 * Attached to every visible item each time showAt runs.
	 */
	PopupTouchListener touchListener = new PopupTouchListener();
	
	/**
	 * The only reason we want this listener is to be able to hide the popup after X seconds
	 *
	 */
	class PopupTouchListener implements View.OnTouchListener {
		/**
		 * We just check if we should hide the popup after Xms and allow others to capture this event
		 */
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Returning false lets the item's own click handling still receive the touch.
			_handler.removeCallbacks(hideRunnable);
            _handler.postDelayed(hideRunnable, 4000);
			return false;
		}
	}
 
}
