/*
 * Shows a floating bar of cell actions (cut, copy, paste, auto fill, open link, call) above the
 * touch point in the sheet view of an ExcelViewer that is held only weakly. showPopup builds the
 * window lazily on first use, then decides for the current selection which optional buttons
 * appear. Auto fill is hidden for whole-row or whole-column selections. Open link appears only for
 * a single cell with a hyperlink, and call only for a single cell whose format passes
 * CellNumberDialog.isPhoneFormat and yields non-empty text. Those two steps fill the lastButton,
 * hyperlink, cellText and isPlainText fields, which onClick reads after it closes the popup.
 */
package com.fenlerel.office.excel.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.Selection;
import com.fenlerel.office.excel.tableView.TableView;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;

public class CellSelectionPopup implements OnClickListener, OnTouchListener
{
	/**
	 * Created once by createPopup and reused by every later showPopup call; dismissPopup hides it
	 * but never clears it.
	 */
	private PopupWindow popupWindow = null;
	/**
	 * Reused buffer for the table view's on-screen origin, filled by getLocationOnScreen in
	 * showPopup.
	 */
	private int[] screenLocation = new int[2];
	private View popupView = null;
	/**
	 * Rightmost visible button of the bar, which gets the popup_buttons_right background unless
	 * the call button is shown after it.
	 */
	private View lastButton;
	/**
	 * Set by this class on show and on dismiss, unlike isShown, which asks the window itself.
	 */
	private boolean popupShowing = false;
	
	/**
	 * A weak reference does not keep the viewer from being garbage collected; getExcelViewer then
	 * returns null.
	 */
	private WeakReference<ExcelViewer> _excelRef = null;
	
	public CellSelectionPopup(ExcelViewer excelViewer)
	{
		_excelRef = new WeakReference<ExcelViewer>(excelViewer);
	}
	
	private ExcelViewer getExcelViewer(){
		return _excelRef == null ? null : _excelRef.get();
	}

	public void dismissPopup()
	{
		try
		{
			if (popupWindow != null)
				popupWindow.dismiss();
			
			// Cleared even when no window exists yet, so the flag is reset on every call.
			popupShowing = false;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean isShown()
	{
		return popupWindow == null ? false : popupWindow.isShowing();
	}
	
	public boolean isPopupShowing()
	{
		return popupShowing;
	}

	/**
	 * Link of the single selected cell as set by updateHyperlinkState, or null; used by the open
	 * link button.
	 */
	private org.apache.poi.hssf.a.e.a hyperlink;
	
	/**
	 * Text of a phone-formatted single cell, or null; used by the call button.
	 */
	private String cellText;
	/**
	 * False when the cell's format passes isQuotedPhoneFormat, which makes onClick use a tel: view
	 * intent instead of PhoneCallHelper.dial.
	 */
	private boolean isPlainText;
	
	private void createPopup()
	{
		// Needs a live viewer; the view is inflated without a parent, so the window's WRAP_CONTENT
		// size applies.
		LayoutInflater inflater = getExcelViewer().hostActivity.getLayoutInflater();
        popupView = inflater.inflate(AppResources.LayoutIds.excel_popup_bar, null, false);
        popupWindow	= new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT, false);
        // Measuring up front gives measured sizes that showPopup can use before the first layout
        // pass.
        popupView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        popupWindow.setOutsideTouchable(false);
        
        // Every button shares this object as click and touch listener; these backgrounds are only
        // defaults, since each showPopup reassigns the right end of the row, while cut always
        // stays the left end.
        View cutButton = getCutButton();
		cutButton.setOnClickListener(this);
		cutButton.setOnTouchListener(this);
		cutButton.setBackgroundResource(AppResources.DrawableIds.popup_buttons_left);
		
		View copyButton = getCopyButton();
		copyButton.setOnClickListener(this);
		copyButton.setOnTouchListener(this);
		copyButton.setBackgroundResource(AppResources.DrawableIds.popup_buttons_center);

		View pasteButton = getPasteButton();
		pasteButton.setOnClickListener(this);
		pasteButton.setOnTouchListener(this);
		pasteButton.setBackgroundResource(AppResources.DrawableIds.popup_buttons_center);
		
		View autoFillButton = getAutoFillButton();
		autoFillButton.setOnClickListener(this);
		autoFillButton.setOnTouchListener(this);
		autoFillButton.setBackgroundResource(AppResources.DrawableIds.popup_buttons_center);
		
		View openLinkButton = getOpenLinkButton();
		openLinkButton.setOnClickListener(this);
		openLinkButton.setOnTouchListener(this);
		openLinkButton.setBackgroundResource(AppResources.DrawableIds.popup_buttons_center);
		
		View callButton = getCallButton();
		callButton.setOnClickListener(this);
		callButton.setOnTouchListener(this);
		// Call starts as the right end; updateCellText later hides it or keeps it last.
		callButton.setBackgroundResource(AppResources.DrawableIds.popup_buttons_right);
	}
	
	private View getCutButton()
	{
		return popupView.findViewById(AppResources.IdRes.popup_cut);
	}
	
	private View getCopyButton()
	{
		return popupView.findViewById(AppResources.IdRes.popup_copy);
	}
	
	private View getPasteButton()
	{
		return popupView.findViewById(AppResources.IdRes.popup_paste);
	}
	
	private View getAutoFillButton()
	{
		return popupView.findViewById(AppResources.IdRes.popup_auto_fill);
	}
	
	private View getCallButton()
	{
		return popupView.findViewById(AppResources.IdRes.popup_call_phone);
	}
	
	private View getOpenLinkButton()
	{
		return popupView.findViewById(AppResources.IdRes.popup_open_link);
	}
	
	/**
	 * Hides any open popup first, so each call re-shows the bar at the current touch point.
	 */
	public void showPopup() {
		try {
			dismissPopup();
			
			if (popupWindow == null)
				createPopup();
			
			if (popupWindow == null) {
				return;
			}
			
			ExcelViewer excelViewer = getExcelViewer();
			TableView tableView = excelViewer.getTableView();
			Selection selection = tableView.getActiveTouchSelection();
	
			//enable/disable autofill button
			View autoFillButton = getAutoFillButton();
	
			if (selection.spansAllColumns() || selection.spansAllRows()) {
				autoFillButton.setVisibility(View.GONE);
			} else {
				autoFillButton.setVisibility(View.VISIBLE);			
			}
	
			// Must run before updateCellText, because it picks lastButton, whose background
			// updateCellText then adjusts.
			updateHyperlinkState(selection);
			updateCellText(tableView, selection); //phone
	
			// Before the first show the content view has no layout size, so the measured size is
			// used instead.
			int width = (int) popupWindow.getContentView().getWidth();
			int height = (int) popupWindow.getContentView().getHeight();
			if (width == 0 || height == 0) {
				popupWindow.getContentView().measure(android.view.View.MeasureSpec.UNSPECIFIED, android.view.View.MeasureSpec.UNSPECIFIED);
			}
			width = (width == 0) ? (int) popupWindow.getContentView().getMeasuredWidth()
					: (int) popupWindow.getContentView().getWidth();
			height = (height == 0) ? (int) popupWindow.getContentView().getMeasuredHeight()
					: (int) popupWindow.getContentView().getHeight();
	
			// The touch position is relative to the table view; negative values are clamped to 0
			// before the view's screen origin is added.
			int px = tableView.getMoveUpPositionX();
			int py = tableView.getMoveUpPositionY();
	
			px = px < 0 ? 0 : px;
			py = py < 0 ? 0 : py;
	
			screenLocation[0] = 0;
			screenLocation[1] = 0;
			
			tableView.getLocationOnScreen(screenLocation);
	
			// Centres the bar on the touch point and lifts it by one and a half bar heights: view
			// origin (0, 100), touch (200, 300) and a 240×60 bar give px = 200 − 120 = 80 and py =
			// 100 + 300 − 90 = 310.
			px = screenLocation[0] + px;
			py = (int) (screenLocation[1] + py - (height * 1.5));
			px = px - width / 2;
	
			RelativeLayout root = excelViewer.getRootLayout();
			popupWindow.showAtLocation(root, Gravity.NO_GRAVITY, px, py);
			// If anything above throws, popupShowing stays false from the earlier dismissPopup.
			popupShowing = true;
		}
		catch (Throwable ignored)
		{
		}
	}
	
	/**
	 * Stores in hyperlink the value that fr returns for the selection's top-left cell, but only
	 * when exactly one cell is selected and the sheet's fjs is not null. When a link is found,
	 * open link becomes the right end with auto fill before it, and a non-empty address is toasted
	 * at the top right. Otherwise open link is hidden and auto fill becomes the right end.
	 */
	private void updateHyperlinkState(Selection selection)
	{
		org.apache.poi.hssf.a.e hyperlinks = getExcelViewer().getTableView().getActiveSheet().bSg().fjs;		
		
		hyperlink = null;

		if (selection.isSingleCell() && hyperlinks != null)
		{
			hyperlink = hyperlinks.fr(selection.top, selection.left);
		}

		if (hyperlink != null)
		{
			getAutoFillButton().setBackgroundResource(AppResources.DrawableIds.popup_buttons_center);
			getOpenLinkButton().setVisibility(View.VISIBLE);
			getOpenLinkButton().setBackgroundResource(AppResources.DrawableIds.popup_buttons_right);
			lastButton = getOpenLinkButton();
			
			String address = hyperlink.getAddress();
			if (address != null && address.length() > 0)
			{
				Toast toast = Toast.makeText(getExcelViewer().getActivity(), hyperlink.getAddress(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
				
				toast.show();				
			}
		}
		else
		{
			getAutoFillButton().setBackgroundResource(AppResources.DrawableIds.popup_buttons_right);
			getOpenLinkButton().setVisibility(View.GONE);
			lastButton = getAutoFillButton();
		}
	}

	/**
	 * For a single cell whose format string passes isPhoneFormat, formats the cell into cellText.
	 * If that text is non-empty, call is shown as the new right end and lastButton becomes a
	 * centre piece; in every other case call is hidden. Errors are swallowed, which leaves the
	 * fields as reset at the start.
	 */
	private void updateCellText(TableView tableView, Selection selection)
	{
		try
		{
			cellText = null;
			isPlainText = true;
	
			// The cell is read before the single-cell check and is null-checked below.
			org.apache.poi.hssf.usermodel.j cell = tableView.getCellAt(selection.top, selection.left);
		
		
			if (selection.isSingleCell() && cell != null)
			{
				// The string derived from the cell's bOR value decides both whether the cell
				// counts as a phone number and whether it is quoted.
				String fontName = org.apache.poi.hssf.usermodel.ao.j(cell.bOR());
				if (CellNumberDialog.isPhoneFormat(fontName))
					cellText = (new HSSFDataFormatter()).k(cell);
	
				if (cellText != null && cellText.length() > 0)
				{
					if (CellNumberDialog.isQuotedPhoneFormat(fontName))
						isPlainText = false;
					
					lastButton.setBackgroundResource(AppResources.DrawableIds.popup_buttons_center);
					getCallButton().setVisibility(View.VISIBLE);
				}
				else
				{
					lastButton.setBackgroundResource(AppResources.DrawableIds.popup_buttons_right);
					getCallButton().setVisibility(View.GONE);
				}
			}
			else
			{
				lastButton.setBackgroundResource(AppResources.DrawableIds.popup_buttons_right);
				getCallButton().setVisibility(View.GONE);
			}
		}
		catch (Throwable e)
		{
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		
		try
		{
			System.gc();
			// The popup closes before dispatch; buttons are matched by identity against views
			// looked up again in popupView.
			dismissPopup();
			
			ExcelViewer excelViewer = getExcelViewer();
			if (v == getCutButton()){
				// Selection mode is turned off before cut, copy and paste, but not before auto
				// fill.
				excelViewer.getTableView().setSelectionMode(false);			
				excelViewer.cutSelection();
			}
			else if (v == getCopyButton()){
				excelViewer.getTableView().setSelectionMode(false);			
				excelViewer.copySelection();
			}
			else if (v == getPasteButton()){	
				excelViewer.getTableView().setSelectionMode(false);			
				excelViewer.pasteSelection();
			}
			else if (v == getAutoFillButton())
			{
				excelViewer.getTableView().startSortMerge();
			}
			else if (v == getCallButton())
			{
				// isPlainText and cellText come from the last updateCellText, that is, from the
				// cell selected when the popup was shown.
				if (isPlainText)
				{
					PhoneCallHelper.dial(excelViewer, cellText);
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("tel:" + cellText));
					
					getExcelViewer().startActivity(intent);
				}					
			}
			else if (v == getOpenLinkButton())
			{
				openHyperlink(hyperlink);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Acts by link type. Type 0 opens a non-empty address with a view intent. Type 1 opens an
	 * existing local file only when a MIME type is known for its extension, and otherwise does
	 * nothing. Type 2 resolves the address against the workbook and moves to that sheet. Any other
	 * type is ignored.
	 */
	private void openHyperlink(org.apache.poi.hssf.a.e.a hyperlink)
	{
		if (hyperlink != null)
		{
			String address = hyperlink.getAddress();
			
			ExcelViewer excelViewer = getExcelViewer();
			TableView tableView = excelViewer.getTableView();
			
	        switch(hyperlink.getType())
	        {
	        case 0: // web address
	        {
	        	if (address != null && address.length() != 0)
	        	{
	        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
					excelViewer.startActivity(intent);
	        	}
	
	        	break;
	        }
	        case 1: // local file
	        {
	        	File file = new File(address);
	            if (file.exists())
	            {
	            	String extension = MimeTypeMap.getFileExtensionFromUrl(address);
	            	
					if (extension != null) {
						String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	
						if (mimetype != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
					        intent.setDataAndType(Uri.fromFile(file), mimetype);
							excelViewer.startActivity(intent);
						}
					}
	            }
	
	            break;
	        }
	        case 2: // cell range inside the workbook
	        {
	        	final org.apache.poi.hssf.b.b sheetRange = org.apache.poi.hssf.b.b.b(address, getExcelViewer().getWorkbook());
	        	if (sheetRange != null)
	            {
	            	int tab = sheetRange.bTu();
	            	// A value of -1 from bTu leaves the current sheet and layout unchanged.
	            	if (tab != -1)
	            	{
	            		excelViewer.selectSheet(tab);
	            		excelViewer.setActiveTab(tab);
	            		// The range's first pair of values is passed again as the last two
	            		// arguments.
	            		tableView.updateLayout(sheetRange.bDa(), sheetRange.bCd(), sheetRange.bDb(), sheetRange.bCe(), sheetRange.bDa(), sheetRange.bCd());
	            		tableView.postInvalidate();
	            	}
	            }
	
	            break;
	        }
	        }	
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the click listener still gets the tap.
		return false;
	}
}
