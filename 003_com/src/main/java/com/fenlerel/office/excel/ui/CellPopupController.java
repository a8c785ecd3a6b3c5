/*
 * Shows a small floating bar of four buttons over the spreadsheet table and hides it by itself
 * after three seconds. showAtSelection builds the popup once through createPopup, places it from
 * the table view's drag values and its position on screen, and starts a Timer whose HideTask hops
 * back to the UI thread to call hidePopup. Touches on the buttons pause that countdown and restart
 * it on release, and a click hides the popup before handing the work to the viewer. The viewer is
 * held through a WeakReference, so the steps that need it can find it gone and rely on catching
 * the failure.
 */
package com.fenlerel.office.excel.ui;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fenlerel.office.AppResources.AppDrawables;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.Selection;
import com.fenlerel.office.excel.tableView.TableView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class CellPopupController implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Runs on the Timer's own thread, so it posts hidePopup to the UI thread; if the viewer has
	 * been collected, getExcelViewer returns null and the exception is swallowed.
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
	private int[] anchorLocation = new int[2];
	private View popupView = null;
	/**
	 * Set by showAtSelection and cleared by hidePopup; it does not see a dismissal made by the
	 * PopupWindow itself.
	 */
	private boolean popupShown = false;

	public CellPopupController(ExcelViewer excel) {
		_excelRef = new WeakReference<ExcelViewer>(excel);
	}
	
	private View getFormatButton() {
		return popupView.findViewById(AppViewIds.cell_popup_format);
	}
	
	/**
	 * Cancelling first means only the most recent three-second countdown can fire, however often
	 * this is called.
	 */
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
	 * Needs a live viewer for its inflater; the popup is neither focusable nor dismissed by
	 * outside touches, so the table keeps receiving input while it is up.
	 */
	private void createPopup() {
		LayoutInflater inflater =  getExcelViewer().getLayoutInflater();
		popupView = inflater.inflate(AppLayouts.cell_popup, null, false);
				
		popupWindow = new PopupWindow(popupView, 
										LayoutParams.WRAP_CONTENT, 
										LayoutParams.WRAP_CONTENT, 
										false);
		
		// Measuring with unspecified specs gives the content a measured size before its first
		// layout, which showAtSelection falls back on while the real width and height are still
		// zero.
		popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				
		popupWindow.setOutsideTouchable(false);
				
		View cutButton = getCutButton();
		cutButton.setOnClickListener(this);
		cutButton.setOnTouchListener(this);
		cutButton.setBackgroundResource(AppDrawables.cell_popup_first_button_bg);
		
		View copyButton = getCopyButton();
		copyButton.setOnClickListener(this);
		copyButton.setOnTouchListener(this);
		copyButton.setBackgroundResource(AppDrawables.cell_popup_middle_button_bg);
		
		View pasteButton = getPasteButton();
		pasteButton.setOnClickListener(this);
		pasteButton.setOnTouchListener(this);
		pasteButton.setBackgroundResource(AppDrawables.cell_popup_middle_button_bg);
		
		View formatButton = getFormatButton();
		formatButton.setOnClickListener(this);
		formatButton.setOnTouchListener(this);
		formatButton.setBackgroundResource(AppDrawables.cell_popup_last_button_bg);
	}
	
	private View getCutButton() {
		return popupView.findViewById(AppViewIds.cell_popup_cut);
	}

	private View getCopyButton() {
		return popupView.findViewById(AppViewIds.cell_popup_copy);
	}
	
	private View getPasteButton() {
		return popupView.findViewById(AppViewIds.cell_popup_paste);
	}
	
	private ExcelViewer getExcelViewer() {
		return _excelRef == null ? null : _excelRef.get();
	}
	
	/**
	 * Any earlier popup is dismissed first, so a second call moves the bar rather than stacking a
	 * new window; any failure leaves it hidden.
	 */
	public void showAtSelection() {
		try	{
			hidePopup();
			if (popupWindow == null) 
				createPopup();
			if (popupWindow == null)
				return;

			ExcelViewer excel = getExcelViewer();
			TableView tv = excel.getTableView();
			Selection selection = tv.getCurrentSelection();
			
			View formatBtn = getFormatButton();
			// Formatting is offered only for ordinary ranges, not when whole rows or whole columns
			// are selected.
			boolean disabledFormat = selection.isAllColumns() || selection.isAllRows();
			
			if (disabledFormat)
				formatBtn.setVisibility(View.GONE);
			else
				formatBtn.setVisibility(View.VISIBLE);
			
			// Before the window has been laid out these are zero, so the measured size is used
			// instead.
			int popupw = popupWindow.getContentView().getWidth();
			int popuph = popupWindow.getContentView().getHeight();
			if (popupw == 0 || popuph == 0)
				popupWindow.getContentView().measure(0, 0);			
			if (popupw == 0)
				popupw = popupWindow.getContentView().getMeasuredWidth();
			if (popuph == 0)
				popuph = popupWindow.getContentView().getMeasuredHeight();
			
			// Negative drag values are clamped to zero before being shifted by the table view's
			// screen position.
			int x = tv.getDragRow();
			int y = tv.getDragCol();
			
			if (x < 0) x = 0;
			if (y < 0) y = 0;
			
			anchorLocation[0] = 0;
			anchorLocation[1] = 0;
			tv.getLocationOnScreen(anchorLocation);
			
			// Worked example: drag values 50 and 300, table at screen (10, 200), popup 100 by 41
			// gives x = 50 + 10 - 50 = 10 and y = 300 + (200 - 61.5) = 438.5, truncated to 438 by
			// the compound assignment, so the bar sits one and a half heights above the point and
			// is centred on it.
			x += anchorLocation[0];
			y += (anchorLocation[1] - popuph * 1.5);
			x -= popupw / 2;
			
			RelativeLayout mainLayout = excel.getMainLayout();			
			// Gravity 0 makes x and y plain offsets from the top-left of the main layout's window.
			popupWindow.showAtLocation(mainLayout, 0, x, y);
			popupShown = true;
			startHideTimer();
			
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Safe to call when nothing is shown: dismiss is skipped if the popup was never built, and the
	 * timer is stopped either way.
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
	
	public boolean isPopupShown() {
		return popupShown;
	}
	
	
	/**
	 * The popup is hidden before the action runs, so an action that opens its own UI does not sit
	 * under the bar.
	 */
	public void onClick(View v) {
		if (v != null)
			try	{
				System.gc();
				hidePopup();
				ExcelViewer excel = getExcelViewer();
				
				// Each of the first three buttons turns drag mode off before its viewer call; the
				// format button leaves drag mode unchanged and starts the table filter.
				if (v == getCutButton()) {
					excel.getTableView().setDragMode(false);
					excel.saveDocument();
				} else if (v == getCopyButton()) {
					excel.getTableView().setDragMode(false);
					excel.writeWorkbook();
				} else if (v == getPasteButton()) {
					excel.getTableView().setDragMode(false);
					excel.loadWorkbook();
				} else if (v == getFormatButton()) {
					excel.getTableView().startTableFilter();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
	}

	/**
	 * Pressing a button stops the countdown so the bar cannot vanish under the finger; release or
	 * cancel starts a fresh three seconds.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				cancelHideTimer();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startHideTimer();
				break;
		}
		
		// Returning false lets the view go on to handle the touch, so onClick still fires.
		return false;
	}
	
}
