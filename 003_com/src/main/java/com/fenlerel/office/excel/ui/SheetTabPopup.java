/*
 * Shows a two-option list popup above a sheet tab, with a pointer graphic under it, and hides it
 * after three seconds or on a touch outside. showAtPosition builds the popup once, centres it
 * above the given point, keeps it between the screen's left edge and the active tab's left edge
 * while shifting the pointer by the overshoot, and plays a slide-and-fade animation. A tap on
 * either option calls the matching SheetTabListener method and hides the popup; the listener and
 * the viewer are both held weakly.
 */
package com.fenlerel.office.excel.ui;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.excel.ExcelViewer;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SheetTabPopup implements View.OnTouchListener, AdapterView.OnItemClickListener {
	
	protected interface SheetTabListener {
		void onFirstOptionSelected();
		void onSecondOptionSelected();
	}

	/**
	 * Fires on the Timer thread and posts hidePopup to the UI thread; a collected viewer causes an
	 * exception that is swallowed.
	 */
	protected class HideTask extends TimerTask {
		public void run() {
			try	{
				getExcelViewer().runOnUiThread(new Runnable() {
					public void run() {
						hidePopup();
					}
				});				 
			} catch (Throwable t) {}
		}
	}
	
	private  WeakReference<ExcelViewer> _excelRef = null;
	private PopupWindow popupWindow = null;
	private Timer hideTimer = null;
	private View popupView = null;
	private boolean popupShown = false;
	/**
	 * Reused by onTouch to avoid a new Rect per touch event.
	 */
	private Rect drawingRect = new Rect();
	/**
	 * Built on the first showing and reused afterwards, so it keeps the popup height measured at
	 * that time.
	 */
	private AnimationSet slideAnimation = null;
	/**
	 * Held weakly so the popup does not keep the listener alive. If it is collected, get() yields
	 * null and onItemClick skips the call.
	 */
	private WeakReference<SheetTabListener> _listener = null;

	public SheetTabPopup(ExcelViewer excel) {
		_excelRef = new WeakReference<ExcelViewer>(excel);
	}
	
	private SheetTabPopupPointer getSheetTabPointer()	{
		return (SheetTabPopupPointer) popupView.findViewById(AppViewIds.sheet_tab_pointer);
	}

	private ListView getSheetListView() {
		return (ListView) popupView.findViewById(AppViewIds.sheet_tab_list);
	}
	
	private void startHideTimer() {
		cancelHideTimer();
		
		hideTimer = new Timer();
		hideTimer.schedule(new HideTask(), 3000);		
	}
	
	private void cancelHideTimer() {
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer.purge();
			hideTimer = null;
		}
	}
	
	/**
	 * Unlike the cell popup this window is focusable and dismissed by outside touches, and every
	 * touch passes through onTouch first; the empty BitmapDrawable gives the window the background
	 * that PopupWindow needs for outside touches to close it.
	 */
	private void createPopup() {
		LayoutInflater inflater =  getExcelViewer().getLayoutInflater();
		popupView = inflater.inflate(AppLayouts.sheet_tab_popup, null, false);
		
		popupWindow = new PopupWindow(popupView, 
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				false);
		
		popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setTouchInterceptor(this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		ExcelViewer excel = getExcelViewer();
		ListView listView = getSheetListView();
		
		// ArrayAdapter reports each row's position as its id, which is what onItemClick switches
		// on: 0 is the first option, 1 the second.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(excel, AppLayouts.sheet_tab_popup_item, AppViewIds.sheet_tab_item_text);
		adapter.add(excel.getString(AppStrings.sheet_tab_first_option));
		adapter.add(excel.getString(AppStrings.sheet_tab_second_option));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Slides the content up from popuph pixels below its place while fading it in, both over 240
	 * ms.
	 */
	private void startSlideAnimation(int popuph) {

		try {
			if (slideAnimation == null) {
				slideAnimation = new AnimationSet(true);
				TranslateAnimation anim = 
						new TranslateAnimation(
								Animation.ABSOLUTE, 0,	Animation.ABSOLUTE, 0, 
								Animation.ABSOLUTE, popuph,	Animation.ABSOLUTE, 0);				
				long duration = 240;
				anim.setDuration(duration);
				slideAnimation.addAnimation(anim);
				
				AlphaAnimation anim1 = new AlphaAnimation(0, 1);
				anim1.setDuration(duration);
				slideAnimation.addAnimation(anim1);
			}
		} catch (Throwable t) {}
	}

	private ExcelViewer getExcelViewer() {
		return _excelRef == null ? null : _excelRef.get();
	}
	
	/**
	 * Can be called when nothing is shown; it also stops any pending hide timer.
	 */
	public void hidePopup()	{
		try	{
			if (popupWindow != null)
				popupWindow.dismiss();
			popupShown = false;
			cancelHideTimer();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public void setListener(SheetTabListener listener) {
		if (listener == null) {
			_listener = null;
		}
		_listener = new WeakReference<SheetTabPopup.SheetTabListener>(listener);
	}

	/**
	 * Reads the window itself, so it is false after an outside touch closes the popup even though
	 * popupShown may still be true.
	 */
	public boolean isShown() {
		return popupWindow == null ? false : popupWindow.isShowing();
	}
	
	/**
	 * The popup is hidden after the listener returns; if the listener was collected, the popup is
	 * still hidden.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		switch ((int) id) {
		case 0:
			try{
				SheetTabListener listener = _listener == null ? null : _listener.get();
				if (listener != null)
					listener.onFirstOptionSelected();
				hidePopup();
			} catch(Throwable t){}			
			break;
		case 1:
			try{
				SheetTabListener listener = _listener == null ? null : _listener.get();
				if (listener != null)
					listener.onSecondOptionSelected();
				hidePopup();
			} catch(Throwable t){}			

			break;
		default:
			break;
		}
		
	}

	/**
	 * Only a press outside the content's drawing rectangle closes the popup; returning false keeps
	 * the normal touch handling going.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (popupView != null) {
			if (v == popupView) {
				try	{
					popupView.getDrawingRect(drawingRect);
					int action = event.getAction() & MotionEvent.ACTION_MASK;
					int y = (int) event.getY();
					int x = (int) event.getX();
					switch (action)	{
						case MotionEvent.ACTION_DOWN:
							if (!drawingRect.contains(x, y))
								hidePopup();
							break;
					}
					
				} catch (Throwable t) {
					
				}			
			}
		}
		return false;
	}
	
	
	/**
	 * x and y are the point the popup should sit over and point at, and activeTabLeft is the
	 * right-hand limit for the popup's left edge plus its width.
	 */
	public void showAtPosition(int x, int y, int activeTabLeft) {
		try	{
			hidePopup();
			if (popupWindow == null) 
				createPopup();
			if (popupWindow == null)
				return;

			// Zero until the window has been laid out, so the measured size stands in on the first
			// showing.
			int popupw = popupWindow.getContentView().getWidth();
			int popuph = popupWindow.getContentView().getHeight();
			if (popupw == 0 || popuph == 0)
				popupWindow.getContentView().measure(0, 0);			
			if (popupw == 0)
				popupw = popupWindow.getContentView().getMeasuredWidth();
			if (popuph == 0)
				popuph = popupWindow.getContentView().getMeasuredHeight();
			
			startSlideAnimation(popuph);
			
			// Centres the popup horizontally on x and puts its bottom edge at y.
			x -= popupw / 2;
			y -= popuph;
			
			// Worked examples with a popup 100 wide and activeTabLeft 500 (so maxx is 400): x = 30
			// becomes -20, so the pointer offset is -20 and x is 0; x = 480 becomes 430, so the
			// offset is 30 and x is 400; values in between keep the pointer centred.
			int maxx = activeTabLeft - popupw;
			if (x < 0) {
				getSheetTabPointer().setPointerOffset(x);
				x = 0;
			} else if (x > maxx) {
				x -= maxx;
				getSheetTabPointer().setPointerOffset(x);
				x = maxx;
			} else {
				getSheetTabPointer().setPointerOffset(0);
			}
			
			// Only the top edge is clamped; a popup taller than y is pinned to the top of the
			// window.
			if (y < 0)
				y = 0;
			
			RelativeLayout mainLayout = getExcelViewer().getMainLayout();			
			// The animation is started on the content just before the window is shown, so it plays
			// as the popup appears.
			if (slideAnimation != null)
				popupWindow.getContentView().startAnimation(slideAnimation);
			popupWindow.showAtLocation(mainLayout, 0, x, y);
			popupShown = true;
			startHideTimer();
			
		} catch (Throwable t) {}
	}


}
