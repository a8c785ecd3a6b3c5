/*
 * Drives the auto-filter popup panel of the spreadsheet viewer. show(column) fills the action and
 * value lists from the rows below the filter header, then shows and places the panel. The list,
 * button and dialog callbacks turn the user's choice into rule objects, which are passed to
 * ExcelViewer.applyColumnFilter or sortWithWarning. Views are looked up by id on the ExcelViewer,
 * which is held weakly, so init() must run before show() to install adapters, listeners and
 * animations. Panel changes move through a chain of animations, with onAnimationEnd starting the
 * next step. _column, lastRow, filterValues and _x/_y carry state between these calls.
 */
package com.fenlerel.office.excel.ui;

import android.graphics.Rect;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.TableView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.poi.hssf.record.AutoFilterRecord;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;

/**
 * One instance receives list clicks, button clicks, animation ends and dialog results; each
 * handler tells its sources apart by comparing the passed object with the views or animations this
 * class owns.
 */
public class AutoFilterMenu implements View.OnClickListener, Animation.AnimationListener,
		AdapterView.OnItemClickListener, AutoFillDialog.OptionsListener, ValueSourceDialog.ResultListener {
	/**
	 * Held weakly so the menu does not keep the viewer reachable; getExcelViewer and the view
	 * getters below resolve through it.
	 */
	WeakReference<ExcelViewer> _excelRef = null;
	/**
	 * Backs the action list: five fixed commands at positions 0-4, then the column's distinct
	 * values, then blanks and non-blanks as the last two rows. onMenuItemSelected depends on this
	 * order.
	 */
	private ArrayAdapter<String> actionAdapter = null;
	/**
	 * Backs the multiple-choice value list: position 0 is select all, and later positions hold the
	 * same distinct values as actionAdapter.
	 */
	private ArrayAdapter<String> valueAdapter = null;

	private AnimationSet showAnimation = null;
	private AnimationSet hideAnimation = null;
	private final int longDuration = 280;
	private final int shortDuration = 200;
	private Rect drawingRect = new Rect();
	/**
	 * Sorted distinct display texts of the column, rebuilt by populateValueList and handed to
	 * ValueSourceDialog.
	 */
	private ArrayList<String> filterValues = null;

	/**
	 * Target left and top margins of the panel in pixels; adjustLayoutPosition changes them and
	 * setPosition applies them.
	 */
	private int _x = 0;
	private int _y = 0;
	/**
	 * Column the open panel works on; show sets it before the lists are filled, and every filter
	 * builder here reads it.
	 */
	private int _column = 0;
	/**
	 * Set by the caller; a grown panel is placed so its bottom meets anchorTop, and falls back to
	 * anchorLeft when it cannot fit above.
	 */
	private int anchorTop = 0;
	private int anchorLeft = 0;
	/**
	 * Last data row found by findLastRow, without the 150-row cap used for the value scan; the
	 * filter and sort calls pass it as the end row.
	 */
	private int lastRow = 0;
	private TranslateAnimation moveAnimation = null;
	private AnimationSet fadeInAnimation = null;
	private AnimationSet toListAnimation = null;
	private AnimationSet toMenuAnimation = null;
	private TranslateAnimation buttonSlideAnimation = null;
	private TranslateAnimation slideAnimation = null;

	public AutoFilterMenu(ExcelViewer excelViewer) {
		_excelRef = new WeakReference<ExcelViewer>(excelViewer);
	}

	/**
	 * When the animation exists, the action list is animated away first and onAnimationEnd then
	 * calls showValueList, so the pane switch happens after the fade.
	 */
	private void reopenList() {
		if (toListAnimation != null) {
			getActionList().startAnimation(toListAnimation);
		} else {
			showValueList();
		}
	}

	/**
	 * Same pattern as reopenList, leading to showMenuPanel through onAnimationEnd.
	 */
	private void reopenMenu() {
		if (toMenuAnimation != null) {
			getActionList().startAnimation(toMenuAnimation);
		} else {
			showMenuPanel();
		}
	}

	/**
	 * Swaps the action list for the comparison submenu. The submenu gets the action list's current
	 * drawing height so the panel keeps its size, which is why the action list is measured before
	 * it is set to GONE.
	 */
	private void showMenuPanel() {
		LinearLayout panelLayout = getPanelLayout();
		ListView actionList = getActionList();
		ListView subList = getSubList();

		actionList.getDrawingRect(drawingRect);
		ViewGroup.LayoutParams listParams = subList.getLayoutParams();
		if (listParams != null) {
			listParams.height = drawingRect.height();
			listParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		subList.setVisibility(View.VISIBLE);
		subList.requestLayout();
		subList.requestFocus();
		actionList.setVisibility(View.GONE);
		panelLayout.requestLayout();
		if (fadeInAnimation != null) {
			subList.startAnimation(slideAnimation);
		}
	}

	/**
	 * Swaps the action list for the checkbox value list and restores check marks from the column's
	 * current filter. When that filter has the shape applySelectedValues writes, only its listed
	 * texts are checked; otherwise every row is checked.
	 */
	private void showValueList() {
		LinearLayout panelLayout = getPanelLayout();
		ListView actionList = getActionList();
		ListView valueList = getValueList();
		actionList.getDrawingRect(drawingRect);
		ViewGroup.LayoutParams listParams = valueList.getLayoutParams();
		if (listParams != null) {
			listParams.height = drawingRect.height();
			listParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		TableView tableView = getExcelViewer().getTableView();
		// Keeps one 34 dp row of panel height free beside the list. E.g. panel 600 px, list 580 px
		// and row 68 px leave 20 < 68, so the list shrinks to 600 - 2 - 68 = 530 px.
		int itemHeight = tableView.getZoom().dipToPixels(34);
		panelLayout.getDrawingRect(drawingRect);
		if (drawingRect.height() - listParams.height < itemHeight) {
			listParams.height = drawingRect.height() - 2 - itemHeight;
		}
		valueList.setVisibility(View.VISIBLE);
		valueList.requestLayout();
		valueList.requestFocus();
		int count = valueList.getCount();
		org.apache.poi.hssf.usermodel.w afRecord = tableView.getSheet();
		// Collect the values of an existing plain text filter on this column
		ArrayList value = null;
		// Only a two-entry rule list whose second entry reports aUC() 2, getType() 0 and bkE() 0
		// is read. Any condition that is not type 6 with bkH() 2 discards the collected texts, so
		// the fallback below checks everything.
		if (afRecord != null) {
			ArrayList<org.apache.poi.hssf.usermodel.w.d> filters = afRecord
					.Fm(_column);
			if (filters != null && filters.size() == 2) {
				org.apache.poi.hssf.usermodel.w.d rule = filters.get(1);
				if (rule != null && rule.aUC() == 2) {
					org.apache.poi.hssf.usermodel.w.b cf = (org.apache.poi.hssf.usermodel.w.b) rule;
					if (cf.getType() == 0 && cf.bkE() == 0) {
						int conditionCount = cf.bku();
						if (conditionCount > 0) {
							value = new ArrayList(conditionCount);
							for (int i = 0; i < conditionCount; i++) {
								org.apache.poi.hssf.usermodel.w.c condition = cf.Ft(i);
								if (condition != null) {
									if (condition.getType() == 6
											&& condition.bkH() == 2) {
										String text = condition.bkI();
										if (text != null)
											value.add(text);
									} else {
										value.clear();
										value = null;
										System.gc();
										break;
									}
								}

							}
						}
					}
				}
			}
		}

		// On restore, select all is unchecked and each value row is checked only if its text is in
		// the restored set, by exact, case-sensitive match.
		if (value == null) {
			for (int i = 0; i < count; i++) {
				valueList.setItemChecked(i, true);
			}
		} else {
			valueList.setItemChecked(0, false);
			for (int i = 1; i < count; i++) {
				String itemValue = (String) valueList.getItemAtPosition(i);
				valueList.setItemChecked(i, containsValue(itemValue, value));
			}
		}

		actionList.setVisibility(View.GONE);
		panelLayout.requestLayout();
		// Without the fade the bottom bar appears at once; with it, onAnimationEnd reveals the bar
		// when the fade finishes.
		if (fadeInAnimation != null) {
			valueList.startAnimation(fadeInAnimation);
		} else {
			getBottomBar().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs when the show animation ends. If the panel came out shorter than five 32 dp rows, it
	 * grows to six rows plus 4 px and moves up so its bottom sits at anchorTop. When that would
	 * pass the top edge, it moves up only by the growth, clamped to 0, at anchorLeft. Exceptions
	 * are dropped.
	 */
	private void adjustLayoutPosition() {
		try {
			LinearLayout panelLayout = getPanelLayout();
			panelLayout.getDrawingRect(drawingRect);
			int height = drawingRect.height();
			TableView tableView = getExcelViewer().getTableView();
			int itemHeight = tableView.getZoom().dipToPixels(32);
			if (height < itemHeight * 5) {
				int newHeight = itemHeight * 6 + 4;
				int oldY = _y;
				int oldX = _x;
				// E.g. row 64 px and height 200 < 320 give newHeight 388. An anchorTop of 500
				// gives _y 112, while 300 gives -88, so _y becomes oldY 150 - 188 = -38, clamped
				// to 0.
				_y = anchorTop - newHeight;
				if (_y < 0) {
					_y = oldY - (newHeight - height);
					if (_y < 0) {
						_y = 0;
					}
					_x = anchorLeft;
				}

				ViewGroup.LayoutParams params = panelLayout.getLayoutParams();
				if (params != null) {
					params.height = newHeight;
				}
				// The translation only animates the move; onAnimationEnd then calls
				// setPosition(_x, _y) so the new margins stay in place once the animation is over.
				moveAnimation = new TranslateAnimation(
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, _x - oldX,
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, _y - oldY);
				moveAnimation.setAnimationListener(this);

				moveAnimation.setDuration(longDuration);
				panelLayout.startAnimation(moveAnimation);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Removes the column's filter only when Fs(_column) returns true, passing a null rule list
	 * with aXA() as the last row; errors go to reportError.
	 */
	private void clearFilter() {
		ExcelViewer excelViewer = getExcelViewer();
		try {
			org.apache.poi.hssf.usermodel.w afRecord = excelViewer.getTableView().getSheet();
			if (afRecord == null)
				return;
			if (afRecord.Fs(_column)) {
				int last = afRecord.aXA();
				excelViewer.applyColumnFilter(_column, last, null);
			}
		} catch (Throwable e) {
			excelViewer.reportError(e);
		}
	}

	/**
	 * Opens the sort options dialog; its onApply callback comes back through applyFilterRule.
	 */
	private void showSortDialog() {
		try {
			AutoFillDialog autoFillDialog = new AutoFillDialog(
					getExcelViewer(), this);
			if (autoFillDialog != null) {
				autoFillDialog.show();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Builds the same first entry as applySelectedValues and applyTextFilter, then a second entry
	 * holding one type 4 condition, set up with Fu(1) and Fv(4). applyBottomTenFilter differs only
	 * in passing Fu(2) and Fv(1).
	 */
	private void applyTopTenFilter() {
		ExcelViewer excelViewer = getExcelViewer();
		try {
			org.apache.poi.hssf.usermodel.w afRecord = excelViewer.getTableView().getSheet();
			if (afRecord == null)
				return;

			org.apache.poi.hssf.usermodel.w.a fColumn = new org.apache.poi.hssf.usermodel.w.a();
			fColumn.hQ(_column);
			fColumn.b((AutoFilterRecord) null);

			org.apache.poi.hssf.usermodel.w.c condition = new org.apache.poi.hssf.usermodel.w.c();
			condition.hQ(_column);
			condition.ag(5.0);
			condition.setType(0);
			condition.Fv(2);
			fColumn.a(condition);

			org.apache.poi.hssf.usermodel.w.b cFilter = new org.apache.poi.hssf.usermodel.w.b();
			cFilter.hQ(_column);
			cFilter.b(null);

			cFilter.setType(0);
			cFilter.hB(true);
			cFilter.Fu(1);

			condition = new org.apache.poi.hssf.usermodel.w.c();
			condition.hQ(_column);
			condition.ag(0.0);
			condition.setType(4);
			condition.Fv(4);
			cFilter.c(condition);

			if (cFilter.bku() > 0) {
				ArrayList<org.apache.poi.hssf.usermodel.w.d> filters = new ArrayList<org.apache.poi.hssf.usermodel.w.d>();
				filters.add(fColumn);
				filters.add(cFilter);
				excelViewer.applyColumnFilter(_column, lastRow, filters);
			} else {
				applyEmptyFilter(true);
			}
		} catch (Throwable e) {
			excelViewer.reportError(e);
		}
	}

	/**
	 * Mirror of applyTopTenFilter; only the Fu and Fv arguments differ.
	 */
	private void applyBottomTenFilter() {
		ExcelViewer excelViewer = getExcelViewer();
		try {
			org.apache.poi.hssf.usermodel.w afRecord = excelViewer.getTableView().getSheet();
			if (afRecord == null)
				return;

			org.apache.poi.hssf.usermodel.w.a fColumn = new org.apache.poi.hssf.usermodel.w.a();
			fColumn.hQ(_column);
			fColumn.b((AutoFilterRecord) null);

			org.apache.poi.hssf.usermodel.w.c condition = new org.apache.poi.hssf.usermodel.w.c();
			condition.hQ(_column);
			condition.ag(5.0);
			condition.setType(0);
			condition.Fv(2);
			fColumn.a(condition);

			org.apache.poi.hssf.usermodel.w.b cFilter = new org.apache.poi.hssf.usermodel.w.b();
			cFilter.hQ(_column);
			cFilter.b(null);

			cFilter.setType(0);
			cFilter.hB(true);
			cFilter.Fu(2);

			condition = new org.apache.poi.hssf.usermodel.w.c();
			condition.hQ(_column);
			condition.ag(0.0);
			condition.setType(4);
			condition.Fv(1);
			cFilter.c(condition);

			if (cFilter.bku() > 0) {
				ArrayList<org.apache.poi.hssf.usermodel.w.d> filters = new ArrayList<org.apache.poi.hssf.usermodel.w.d>();
				filters.add(fColumn);
				filters.add(cFilter);
				excelViewer.applyColumnFilter(_column, lastRow, filters);
			} else {
				applyEmptyFilter(true);
			}
		} catch (Throwable e) {
			excelViewer.reportError(e);
		}
	}

	/**
	 * Orders strings that parse as int numerically, placed before all other strings, and compares
	 * the rest lexically by char code. E.g. "9" < "10", "5" < "abc", "2" < "1.5" because "1.5" is
	 * not an int, and "B" < "a".
	 */
	private int compareValues(String valueA, String valueB) {
		int diff = -1;
		boolean intA = false;
		int parsedA = 0;
		try {
			parsedA = Integer.parseInt(valueA);
			intA = true;
		} catch (Throwable e) {
		}

		boolean intB = false;
		int parsedB = 0;
		try {
			parsedB = Integer.parseInt(valueB);
			intB = true;
		} catch (Throwable e) {
		}
		if (intA) {
			if (intB) {
				if (parsedA < parsedB) {
					diff = -1;
				} else if (parsedA == parsedB) {
					diff = 0;
				} else {
					diff = 1;
				}
			} else {
				diff = -1;
			}
		} else {
			if (intB) {
				diff = 1;
			} else {
				diff = valueA.compareTo(valueB);
			}
		}
		return diff;
	}

	// Extends the filter range downwards while rows still hold non-blank cells
	private int findLastRow(org.apache.poi.hssf.usermodel.w afRecord, int sheetRowCount, aj sheet) {
		// Returns sheetRowCount when afRecord or sheet is null or the scan throws. Otherwise it
		// starts just below aXA() and stops at the first missing row, or at a row with no cell
		// whose big() differs from 3.
		if (afRecord != null && sheet != null) {
			try {
				int last = afRecord.aXA();
				int row = last + 1;
				int firstColumn = afRecord.bkv();
				int lastColumn = afRecord.bfA();
				if (lastColumn < 0)
					lastColumn = sheet.blX();

				// Caps the scan at 256 columns; e.g. firstColumn 2 and lastColumn 400 become
				// columns 2 to 257.
				if (lastColumn - firstColumn > 255) {
					lastColumn = firstColumn + 255;
				}
				for (; row < sheetRowCount; row++) {
					af sheetRow = sheet.FJ(row);
					if (sheetRow == null) {
						break;
					}
					boolean hasValue = false;
					for (int i = firstColumn; i <= lastColumn; i++) {
						org.apache.poi.hssf.usermodel.f cell = sheetRow.FF(i);
						if (cell != null && cell.big() != 3) {
							hasValue = true;
							break;
						}
					}
					if (!hasValue) {
						break;
					}
					last = row;
				}
				return last;
			} catch (Throwable e) {
			}
		}
		return sheetRowCount;
	}

	/**
	 * Keeps array sorted by compareValues and free of duplicates. A binary search narrows
	 * first..last, then the value goes next to array[first]. E.g. inserting "2" into ["1","3"]:
	 * middle = 0 + 1/2 + 1 = 1, and "2" < "3", so last = 0; then "2" > "1", so it goes to index 1.
	 * A null array or value is ignored.
	 */
	private void insertSorted(String value, ArrayList<String> array) {
		if (array == null || value == null) {
			return;
		}

		int first = 0;
		int last = array.size() - 1;
		if (last < 0) {
			array.add(value);
		} else if (last == 0) {
			int c = compareValues(value, array.get(last));
			if (c > 0) {
				array.add(value);
			} else if (c < 0) {
				array.add(0, value);
			}
		} else {
			do {
				// The +1 puts middle above first, so first = middle always shrinks the range, even
				// when last = first + 1.
				int middle = first + (last - first) / 2 + 1;
				String middleValue = array.get(middle);
				int diff = compareValues(value, middleValue);
				if (diff < 0) {
					last = --middle;
				} else if (diff > 0) {
					first = middle;
				} else {
					// duplicate value
					return;
				}
			} while (first < last);

			int diff = compareValues(value, array.get(first));
			// An equal value is not added; a larger one goes right after first, or is appended
			// when first is the last index.
			if (diff > 0) {
				if (first < array.size() - 1) {
					array.add(first + 1, value);
				} else {
					array.add(value);
				}
			} else if (diff < 0) {
				array.add(first, value);
			}
		}
	}

	/**
	 * Wraps the sort dialog's choices in one rule for _column and applies it over rows up to
	 * lastRow.
	 */
	private void applyFilterRule(boolean ascending, int priority,
			boolean matchCase) {
		ExcelViewer excelViewer = getExcelViewer();
		try {
			org.apache.poi.hssf.usermodel.w afRecord = excelViewer.getTableView().getSheet();
			if (afRecord != null) {
				org.apache.poi.hssf.usermodel.w.e sortRule = new org.apache.poi.hssf.usermodel.w.e();
				sortRule.hQ(_column);
				sortRule.hD(ascending);
				sortRule.Fw(priority);
				sortRule.hC(matchCase);
				ArrayList<org.apache.poi.hssf.usermodel.w.d> rules = new ArrayList<org.apache.poi.hssf.usermodel.w.d>();
				rules.add(sortRule);
				excelViewer.applyColumnFilter(_column, lastRow, rules);
			}
		} catch (Throwable e) {
			excelViewer.reportError(e);
		}
	}

	/**
	 * Linear, case-sensitive exact match; a null list or value gives false.
	 */
	private boolean containsValue(String value, ArrayList<String> array) {
		if (array == null)
			return false;
		if (value == null)
			return false;

		int size = array.size();
		for (int i = 0; i < size; i++) {
			String arrayValue = array.get(i);
			if (arrayValue != null && value.compareTo(arrayValue) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the object passed to sortWithWarning from aXz() + 1, aXA() (the sheet row count when
	 * negative), bkv() and bfA() (bkv() + 8 when negative). useFilter is forwarded as is: action
	 * rows 1 and 2 pass true and false.
	 */
	private void applyRowRange(boolean useFilter) {
		ExcelViewer excelViewer = getExcelViewer();
		TableView pivotViewer = excelViewer.getTableView();
		if (pivotViewer == null)
			return;
		try {

			org.apache.poi.hssf.usermodel.w afRecord = pivotViewer.getSheet();
			if (afRecord == null)
				return;

			int rMax = pivotViewer.getSheetRowCount();
			int last = afRecord.aXA();
			if (last < 0) {
				last = rMax;
			}

			int last2 = afRecord.bfA();
			if (last2 < 0) {
				last2 = afRecord.bkv() + 8;
			}
			org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(
					afRecord.aXz() + 1, last,
					afRecord.bkv(),
					last2);
			excelViewer.sortWithWarning(_column, range,
					useFilter);
		} catch (Throwable e) {
			excelViewer.reportError(e);
		}
	}

	/**
	 * Applies a one-entry rule list whose condition has type 12 when blanks is true and 14
	 * otherwise. The value filters also fall back to it when they end with no conditions.
	 */
	private void applyEmptyFilter(boolean blanks) {
		ExcelViewer excelViewer = getExcelViewer();
		try {
			org.apache.poi.hssf.usermodel.w afRecord = excelViewer.getTableView().getSheet();
			if (afRecord == null)
				return;

			org.apache.poi.hssf.usermodel.w.a filterColumn = new org.apache.poi.hssf.usermodel.w.a();
			filterColumn.hQ(_column);
			filterColumn.b((AutoFilterRecord) null);

			org.apache.poi.hssf.usermodel.w.c condition = new org.apache.poi.hssf.usermodel.w.c();
			condition.hQ(_column);
			condition.ag(0.0);
			if (blanks) {
				condition.setType(12);
			} else {
				condition.setType(14);
			}
			condition.Fv(2);
			filterColumn.a(condition);

			ArrayList<org.apache.poi.hssf.usermodel.w.d> filters = new ArrayList<org.apache.poi.hssf.usermodel.w.d>();
			filters.add(filterColumn);
			excelViewer.applyColumnFilter(_column, lastRow, filters);
		} catch (Throwable e) {
			excelViewer.reportError(e);

		}
	}

	/**
	 * The two comparison codes and the and flag preset the dialog, which reports back through
	 * onResult. Exceptions while opening it are dropped.
	 */
	private void showCustomFilterDialog(int compareFirst,
			int compareSecond, boolean and) {
		try {
			ValueSourceDialog valueDialog = new ValueSourceDialog(
					getExcelViewer(), this, compareFirst, compareSecond, and, filterValues);
			if (valueDialog != null) {
				valueDialog.show();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Only moves focus back to the table view; it does not change the panel's visibility.
	 */
	private void close() {
		ExcelViewer excelViewer = getExcelViewer();
		if (excelViewer == null)
			return;
		TableView pivotViewer = excelViewer.getTableView();
		if (pivotViewer != null) {
			pivotViewer.requestFocus();
		}
	}

	private void applyTextFilter(String text) {
		if (text == null)
			return;

		ExcelViewer excelViewer = getExcelViewer();
		try {
			org.apache.poi.hssf.usermodel.w afRecord = excelViewer.getTableView().getSheet();
			if (afRecord == null)
				return;

			org.apache.poi.hssf.usermodel.w.a fColumn = new org.apache.poi.hssf.usermodel.w.a();
			fColumn.hQ(_column);
			fColumn.b((AutoFilterRecord) null);

			org.apache.poi.hssf.usermodel.w.c condition = new org.apache.poi.hssf.usermodel.w.c();
			condition.hQ(_column);
			condition.ag(5.0);
			condition.setType(0);
			condition.Fv(2);
			fColumn.a(condition);

			org.apache.poi.hssf.usermodel.w.b cFilter = new org.apache.poi.hssf.usermodel.w.b();
			cFilter.hQ(_column);
			cFilter.b(null);

			cFilter.setType(0);
			cFilter.hB(true);
			cFilter.Fu(0);

			condition = new org.apache.poi.hssf.usermodel.w.c();
			condition.hQ(_column);
			condition.ag(0.0);
			condition.setType(6);
			condition.nb(text);
			condition.Fv(2);
			cFilter.c(condition);

			ArrayList<org.apache.poi.hssf.usermodel.w.d> filters = new ArrayList<org.apache.poi.hssf.usermodel.w.d>();
			filters.add(fColumn);
			filters.add(cFilter);
			excelViewer.applyColumnFilter(_column, lastRow, filters);
		} catch (Throwable e) {
			excelViewer.reportError(e);
		}
	}

	/**
	 * which is the action list position: 0 clears, 1 and 2 go to applyRowRange, 3 and 4 switch
	 * panes, the last two rows filter blanks and non-blanks, and any other row filters on its own
	 * text.
	 */
	private void onMenuItemSelected(int which) {
		int count;
		try {

			switch (which) {
			case 0:
				close();
				clearFilter();
				break;
			case 1:
				close();
				applyRowRange(true);
				break;
			case 2:
				close();
				applyRowRange(false);
				break;
			case 3:
				reopenMenu();
				break;
			case 4:
				reopenList();
				break;
			default:
				// Blanks and non-blanks are the last two entries populateValueList appends, so
				// they are found by counting back from the end.
				count = actionAdapter.getCount();
				if (which == count - 2) {
					close();
					applyEmptyFilter(true);
				} else if (which == count - 1) {
					close();
					applyEmptyFilter(false);
				} else {
					close();
					ListView actionList = getActionList();
					String value = (String) actionList.getItemAtPosition(which);
					applyTextFilter(value);
				}
				break;
			}
		} catch (Throwable e) {
			ExcelViewer excelViewer = getExcelViewer();
			excelViewer.reportError(e);
		}

	}

	/**
	 * Only position 0 needs handling. The ListView has already toggled its check state, and that
	 * state is copied to all value rows. Other rows just toggle themselves.
	 */
	private void onValueItemSelected(int which) {
		try {
			ListView valueList = getValueList();
			if (which == 0) {
				// select all
				int count = valueList.getCount();
				boolean checked = valueList.isItemChecked(0);
				if (!checked) {
					for (int i = 1; i < count; i++) {
						valueList.setItemChecked(i, false);
					}
				} else {
					for (int i = 1; i < count; i++) {
						valueList.setItemChecked(i, true);
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Positions follow the labels added to the submenu in init: 0-6 open the custom dialog with
	 * preset comparison codes, 7 opens the sort dialog, and 8 and 9 apply the top and bottom
	 * filters.
	 */
	private void onSortItemSelected(int which) {
		try {

			switch (which) {
			case 0:
				close();
				showCustomFilterDialog(2, 0, true);
				break;
			case 1:
				close();
				showCustomFilterDialog(5, 0, true);
				break;
			case 2:
				close();
				showCustomFilterDialog(4, 0, true);
				break;
			case 3:
				close();
				showCustomFilterDialog(6, 0, true);
				break;
			case 4:
				close();
				showCustomFilterDialog(1, 0, true);
				break;
			case 5:
				close();
				showCustomFilterDialog(3, 0, true);
				break;
			case 6:
				close();
				showCustomFilterDialog(6, 3, true);
				break;
			case 7:
				close();
				showSortDialog();
				break;
			case 8:
				close();
				applyTopTenFilter();
				break;
			case 9:
				close();
				applyBottomTenFilter();
				break;
			default:
				close();
			}
		} catch (Throwable e) {
			getExcelViewer().reportError(e);
		}
	}

	/**
	 * Returns null when comparison is 0 or value is null, or when building throws. Parsing tries a
	 * number, then a number with a trailing percent divided by 100, then true or false, which
	 * gives type 8 with 1 or 0. E.g. "12.5" gives 12.5, "50%" gives 0.5, "TRUE" gives 1. Anything
	 * else becomes a type 6 condition holding the text.
	 */
	private org.apache.poi.hssf.usermodel.w.c buildCriteria(int comparison, String value) {
		org.apache.poi.hssf.usermodel.w.c applyCriteria = null;
		if (comparison != 0 && value != null) {
			try {
				applyCriteria = new org.apache.poi.hssf.usermodel.w.c();
				applyCriteria.hQ(_column);
				applyCriteria.Fv(comparison);
				applyCriteria.setType(4);
				double n = Double.NaN;
				try {
					n = Double.valueOf(value);
				} catch (Throwable e) {
				}
				if (Double.isNaN(n)) {
					try {
						if (value.endsWith("%")) {
							n = Double.valueOf(value.substring(0, value
									.length() - 1));
							n /= 100;
						}
					} catch (Throwable e) {
						n = Double.NaN;
					}
				}
				if (Double.isNaN(n)) {
					String lowerValue = value.toLowerCase();
					if (lowerValue.compareTo("true") == 0) {
						n = 1;
						applyCriteria.setType(8);
					} else if (lowerValue.compareTo("false") == 0) {
						n = 0;
						applyCriteria.setType(8);
					}
				}
				if (!Double.isNaN(n)) {
					applyCriteria.ag(n);
				} else {
					applyCriteria.setType(6);
					applyCriteria.nb(value);
				}
			} catch (Throwable e) {
				applyCriteria = null;
			}
		}
		return applyCriteria;
	}

	public Button getCancelButton() {
		return (Button) _excelRef.get()
				.findViewById(
						AppResources.AppViewIds.autoFilterCancel);
	}

	/**
	 * Adds one type 6 condition per checked value row, skipping select all at position 0, under
	 * the second rule entry.
	 */
	public void applySelectedValues() {
		ExcelViewer excelViewer = getExcelViewer();
		try {
			org.apache.poi.hssf.usermodel.w afRecord = excelViewer.getTableView().getSheet();
			if (afRecord == null)
				return;
			org.apache.poi.hssf.usermodel.w.a fColumn = new org.apache.poi.hssf.usermodel.w.a();
			fColumn.hQ(_column);
			fColumn.b((AutoFilterRecord) null);

			org.apache.poi.hssf.usermodel.w.c condition = new org.apache.poi.hssf.usermodel.w.c();
			condition.hQ(_column);
			condition.ag(5.0);
			condition.setType(0);
			condition.Fv(2);
			fColumn.a(condition);

			org.apache.poi.hssf.usermodel.w.b cFilter = new org.apache.poi.hssf.usermodel.w.b();
			cFilter.hQ(_column);
			cFilter.b(null);

			cFilter.setType(0);
			cFilter.hB(true);
			cFilter.Fu(0);
			ListView valueList = getValueList();
			int count = valueList.getCount();
			for (int i = 1; i < count; i++) {
				boolean checked = valueList.isItemChecked(i);
				if (checked) {
					String value = (String) valueList.getItemAtPosition(i);
					condition = new org.apache.poi.hssf.usermodel.w.c();
					condition.hQ(_column);
					condition.ag(0.0);
					condition.setType(6);
					condition.nb(value);
					condition.Fv(2);
					cFilter.c(condition);
				}
			}

			if (count > 1 && cFilter.bku() == count - 1) {
				// Every value is checked, so the column needs no filter at all.
				clearFilter();
			} else if (cFilter.bku() > 0) {
				ArrayList<org.apache.poi.hssf.usermodel.w.d> filters = new ArrayList<org.apache.poi.hssf.usermodel.w.d>();
				filters.add(fColumn);
				filters.add(cFilter);
				excelViewer.applyColumnFilter(_column, lastRow, filters);
			} else {
				// No checked value row, so the blanks filter is applied instead of an empty list.
				applyEmptyFilter(true);
			}
		} catch (Throwable e) {
			excelViewer.reportError(e);
		}
	}

	protected ExcelViewer getExcelViewer() {
		return _excelRef.get();
	}

	public ListView getActionList() {
		return (ListView) _excelRef.get()
				.findViewById(AppResources.AppViewIds.autoFilterActionList);
	}

	public ListView getValueList() {
		return (ListView) _excelRef.get()
				.findViewById(AppResources.AppViewIds.autoFilterValueList);
	}

	public ListView getSubList() {
		return (ListView) _excelRef.get()
				.findViewById(AppResources.AppViewIds.autoFilterSubList);
	}

	public LinearLayout getBottomBar() {
		return (LinearLayout) _excelRef.get()
				.findViewById(AppResources.AppViewIds.autoFilterBottomBar);
	}

	public LinearLayout getPanelLayout() {
		return (LinearLayout) _excelRef.get()
				.findViewById(AppResources.AppViewIds.autoFilterPanel);
	}

	public Button getApplyButton() {
		return (Button) _excelRef.get()
				.findViewById(AppResources.AppViewIds.autoFilterApply);
	}

	/**
	 * Both criteria null clears the filter. A lone second criterion becomes the only one; when
	 * both exist, the second is attached with b() and the and flag is set through hA().
	 */
	@Override
	public void onResult(int type1, String value1, int type2, String value2,
			boolean and) {
		org.apache.poi.hssf.usermodel.w.c first = buildCriteria(type1, value1);
		org.apache.poi.hssf.usermodel.w.c second = buildCriteria(type2, value2);
		if (first == null && second == null) {
			clearFilter();
		} else {
			ExcelViewer excelViewer = getExcelViewer();
			try {
				org.apache.poi.hssf.usermodel.w afRecord = excelViewer.getTableView().getSheet();
				if (afRecord != null) {
					org.apache.poi.hssf.usermodel.w.a fColumn = new org.apache.poi.hssf.usermodel.w.a();
					fColumn.hQ(_column);
					fColumn.b((AutoFilterRecord) null);
					if (first == null) {
						fColumn.a(second);
					} else {
						fColumn.a(first);
						if (second != null) {
							fColumn.b(second);
							fColumn.hA(and);
						}
					}
					ArrayList<org.apache.poi.hssf.usermodel.w.d> filters = new ArrayList<org.apache.poi.hssf.usermodel.w.d>();
					filters.add(fColumn);
					excelViewer.applyColumnFilter(_column, lastRow, filters);
				}
			} catch (Throwable e) {
				excelViewer.reportError(e);
			}
		}
	}

	/**
	 * Returns false when column lies left of bkv() or right of a non-negative bfA(), when init has
	 * not run, or on any exception. Otherwise it rebuilds both adapters in the order the click
	 * handlers expect. Only rows where afRecord.c(...) is true and the formatted text is non-empty
	 * add to the values.
	 */
	public boolean populateValueList(int column, TableView pivotViewer,
			org.apache.poi.hssf.usermodel.w afRecord) {
		try {
			int columnStart = afRecord.bkv();
			if (column < columnStart) {
				return false;
			}
			int columnEnd = afRecord.bfA();
			if (columnEnd >= 0 && column > columnEnd) {
				return false;
			}
			ExcelViewer excelViewer = getExcelViewer();
			if (actionAdapter == null)
				return false;
			actionAdapter.clear();
			valueAdapter.clear();
			String text = null;
			text = excelViewer
					.getString(AppResources.AppStrings.autoFilterClear);
			actionAdapter.add(text);
			text = excelViewer
					.getString(AppResources.AppStrings.autoFilterRowRangeUseFilter);
			actionAdapter.add(text);
			text = excelViewer
					.getString(AppResources.AppStrings.autoFilterRowRangeNoFilter);
			actionAdapter.add(text);
			text = excelViewer
					.getString(AppResources.AppStrings.autoFilterCustom);
			actionAdapter.add(text);
			text = excelViewer
					.getString(AppResources.AppStrings.autoFilterValues);
			actionAdapter.add(text);
			text = excelViewer
					.getString(AppResources.AppStrings.autoFilterSelectAll);
			valueAdapter.add(text);

			int r = afRecord.aXz() + 1;
			int rMax = findLastRow(afRecord, pivotViewer.getSheetRowCount(), pivotViewer.getSheet2());
			// lastRow keeps the full extent for the filter calls; only the scan for list values is
			// capped.
			lastRow = rMax;
			// E.g. r 2 and rMax 1000: 998 > 150, so rows 2 to 152 are read.
			if (rMax - r > 150) {
				rMax = r + 150;
			}
			String value = null;

			if (filterValues == null) {
				filterValues = new ArrayList<String>();
			} else {
				filterValues.clear();
			}

			aj sheet = pivotViewer.getCurrentSheet();
			for (; r <= rMax; r++) {
				if (afRecord.c(sheet, r, column)) {
					org.apache.poi.hssf.usermodel.f cell = pivotViewer
							.getCell(r, column);
					if (cell != null) {
						value = pivotViewer.formatCellValue(cell, true, false,
								false);
						if (value != null && value.length() > 0)
							insertSorted(value, filterValues);
					}
				}
			}
			int listLength = filterValues.size();
			for (int i = 0; i < listLength; i++) {
				String v = filterValues.get(i);
				if (v != null) {
					actionAdapter.add(v);
					valueAdapter.add(v);
				}
			}
			text = excelViewer
					.getString(AppResources.AppStrings.autoFilterBlanks);
			actionAdapter.add(text);
			text = excelViewer
					.getString(AppResources.AppStrings.autoFilterNonBlanks);
			actionAdapter.add(text);
			LinearLayout panelLayout = getPanelLayout();
			panelLayout.requestLayout();
			return true;
		} catch (Throwable e) {
		}
		return false;
	}

	@Override
	public void onApply(boolean ascending, int priority, boolean matchCase) {
		applyFilterRule(ascending, priority, matchCase);
	}

	/**
	 * With the hide animation, the panel is set GONE only when onAnimationEnd sees that animation
	 * finish.
	 */
	public void hide() {
		LinearLayout panelLayout = getPanelLayout();
		if (panelLayout.getVisibility() == View.VISIBLE) {
			if (hideAnimation == null) {
				panelLayout.setVisibility(View.GONE);
			} else {
				panelLayout.startAnimation(hideAnimation);
			}
		}
	}

	public void setAnchorTop(int margin) {
		anchorTop = margin;
	}

	public void setAnchorLeft(int margin) {
		anchorLeft = margin;
	}

	/**
	 * Must run before show: creates three adapters, wires the item and button listeners, and
	 * builds the animations that onAnimationEnd recognises by identity.
	 */
	public void init() {
		ExcelViewer excelViewer = getExcelViewer();
		final ListView actionList = getActionList();
		final ListView subList = getSubList();

		ArrayAdapter<String> menuArray = new ArrayAdapter<String>(excelViewer,
				AppResources.AppLayouts.listItemSimple,
				AppResources.AppViewIds.listItemText);
		String text = null;
		text = excelViewer.getString(AppResources.AppStrings.autoFilterEquals);
		menuArray.add(text);
		text = excelViewer.getString(AppResources.AppStrings.autoFilterNotEqual);
		menuArray.add(text);
		text = excelViewer.getString(AppResources.AppStrings.autoFilterGreater);
		menuArray.add(text);
		text = excelViewer.getString(AppResources.AppStrings.autoFilterGreaterOrEqual);
		menuArray.add(text);
		text = excelViewer.getString(AppResources.AppStrings.autoFilterLess);
		menuArray.add(text);
		text = excelViewer.getString(AppResources.AppStrings.autoFilterLessOrEqual);
		menuArray.add(text);
		text = excelViewer.getString(AppResources.AppStrings.autoFilterBetween);
		menuArray.add(text);
		text = excelViewer.getString(AppResources.AppStrings.autoFilterSort);
		menuArray.add(text);
		text = excelViewer.getString(AppResources.AppStrings.autoFilterTop10);
		menuArray.add(text);
		text = excelViewer.getString(AppResources.AppStrings.autoFilterBottom10);
		menuArray.add(text);

		subList.setAdapter(menuArray);
		subList.setOnItemClickListener(this);

		actionAdapter = new ArrayAdapter<String>(excelViewer,
				AppResources.AppLayouts.listItemSimple,
				AppResources.AppViewIds.listItemText);
		text = excelViewer
				.getString(AppResources.AppStrings.autoFilterClear);
		actionAdapter.add(text);
		text = excelViewer
				.getString(AppResources.AppStrings.autoFilterRowRangeUseFilter);
		actionAdapter.add(text);
		text = excelViewer
				.getString(AppResources.AppStrings.autoFilterRowRangeNoFilter);
		actionAdapter.add(text);
		text = excelViewer
				.getString(AppResources.AppStrings.autoFilterCustom);
		actionAdapter.add(text);
		text = excelViewer
				.getString(AppResources.AppStrings.autoFilterValues);
		actionAdapter.add(text);
		actionList.setAdapter(actionAdapter);
		actionList.setOnItemClickListener(this);

		final ListView valueList = getValueList();
		valueAdapter = new ArrayAdapter<String>(excelViewer,
				AppResources.AppLayouts.listItemMultipleChoice,
				AppResources.AppViewIds.listItemCheckedText);
		valueList.setAdapter(valueAdapter);
		valueList.setOnItemClickListener(this);
		// Multiple choice mode makes the ListView keep the check states that showValueList sets
		// and applySelectedValues reads.
		valueList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		showAnimation = new AnimationSet(true);
		// Type 0 is Animation.ABSOLUTE, so this slides in from 100 px to the right back to its
		// place.
		slideAnimation = new TranslateAnimation(0, 100, 0, 0, 0, 0, 0, 0);
		slideAnimation.setAnimationListener(this);
		slideAnimation.setDuration(longDuration);

		// Scales height from 0 to full while width stays unchanged, pivoting at the top-left by
		// default.
		Animation animation = new ScaleAnimation(1, 1, 0, 1);
		animation.setDuration(longDuration);
		showAnimation.addAnimation(animation);

		animation = new AlphaAnimation(0.1f, 0.9f);
		animation.setDuration(longDuration);
		showAnimation.addAnimation(animation);

		showAnimation.setAnimationListener(this);

		hideAnimation = new AnimationSet(true);
		animation = new ScaleAnimation(1, 1, 1, 0);
		animation.setDuration(longDuration);
		hideAnimation.addAnimation(animation);

		animation = new AlphaAnimation(1, 0.3f);
		animation.setDuration(300);
		hideAnimation.addAnimation(animation);

		hideAnimation.setAnimationListener(this);

		fadeInAnimation = new AnimationSet(true);
		animation = new ScaleAnimation(1, 1, 0, 1);
		animation.setDuration(shortDuration);
		fadeInAnimation.addAnimation(animation);

		animation = new AlphaAnimation(0.1f, 0.9f);
		animation.setDuration(shortDuration);
		fadeInAnimation.addAnimation(animation);

		fadeInAnimation.setAnimationListener(this);

		toListAnimation = new AnimationSet(true);
		animation = new ScaleAnimation(1, 1, 1, 0);
		animation.setDuration(shortDuration);
		toListAnimation.addAnimation(animation);

		animation = new AlphaAnimation(0.9f, 0.1f);
		animation.setDuration(shortDuration);
		toListAnimation.addAnimation(animation);

		toListAnimation.setAnimationListener(this);

		toMenuAnimation = new AnimationSet(true);
		animation = new ScaleAnimation(1, 1, 1, 0);
		animation.setDuration(shortDuration);
		toMenuAnimation.addAnimation(animation);

		animation = new AlphaAnimation(0.9f, 0.1f);
		animation.setDuration(shortDuration);
		toMenuAnimation.addAnimation(animation);

		toMenuAnimation.setAnimationListener(this);

		buttonSlideAnimation = new TranslateAnimation(0, 100, 0, 0, 0, 0, 0, 0);
		buttonSlideAnimation.setAnimationListener(this);
		buttonSlideAnimation.setDuration(longDuration);

		getApplyButton().setOnClickListener(this);
		getCancelButton().setOnClickListener(this);
	}

	public boolean isShown() {
		return getPanelLayout().getVisibility() == View.VISIBLE;
	}

	/**
	 * Lets the caller tell whether a view belongs to this panel; null gives false.
	 */
	public boolean isOwnView(View view) {
		boolean ret = false;
		if (view == null) {
			ret = false;
		} else if (view == getPanelLayout()) {
			ret = true;
		} else if (view == getActionList()) {
			ret = true;
		} else if (view == getSubList()) {
			ret = true;
		} else if (view == getValueList()) {
			ret = true;
		} else if (view == getConfirmButton()) {
			ret = true;
		} else if (view == getDismissButton()) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Drives the panel's state chain by animation identity. Hide ends in GONE, show leads to
	 * adjustLayoutPosition, and its move leads to setPosition. The pane-switch animations lead to
	 * the value list or submenu, and the fade-in reveals and slides in the bottom bar.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == hideAnimation) {
			getPanelLayout().setVisibility(View.GONE);
		} else if (animation == showAnimation) {
			adjustLayoutPosition();
		} else if (moveAnimation != null && animation == moveAnimation) {
			setPosition(_x, _y);
		} else if (toListAnimation != null && toListAnimation == animation) {
			showValueList();
		} else if (toMenuAnimation != null && toMenuAnimation == animation) {
			showMenuPanel();
		} else if (fadeInAnimation != null && fadeInAnimation == animation) {
			getBottomBar().setVisibility(View.VISIBLE);
			if (buttonSlideAnimation != null)
				getBottomBar().startAnimation(buttonSlideAnimation);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Apply commits the checked values after returning focus; cancel only returns focus to the
	 * table view.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			if (view == getApplyButton()) {
				close();
				applySelectedValues();
			} else if (view == getCancelButton()) {
				close();
			}
		}

	}

	/**
	 * id is used as the position, which ArrayAdapter returns as the item id. Exceptions are
	 * dropped here.
	 */
	@Override
	public void onItemClick(AdapterView<?> view, View itemView, int which, long id) {
		try {
			if (view == getActionList()) {
				onMenuItemSelected((int) id);
			} else if (view == getValueList()) {
				onValueItemSelected((int)id);
			}  else if (view == getSubList()) {
				onSortItemSelected((int) id);
			}
		} catch (Throwable e) {
		}
	}

	public Button getConfirmButton() {
		return (Button) _excelRef.get()
				.findViewById(
						AppResources.AppViewIds.autoFilterApply);
	}

	public Button getDismissButton() {
		return (Button) _excelRef.get()
				.findViewById(
						AppResources.AppViewIds.autoFilterCancel);
	}

	/**
	 * Does nothing when the viewer, table view or afRecord is missing, or when populateValueList
	 * rejects the column. The lists are refilled on every call, but the layout reset and show
	 * animation run only if the panel was not already visible.
	 */
	public void show(int column) {
		ExcelViewer excelViewer = getExcelViewer();
		if (excelViewer == null)
			return;
		TableView pivotViewer = excelViewer.getTableView();
		if (pivotViewer != null) {
			org.apache.poi.hssf.usermodel.w afRecord = pivotViewer.getSheet();
			if (afRecord != null) {
				_column = column;
				if (populateValueList(column, pivotViewer, afRecord)) {
					LinearLayout panelLayout = getPanelLayout();
					if (panelLayout.getVisibility() != View.VISIBLE) {
						ViewGroup.LayoutParams params = panelLayout.getLayoutParams();
						if (params != null) {
							// WRAP_CONTENT lets the panel size itself to the action list;
							// adjustLayoutPosition may set a fixed height afterwards.
							params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
							params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						}
						getBottomBar().setVisibility(View.INVISIBLE);
						getActionList().setVisibility(View.VISIBLE);
						getValueList().setVisibility(View.GONE);
						getSubList().setVisibility(View.GONE);
						panelLayout.requestLayout();
						panelLayout.setVisibility(View.VISIBLE);
						getActionList().requestFocus();
						if (showAnimation != null) {
							panelLayout.startAnimation(showAnimation);
						}
						panelLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					}
				}
			}
		}
	}

	/**
	 * Clamps negative input to 0 and keeps 200 dp between the left margin and the table view's
	 * right edge. E.g. width 1000, x 900 and 200 dp = 400 px give 100 < 400, so x becomes 600.
	 * Margins are applied only for FrameLayout params; otherwise _x and _y stay 0.
	 */
	public void setPosition(int x, int y) {
		LinearLayout panelLayout = getPanelLayout();
		ViewGroup.LayoutParams params = panelLayout.getLayoutParams();
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		_x = 0;
		_y = 0;
		if (params instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;

			_x = x;
			_y = y;

			try {
				TableView pivotViewer = getExcelViewer().getTableView();
				pivotViewer.getDrawingRect(drawingRect);
				int width = drawingRect.width();
				width -= _x;
				int measure = pivotViewer.getZoom().dipToPixels(200);
				if (width < measure) {
					_x = drawingRect.width() - measure;
					if (_x < 0)
						_x = 0;
				}
			} catch (Throwable e) {
			}

			// The first call swaps in a FrameLayoutParamsCopy; later calls edit its margins in
			// place and only request layout.
			if (layoutParams instanceof FrameLayoutParamsCopy == false) {

				layoutParams = new FrameLayoutParamsCopy(layoutParams);
				layoutParams.setMargins(_x, _y, 0, 0);
				panelLayout.setLayoutParams(layoutParams);
			} else {
				FrameLayoutParamsCopy newParams = (FrameLayoutParamsCopy) layoutParams;
				newParams.setMargins(_x, _y, 0, 0);
				panelLayout.requestLayout();
			}
		}
	}
}
