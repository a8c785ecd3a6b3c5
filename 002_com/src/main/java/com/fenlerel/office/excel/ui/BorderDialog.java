/*
 * Shows a dialog for editing the cell border held in the border field. It has a toggle button, a
 * color selector and a style spinner for each edge, one shared color and style for both diagonals,
 * and a box group that drives the four edges together. When border.bOc() or border.bNZ() is true
 * it also shows center-vertical, center-horizontal and all groups. onStart copies the stored
 * styles and palette colors from border and workbook into these widgets, then wires the toggles,
 * whose listeners keep the box and all toggles consistent with the individual lines. The box and
 * all selectors and spinners only copy their value onto the individual widgets, and applyChanges
 * reads only those individual widgets when OK writes the result back into border.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fenlerel.customUi.AdvancedColorSelector;
import com.fenlerel.office.AppResources;
import org.apache.poi.hssf.b.i;
import org.apache.poi.hssf.usermodel.ad;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.b;

public class BorderDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	/**
	 * Click handler of the box button. Flipping it sets all four edge toggles to the box's new
	 * state. Switching it on also clears the present center toggles and the all toggle, so the box
	 * selects the outline alone.
	 */
	class BoxBorderToggleListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// Any exception, such as a missing or mistyped view, ends the handler silently;
			// toggles already changed by then stay changed.
			try
			{
				BorderToggleButton btn = (BorderToggleButton)v;
				
				BorderToggleButton leftBtn = getLeftButton();
				BorderToggleButton rightBtn = getRightButton();
				BorderToggleButton topBtn = getTopButton();
				BorderToggleButton bottomBtn = getBottomButton();

				// needToUse is the box's new state. Each edge is written and redrawn only when its
				// state differs, so unchanged buttons are not invalidated.
				boolean needToUse = !btn.isUsed();
				btn.setUsed(needToUse);
				btn.invalidate();

				if (needToUse != leftBtn.isUsed())
				{
					leftBtn.setUsed(needToUse);
					leftBtn.invalidate();
				}

				if (needToUse != rightBtn.isUsed())
				{
					rightBtn.setUsed(needToUse);
					rightBtn.invalidate();
				}

				if (needToUse != topBtn.isUsed())
				{
					topBtn.setUsed(needToUse);
					topBtn.invalidate();
				}

				if (needToUse != bottomBtn.isUsed())
				{
					bottomBtn.setUsed(needToUse);
					bottomBtn.invalidate();
				}
				
				// Only switching the box on touches the center and all toggles. Switching it off
				// needs nothing more, because the edges have just been turned off.
				if (needToUse)
				{
					boolean centerVerUsed = border.bOc();
					boolean centerHorzUsed = border.bNZ();
					
					if (centerVerUsed)
					{
						BorderToggleButton centVerBtn = getCenterVerticalButton();
						
						if (centVerBtn.isUsed())
						{
							centVerBtn.setUsed(false);
							centVerBtn.invalidate();
						}
					}
					
					if (centerHorzUsed)
					{
						BorderToggleButton centHorzBtn = getCenterHorizontalButton();
						
						if (centHorzBtn.isUsed())
						{
							centHorzBtn.setUsed(false);
							centHorzBtn.invalidate();
						}
					}
					
					// The all toggle is only looked at when a center line exists, because its
					// group is hidden otherwise (see updateGroupVisibility).
					if (centerVerUsed || centerHorzUsed)
					{
						BorderToggleButton allBtn = getAllButton();
						
						if (allBtn.isUsed())
						{
							allBtn.setUsed(false);
							allBtn.invalidate();
						}
					}
				}
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * Click handler of the all button, attached in initBorderButtons only when a center line
	 * exists. Flipping it sets the four edges and every present center toggle to its new state.
	 * Switching it on also clears the box toggle, so the two group toggles are not left on
	 * together.
	 */
	class BoxBorderClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			try
			{
				BorderToggleButton btn = (BorderToggleButton)v;
				
				BorderToggleButton boxBtn = getBorderBoxButton();
				BorderToggleButton leftBtn = getLeftButton();
				BorderToggleButton rightBtn = getRightButton();
				BorderToggleButton topBtn = getTopButton();
				BorderToggleButton bottomBtn = getBottomButton();
				
				boolean needToUse = !btn.isUsed();
				btn.setUsed(needToUse);
				btn.invalidate();
				
				if (needToUse)
				{
					if (boxBtn.isUsed())
					{
						boxBtn.setUsed(false);
						boxBtn.invalidate();
					}
				}
				
				if (needToUse != leftBtn.isUsed())
				{
					leftBtn.setUsed(needToUse);
					leftBtn.invalidate();
				}
				
				if (needToUse != rightBtn.isUsed())
				{
					rightBtn.setUsed(needToUse);
					rightBtn.invalidate();
				}
				
				if (needToUse != topBtn.isUsed())
				{
					topBtn.setUsed(needToUse);
					topBtn.invalidate();
				}
				
				if (needToUse != bottomBtn.isUsed())
				{
					bottomBtn.setUsed(needToUse);
					bottomBtn.invalidate();
				}
				
				// Centers are synced only when border reports that line, which matches the center
				// groups that are visible.
				if (border.bOc())
				{
					BorderToggleButton centVerBtn = getCenterVerticalButton();
					
					if (needToUse != centVerBtn.isUsed())
					{
						centVerBtn.setUsed(needToUse);
						centVerBtn.invalidate();
					}
				}
				
				if (border.bNZ())
				{
					BorderToggleButton centHorzBtn = getCenterHorizontalButton();
					
					if (needToUse != centHorzBtn.isUsed())
					{
						centHorzBtn.setUsed(needToUse);
						centHorzBtn.invalidate();
					}
				}
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * Click handler shared by the four edge buttons. After flipping the clicked edge, it
	 * recomputes whether the box set (all four edges on) and the all set (those edges plus every
	 * present center) are complete, and updates the box and all toggles to match.
	 */
	class BoxToggleClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			try
			{
				BorderToggleButton btn = (BorderToggleButton)v;
				
				BorderToggleButton boxBtn = getBorderBoxButton();
				BorderToggleButton leftBtn = getLeftButton();
				BorderToggleButton rightBtn = getRightButton();
				BorderToggleButton topBtn = getTopButton();
				BorderToggleButton bottomBtn = getBottomButton();
				
				boolean needToUse = !btn.isUsed();
				btn.setUsed(needToUse);
				btn.invalidate();
				
				// boxUsed is true only when all four edges are now on. For example, with left,
				// right and top on, clicking bottom on makes it true; clicking any one of them off
				// makes it false.
				boolean boxUsed = leftBtn.isUsed();
				boxUsed = boxUsed && rightBtn.isUsed();
				boxUsed = boxUsed && topBtn.isUsed();
				boxUsed = boxUsed && bottomBtn.isUsed();

				boolean allUsed = boxUsed;

				// allUsed starts from boxUsed and also requires each center toggle that border
				// reports. Absent centers are skipped rather than counted as off.
				boolean centerVerUsed = border.bOc();
				
				if (centerVerUsed)
				{
					BorderToggleButton centVerBtn = getCenterVerticalButton();
					allUsed = allUsed && centVerBtn.isUsed();
				}

				boolean centerHorzUsed = border.bNZ();
				
				if (centerHorzUsed)
				{
					BorderToggleButton centHorzBtn = getCenterHorizontalButton();
					allUsed = allUsed && centHorzBtn.isUsed();
				}
				
				// When center lines exist, the all toggle takes precedence. A complete set turns
				// all on and the box off; otherwise all goes off and the box mirrors the four
				// edges.
				if (centerVerUsed || centerHorzUsed)
				{
					BorderToggleButton allBtn = getAllButton();
					
					if (allUsed)
					{
						if (!allBtn.isUsed())
						{
							allBtn.setUsed(true);
							allBtn.invalidate();
						}
						
						if (boxBtn.isUsed())
						{
							boxBtn.setUsed(false);
							boxBtn.invalidate();
						}
					}
					else
					{
						if (allBtn.isUsed())
						{
							allBtn.setUsed(false);
							allBtn.invalidate();
						}
						
						if (boxUsed != boxBtn.isUsed())
						{
							boxBtn.setUsed(boxUsed);
							boxBtn.invalidate();
						}
					}
				}
				else
				{
					// Without center lines the all toggle plays no part, so only the box follows
					// the four edges.
					if (boxUsed != boxBtn.isUsed())
					{
						boxBtn.setUsed(boxUsed);
						boxBtn.invalidate();
					}
				}
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * Click handler of each diagonal button. The two diagonals toggle independently; applyChanges
	 * combines their states into one bit mask.
	 */
	class DiagonalToggleClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			try
			{
				BorderToggleButton btn = (BorderToggleButton)v;
				btn.setUsed(!btn.isUsed());
				btn.invalidate();
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * Click handler attached to the center buttons in initBorderButtons. After flipping the
	 * clicked center it checks whether the four edges and every present center are on. If so, it
	 * turns the all toggle on and the box off; otherwise it turns the all toggle off. The box
	 * toggle is never turned back on here.
	 */
	class AllToggleClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			try
			{
				BorderToggleButton btn = (BorderToggleButton)v;
				BorderToggleButton allBtn = getAllButton();
				BorderToggleButton leftBtn = getLeftButton();
				BorderToggleButton rightBtn = getRightButton();
				BorderToggleButton topBtn = getTopButton();
				BorderToggleButton bottomBtn = getBottomButton();

				boolean needToUse = !btn.isUsed();
				btn.setUsed(needToUse);
				btn.invalidate();
				
				boolean allUsed = leftBtn.isUsed();
				allUsed = allUsed && rightBtn.isUsed();
				allUsed = allUsed && topBtn.isUsed();
				allUsed = allUsed && bottomBtn.isUsed();

				if (border.bOc())
				{
					BorderToggleButton centVerBtn = getCenterVerticalButton();
					allUsed = allUsed && centVerBtn.isUsed();
				}
				
				if (border.bNZ())
				{
					BorderToggleButton centHorzBtn = getCenterHorizontalButton();
					allUsed = allUsed && centHorzBtn.isUsed();
				}
				
				if (allUsed)
				{
					if (!allBtn.isUsed())
					{
						allBtn.setUsed(true);
						allBtn.invalidate();
					}
					
					BorderToggleButton boxBtn = getBorderBoxButton();
					
					if (boxBtn.isUsed())
					{
						boxBtn.setUsed(false);
						boxBtn.invalidate();
					}
				}
				else if (allBtn.isUsed())
				{
					allBtn.setUsed(false);
					allBtn.invalidate();
				}
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * Spinner adapter with a fixed list of 14 style entries and no backing array. getItem supplies
	 * the label that ArrayAdapter writes into the border_style view, and every row also gets a
	 * preview of the matching style.
	 */
	static class BorderStyleAdapter extends ArrayAdapter
	{
		@Override
		public int getCount()
		{
			// Fixed to positions 0 through 13, the same range covered by getStyleName, toPoiStyle
			// and toSpinnerPosition.
			return 14;
		}
		
		public Object getItem(int position)
		{
			// Overriding getItem is required because the adapter is built without an item list.
			// ArrayAdapter's own view creation calls getItem to fill in the row text.
			return getStyleName(position);
		}

		public BorderStyleAdapter(Context context)
		{
			// Each row is inflated from this layout, and the view with the border_style id
			// receives the text. applyBorderStyle later finds that same view by the same id.
			super(context, AppResources.LayoutIds.format_border_style_item, AppResources.IdRes.border_style);
		}

		/**
		 * Returns the localized label for a spinner position. A position outside 0 to 13 falls to
		 * the default branch and, like a failed lookup, yields the empty string.
		 */
		public String getStyleName(final int position)
		{
			try
			{
				final Context context = getContext();
				
				switch (position)
				{
					default:
						break;

					case 0:
						return context.getString(AppResources.StringIds.excel_border_style_none);
					case 1:
						return context.getString(AppResources.StringIds.excel_border_style_thin);
					case 2:
						return context.getString(AppResources.StringIds.excel_border_style_medium);
					case 3:
						return context.getString(AppResources.StringIds.excel_border_style_dashed);
					case 4:
						return context.getString(AppResources.StringIds.excel_border_style_dotted);
					case 5:
						return context.getString(AppResources.StringIds.excel_border_style_thick);
					case 6:
						return context.getString(AppResources.StringIds.excel_border_style_double);
					case 7:
						return context.getString(AppResources.StringIds.excel_border_style_hair);
					case 8:
						return context.getString(AppResources.StringIds.excel_border_style_medium_dashed);
					case 9:
						return context.getString(AppResources.StringIds.excel_border_style_dash_dot);
					case 10:
						return context.getString(AppResources.StringIds.excel_border_style_medium_dash_dot);
					case 11:
						return context.getString(AppResources.StringIds.excel_border_style_dash_dot_dot);
					case 12:
						return context.getString(AppResources.StringIds.excel_border_style_medium_dash_dot_dot);
					case 13:
						return context.getString(AppResources.StringIds.excel_border_style_slanted_dash_dot);
				}
			}
			catch (Throwable e)
			{
			}
			
			return "";
		}
		
		/**
		 * Converts the position with toPoiStyle before handing it to the row's
		 * BorderStyleTextView, so the preview uses the same numbering that applyChanges writes.
		 * Any failure, such as a row without that view, leaves the row showing plain text.
		 */
		private void applyBorderStyle(int position, View view)
		{
			try
			{
				BorderStyleTextView text = (BorderStyleTextView)view.findViewById(AppResources.IdRes.border_style);
				short poiStyle = toPoiStyle(position);
				text.setBorderStyle(poiStyle);
			}
			catch (Throwable e)
			{
			}
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			// The base class inflates or reuses the row and sets its label. The preview is applied
			// on every call because a reused convertView may still show another position's style.
			View view = super.getDropDownView(position, convertView, parent);
			applyBorderStyle(position, view);
			return view;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Same treatment for the view the closed spinner shows for its current selection.
			View view = super.getView(position, convertView, parent);
			applyBorderStyle(position, view);
			return view;
		}
	}
	
	/**
	 * Attached to the box color selector. When the selector reports a chosen color after the
	 * click, that color is copied onto the four edge selectors, which are the ones applyChanges
	 * reads.
	 */
	class BoxColorClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			try
			{
				AdvancedColorSelector selector = (AdvancedColorSelector)v;
				
				if (selector.isColorSelected())
				{
					AdvancedColorSelector leftSelector = getLeftColorSelector();
					AdvancedColorSelector rightSelector = getRightColorSelector();
					AdvancedColorSelector topSelector = getTopColorSelector();
					AdvancedColorSelector bottomSelector = getBottomColorSelector();
					
					// Each edge selector is written only when its color differs, so matching
					// selectors receive no setColor call.
					int currentColor = selector.getColor();
					
					if (currentColor != leftSelector.getColor())
						leftSelector.setColor(currentColor);

					if (currentColor != rightSelector.getColor())
						rightSelector.setColor(currentColor);

					if (currentColor != topSelector.getColor())
						topSelector.setColor(currentColor);

					if (currentColor != bottomSelector.getColor())
						bottomSelector.setColor(currentColor);
				}
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * Same as the box color handler, but it also copies the color onto the center selectors that
	 * border reports, so one choice colors the whole set.
	 */
	class AllColorClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			try
			{
				AdvancedColorSelector selector = (AdvancedColorSelector)v;
				
				if (selector.isColorSelected())
				{
					AdvancedColorSelector leftSelector = getLeftColorSelector();
					AdvancedColorSelector rightSelector = getRightColorSelector();
					AdvancedColorSelector topSelector = getTopColorSelector();
					AdvancedColorSelector bottomSelector = getBottomColorSelector();
					
					int currentColor = selector.getColor();
					
					if (currentColor != leftSelector.getColor())
						leftSelector.setColor(currentColor);

					if (currentColor != rightSelector.getColor())
						rightSelector.setColor(currentColor);

					if (currentColor != topSelector.getColor())
						topSelector.setColor(currentColor);

					if (currentColor != bottomSelector.getColor())
						bottomSelector.setColor(currentColor);

					if (border.bOc())
					{
						AdvancedColorSelector ccs = getCenterVerticalColorSelector();
						
						if (currentColor != ccs.getColor())
							ccs.setColor(currentColor);
					}

					if (border.bNZ())
					{
						AdvancedColorSelector ccs = getCenterHorizontalColorSelector();
						
						if (currentColor != ccs.getColor())
							ccs.setColor(currentColor);
					}
				}
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * Listener for the all style spinner. Each new selection is pushed onto the four edge spinners
	 * and onto the center spinners that border reports.
	 */
	class AllStyleSpinnerListener implements AdapterView.OnItemSelectedListener
	{
		/**
		 * A Spinner reports its initial selection once after layout. Skipping that first callback
		 * keeps the edge spinners at the styles just read from border, instead of resetting them,
		 * for example to position 0 when the styles differ.
		 */
		boolean skipInitial = true;
		
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			if (skipInitial)
			{
				skipInitial = false;
				return;
			}

			try
			{
				Spinner leftSpinner = getLeftStyleSpinner();
				Spinner rightSpinner = getRightStyleSpinner();
				Spinner topSpinner = getTopStyleSpinner();
				Spinner bottomSpinner = getBottomStyleSpinner();
				
				// The edge and center spinners have no listeners of their own, so these
				// setSelection calls do not cascade further.
				if (position != leftSpinner.getSelectedItemPosition())
					leftSpinner.setSelection(position);

				if (position != rightSpinner.getSelectedItemPosition())
					rightSpinner.setSelection(position);

				if (position != topSpinner.getSelectedItemPosition())
					topSpinner.setSelection(position);

				if (position != bottomSpinner.getSelectedItemPosition())
					bottomSpinner.setSelection(position);
				
				if (border.bOc())
				{
					Spinner spinner = getCenterVerticalStyleSpinner();
					
					if (position != spinner.getSelectedItemPosition())
						spinner.setSelection(position);
				}

				if (border.bNZ())
				{
					Spinner spinner = getCenterHorizontalStyleSpinner();
					
					if (position != spinner.getSelectedItemPosition())
						spinner.setSelection(position);
				}
			}
			catch (Throwable e)
			{
			}
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	/**
	 * Listener for the box style spinner. Like the all spinner's listener it drops the first
	 * callback; after that it copies the chosen position onto the four edge spinners only, leaving
	 * the centers untouched.
	 */
	class BorderStyleSpinnerListener implements AdapterView.OnItemSelectedListener
	{
		boolean skipInitial = true;
		
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			if (skipInitial)
			{
				skipInitial = false;
				return;
			}

			try
			{
				Spinner leftSpinner = getLeftStyleSpinner();
				Spinner rightSpinner = getRightStyleSpinner();
				Spinner topSpinner = getTopStyleSpinner();
				Spinner bottomSpinner = getBottomStyleSpinner();
				
				if (position != leftSpinner.getSelectedItemPosition())
					leftSpinner.setSelection(position);

				if (position != rightSpinner.getSelectedItemPosition())
					rightSpinner.setSelection(position);

				if (position != topSpinner.getSelectedItemPosition())
					topSpinner.setSelection(position);

				if (position != bottomSpinner.getSelectedItemPosition())
					bottomSpinner.setSelection(position);
			}
			catch (Throwable e)
			{
			}
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	/**
	 * Receives the edited border from applyChanges, but only when at least one line toggle was on
	 * when OK was pressed.
	 */
	BorderChangeListener callback;
	/**
	 * Edited in place. The constructor sets flags on it, onStart reads the initial widget state
	 * from it, and applyChanges writes the chosen styles and colors back before passing it to
	 * callback.
	 */
	b border;
	/**
	 * Source of the palette, workbook.bSK(). It is used both to turn stored color indexes into int
	 * colors and to turn chosen colors back into indexes.
	 */
	at workbook;
	
	/**
	 * Keeps the caller's objects and sets border's flags before the dialog is built. The views do
	 * not exist yet, so all widget work waits for onStart.
	 */
	public BorderDialog(BorderChangeListener callback, Context context, b border, at workbook)
	{
		super(context);
		
		this.callback = callback;
		this.border = border;
		
		// Initial flag state of the edited properties
		this.border.iC(true);
		this.border.iD(false);
		this.border.iz(false);
		this.border.iy(false);
		this.border.iA(false);
		this.border.iB(false);
		
		this.workbook = workbook;
	}

	/**
	 * Each getter looks its view up by id on every call instead of caching it. Results are only
	 * available once onCreate has installed the inflated layout, and each cast relies on the
	 * layout giving that id the matching widget type.
	 */
	protected BorderToggleButton getBorderBoxButton()
	{
		return (BorderToggleButton)findViewById(AppResources.IdRes.border_box);
	}
	
	protected AdvancedColorSelector getBorderBoxColorSelector()
	{
		return (AdvancedColorSelector)findViewById(AppResources.IdRes.border_box_color);
	}
	
	protected Spinner getBorderBoxStyleSpinner()
	{
		return (Spinner)findViewById(AppResources.IdRes.border_box_style);
	}

	protected BorderToggleButton getLeftButton()
	{
		return (BorderToggleButton)findViewById(AppResources.IdRes.border_left);
	}
	
	protected AdvancedColorSelector getLeftColorSelector()
	{
		return (AdvancedColorSelector)findViewById(AppResources.IdRes.border_left_color);
	}
	
	protected Spinner getLeftStyleSpinner()
	{
		return (Spinner)findViewById(AppResources.IdRes.border_left_style);
	}

	protected BorderToggleButton getRightButton()
	{
		return (BorderToggleButton)findViewById(AppResources.IdRes.border_right);
	}
	
	protected AdvancedColorSelector getRightColorSelector()
	{
		return (AdvancedColorSelector)findViewById(AppResources.IdRes.border_right_color);
	}
	
	protected Spinner getRightStyleSpinner()
	{
		return (Spinner)findViewById(AppResources.IdRes.border_right_style);
	}

	protected BorderToggleButton getTopButton()
	{
		return (BorderToggleButton)findViewById(AppResources.IdRes.border_top);
	}
	
	protected AdvancedColorSelector getTopColorSelector()
	{
		return (AdvancedColorSelector)findViewById(AppResources.IdRes.border_top_color);
	}
	
	protected Spinner getTopStyleSpinner()
	{
		return (Spinner)findViewById(AppResources.IdRes.border_top_style);
	}

	protected BorderToggleButton getBottomButton()
	{
		return (BorderToggleButton)findViewById(AppResources.IdRes.border_bottom);
	}
	
	protected AdvancedColorSelector getBottomColorSelector()
	{
		return (AdvancedColorSelector)findViewById(AppResources.IdRes.border_bottom_color);
	}
	
	protected Spinner getBottomStyleSpinner()
	{
		return (Spinner)findViewById(AppResources.IdRes.border_bottom_style);
	}

	/**
	 * Diagonal0 and Diagonal1 are separate toggles but share one color selector and one style
	 * spinner, so both diagonals get the same style and color from this dialog.
	 */
	protected BorderToggleButton getDiagonal0Button()
	{
		return (BorderToggleButton)findViewById(AppResources.IdRes.border_diagonal0);
	}
	
	protected AdvancedColorSelector getDiagonalsColorSelector()
	{
		return (AdvancedColorSelector)findViewById(AppResources.IdRes.border_diagonals_color);
	}
	
	protected Spinner getDiagonalsStyleSpinner()
	{
		return (Spinner)findViewById(AppResources.IdRes.border_diagonals_style);
	}

	protected BorderToggleButton getDiagonal1Button()
	{
		return (BorderToggleButton)findViewById(AppResources.IdRes.border_diagonal1);
	}

	/**
	 * The all and center controls sit in groups that updateGroupVisibility hides when border
	 * reports no center lines. findViewById still returns hidden views.
	 */
	protected BorderToggleButton getAllButton()
	{
		return (BorderToggleButton)findViewById(AppResources.IdRes.border_all);
	}
	
	protected AdvancedColorSelector getAllColorSelector()
	{
		return (AdvancedColorSelector)findViewById(AppResources.IdRes.border_all_color);
	}
	
	protected Spinner getAllStyleSpinner()
	{
		return (Spinner)findViewById(AppResources.IdRes.border_all_style);
	}

	protected BorderToggleButton getCenterVerticalButton()
	{
		return (BorderToggleButton)findViewById(AppResources.IdRes.border_center_vertical);
	}
	
	protected AdvancedColorSelector getCenterVerticalColorSelector()
	{
		return (AdvancedColorSelector)findViewById(AppResources.IdRes.border_center_vertical_color);
	}
	
	protected Spinner getCenterVerticalStyleSpinner()
	{
		return (Spinner)findViewById(AppResources.IdRes.border_center_vertical_style);
	}

	protected BorderToggleButton getCenterHorizontalButton()
	{
		return (BorderToggleButton)findViewById(AppResources.IdRes.border_center_horizontal);
	}
	
	protected AdvancedColorSelector getCenterHorizontalColorSelector()
	{
		return (AdvancedColorSelector)findViewById(AppResources.IdRes.border_center_horizontal_color);
	}
	
	protected Spinner getCenterHorizontalStyleSpinner()
	{
		return (Spinner)findViewById(AppResources.IdRes.border_center_horizontal_style);
	}
	
	/**
	 * Each group has a head layout and a body layout, and updateGroupVisibility switches them as a
	 * pair.
	 */
	protected ViewGroup getAllHeadLayout()
	{
		return (ViewGroup)findViewById(AppResources.IdRes.border_all_head_layout);
	}
	
	protected ViewGroup getAllBodyLayout()
	{
		return (ViewGroup)findViewById(AppResources.IdRes.border_all_body_layout);
	}
	
	protected ViewGroup getCenterVerticalHeadLayout()
	{
		return (ViewGroup)findViewById(AppResources.IdRes.border_center_vertical_head_layout);
	}
	
	protected ViewGroup getCenterVerticalBodyLayout()
	{
		return (ViewGroup)findViewById(AppResources.IdRes.border_center_vertical_body_layout);
	}
	
	protected ViewGroup getCenterHorizontalHeadLayout()
	{
		return (ViewGroup)findViewById(AppResources.IdRes.border_center_horizontal_head_layout);
	}
	
	protected ViewGroup getCenterHorizontalBodyLayout()
	{
		return (ViewGroup)findViewById(AppResources.IdRes.border_center_horizontal_body_layout);
	}
	
	/**
	 * Converts an edge's stored palette index into the int color the selectors use. ao.w(border)
	 * gives the index, workbook.bSK().dI looks it up, and i.a yields the int. The right, top,
	 * bottom and diagonal getters differ only in which ao method supplies the index.
	 */
	protected int getLeftColor()
	{
		short paletteIndex = ao.w(border);
		return i.a(workbook.bSK().dI(paletteIndex));
	}
	
	protected int getRightColor()
	{
		short paletteIndex = ao.x(border);
		return i.a(workbook.bSK().dI(paletteIndex));
	}
	
	protected int getTopColor()
	{
		short paletteIndex = ao.y(border);
		return i.a(workbook.bSK().dI(paletteIndex));
	}
	
	protected int getBottomColor()
	{
		short paletteIndex = ao.z(border);
		return i.a(workbook.bSK().dI(paletteIndex));
	}
	
	protected int getDiagonalsColor()
	{
		short paletteIndex = ao.B(border);
		return i.a(workbook.bSK().dI(paletteIndex));
	}
	
	/**
	 * The center colors come from border directly rather than through ao: bOb for the vertical
	 * line and bNY for the horizontal line.
	 */
	protected int getCenterVerticalColor()
	{
		short paletteIndex = border.bOb();
		return i.a(workbook.bSK().dI(paletteIndex));
	}
	
	protected int getCenterHorizontalColor()
	{
		short paletteIndex = border.bNY();
		return i.a(workbook.bSK().dI(paletteIndex));
	}
	
	/**
	 * Maps a stored style value to its spinner position. Only 4 and 7 trade places, and every
	 * other value from 0 to 13 maps to itself; for example, 4 selects position 7 and 7 selects
	 * position 4. Any value outside that range falls to the default branch and shows as position
	 * 0.
	 */
	public static int toSpinnerPosition(int poiBorder)
	{
		switch (poiBorder)
		{
			default:
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 7;
			case 5:
				return 5;
			case 6:
				return 6;
			case 7:
				return 4;
			case 8:
				return 8;
			case 9:
				return 9;
			case 10:
				return 10;
			case 11:
				return 11;
			case 12:
				return 12;
			case 13:
				return 13;
		}
	}

	/**
	 * Inverse of toSpinnerPosition over 0 to 13: position 7 gives 4, position 4 gives 7, and the
	 * rest pass through unchanged. An out-of-range position yields 0. Round-tripping any in-range
	 * value returns it unchanged.
	 */
	public static short toPoiStyle(int position)
	{
		short ret = 0;
		
		switch (position)
		{
			default:
			case 0:
				ret = 0;
				break;
			case 1:
				ret = 1;
				break;
			case 2:
				ret = 2;
				break;
			case 3:
				ret = 3;
				break;
			case 4:
				ret = 7;
				break;
			case 5:
				ret = 5;
				break;
			case 6:
				ret = 6;
				break;
			case 7:
				ret = 4;
				break;
			case 8:
				ret = 8;
				break;
			case 9:
				ret = 9;
				break;
			case 10:
				ret = 10;
				break;
			case 11:
				ret = 11;
				break;
			case 12:
				ret = 12;
				break;
			case 13:
				ret = 13;
				break;
		}
		
		return ret;
	}
	
	/**
	 * Turns a selector's int color into the palette index that applyChanges stores. i.LJ produces
	 * bytes, and the first three are passed to palette.a. When that returns null, the same three
	 * bytes go to palette.b instead, and the index is read from the result with bIA.
	 */
	protected short getPaletteIndex(AdvancedColorSelector selector)
	{
		byte[] rgb = i.LJ(selector.getColor());
		ad palette = workbook.bSK();
		
		i color = palette.a(rgb[0], rgb[1], rgb[2]);
		
		if (color == null)
			color = palette.b(rgb[0], rgb[1], rgb[2]);
		
		return color.bIA();
	}
	
	/**
	 * The content view, title and both buttons must be set before super.onCreate, because
	 * AlertDialog builds its layout from them there. The widgets are looked up later, in onStart,
	 * once that layout exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		setView(LayoutInflater.from(context).inflate(AppResources.LayoutIds.format_border_dialog, null));
		setTitle(AppResources.StringIds.format_cell_border_title);
		// Both buttons report to this dialog's onClick, which acts only on the positive one. The
		// negative button only closes the dialog.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(AppResources.StringIds.ok), this);
	    setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(AppResources.StringIds.cancel), this);
	    
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Attaches the box color handler and preselects the color the four edges share. If they
	 * differ, for example left red and the rest blue, it falls back to black.
	 */
	private void initBorderBoxColor()
	{
		AdvancedColorSelector colorSelector = getBorderBoxColorSelector();
		colorSelector.setOnClickListener(new BoxColorClickListener());
		
		boolean needToUse = true;
		int currentColor;
		
		int left = getLeftColor();
		int right = getRightColor();
		int top = getTopColor();
		int bottom = getBottomColor();

		currentColor = left;
		
		needToUse = currentColor == right;
		needToUse = needToUse && currentColor == top;
		needToUse = needToUse && currentColor == bottom;
		
		if (needToUse)
		{
			colorSelector.setColor(currentColor);
		}
		else
		{
			colorSelector.setColor(Color.BLACK);
		}
	}
	
	private void initLeftColor()
	{
		AdvancedColorSelector colorSelector = getLeftColorSelector();
		int currentColor = getLeftColor();
		colorSelector.setColor(currentColor);
	}
	
	private void initRightColor()
	{
		AdvancedColorSelector colorSelector = getRightColorSelector();
		int currentColor = getRightColor();
		colorSelector.setColor(currentColor);
	}
	
	private void initTopColor()
	{
		AdvancedColorSelector colorSelector = getTopColorSelector();
		int currentColor = getTopColor();
		colorSelector.setColor(currentColor);
	}
	
	private void initBottomColor()
	{
		AdvancedColorSelector colorSelector = getBottomColorSelector();
		int currentColor = getBottomColor();
		colorSelector.setColor(currentColor);
	}
	
	private void initDiagonalsColor()
	{
		AdvancedColorSelector colorSelector = getDiagonalsColorSelector();
		int currentColor = getDiagonalsColor();
		colorSelector.setColor(currentColor);
	}
	
	/**
	 * Like initBorderBoxColor, except the present center colors must also equal the left color.
	 * currentColor ends as the last center color compared, which equals left whenever needToUse
	 * holds, so the chosen color is the same either way; any mismatch gives black.
	 */
	private void initAllColor()
	{
		AdvancedColorSelector colorSelector = getAllColorSelector();
		colorSelector.setOnClickListener(new AllColorClickListener());
		
		boolean needToUse = true;
		int currentColor;
		
		int left = getLeftColor();
		int right = getRightColor();
		int top = getTopColor();
		int bottom = getBottomColor();

		currentColor = left;
		
		needToUse = currentColor == right;
		needToUse = needToUse && currentColor == top;
		needToUse = needToUse && currentColor == bottom;
		
		if (border.bOc())
		{
			currentColor = getCenterVerticalColor();
			needToUse = needToUse && currentColor == left;
		}
		
		if (border.bNZ())
		{
			currentColor = getCenterHorizontalColor();
			needToUse = needToUse && currentColor == left;
		}
		
		if (needToUse)
		{
			colorSelector.setColor(currentColor);
		}
		else
		{
			colorSelector.setColor(Color.BLACK);
		}
	}
	
	private void initCenterVerticalColor()
	{
		AdvancedColorSelector colorSelector = getCenterVerticalColorSelector();
		int currentColor = getCenterVerticalColor();
		colorSelector.setColor(currentColor);
	}
	
	private void initCenterHorizontalColor()
	{
		AdvancedColorSelector colorSelector = getCenterHorizontalColorSelector();
		int currentColor = getCenterHorizontalColor();
		colorSelector.setColor(currentColor);
	}
	
	/**
	 * Attaches the box spinner's listener, fills the spinner, and selects the shared style when
	 * all four edges are equal. The box toggle goes on unless that style maps to position 0. For
	 * example, four edges at style 2 select position 2 with the box on, while left 1 and the
	 * others 2 select position 0 with the box off.
	 */
	private void initBorderBoxStyle()
	{
		BorderToggleButton btn =  getBorderBoxButton();
		Spinner spinner = getBorderBoxStyleSpinner();
		// The listener is attached before the adapter and the selection are set. The callback the
		// Spinner later delivers for this initial selection is the one BorderStyleSpinnerListener
		// skips.
		spinner.setOnItemSelectedListener(new BorderStyleSpinnerListener());
		
		Context context = getContext();
		spinner.setAdapter(new BorderStyleAdapter(context));
		
		short left = ao.s(border);
		short right = ao.t(border);
		short top = ao.u(border);
		short bottom = ao.v(border);
		
		boolean needToUse = left == right;
		needToUse = needToUse && left == top;
		needToUse = needToUse && left == bottom;
		
		if (needToUse)
		{
			int position = toSpinnerPosition(left);
			spinner.setSelection(position);
			btn.setUsed(position != 0);
		}
		else
		{
			spinner.setSelection(0);
			btn.setUsed(false);
		}
	}
	
	/**
	 * Selects the stored left style's position and turns the left toggle on only when that
	 * position is not 0. The right, top and bottom initializers repeat this with ao.t, ao.u and
	 * ao.v.
	 */
	private void initLeftStyle()
	{
		BorderToggleButton btn =  getLeftButton();
		Spinner spinner = getLeftStyleSpinner();
	
		Context context = getContext();
		spinner.setAdapter(new BorderStyleAdapter(context));
		
		short poiBorder = ao.s(border);
		int position = toSpinnerPosition(poiBorder);
		spinner.setSelection(position);
		btn.setUsed(position != 0);
	}
	
	private void initRightStyle()
	{
		BorderToggleButton btn =  getRightButton();
		Spinner spinner = getRightStyleSpinner();
	
		Context context = getContext();
		spinner.setAdapter(new BorderStyleAdapter(context));
		
		short poiBorder = ao.t(border);
		int position = toSpinnerPosition(poiBorder);
		spinner.setSelection(position);
		btn.setUsed(position != 0);
	}
	
	private void initTopStyle()
	{
		BorderToggleButton btn =  getTopButton();
		Spinner spinner = getTopStyleSpinner();
	
		Context context = getContext();
		spinner.setAdapter(new BorderStyleAdapter(context));
		
		short poiBorder = ao.u(border);
		int position = toSpinnerPosition(poiBorder);
		spinner.setSelection(position);
		btn.setUsed(position != 0);
	}
	
	private void initBottomStyle()
	{
		BorderToggleButton btn =  getBottomButton();
		Spinner spinner = getBottomStyleSpinner();
	
		Context context = getContext();
		spinner.setAdapter(new BorderStyleAdapter(context));
		
		short poiBorder = ao.v(border);
		int position = toSpinnerPosition(poiBorder);
		spinner.setSelection(position);
		btn.setUsed(position != 0);
	}
	
	/**
	 * Both diagonal toggles come from the single value ao.A(border): any style at a position other
	 * than 0 turns both on, and position 0 turns both off.
	 */
	private void initDiagonalsStyle()
	{
		BorderToggleButton leftDiagonalButton =  getDiagonal0Button();
		BorderToggleButton rightDiagonalButton =  getDiagonal1Button();
		Spinner spinner = getDiagonalsStyleSpinner();
	
		Context context = getContext();
		spinner.setAdapter(new BorderStyleAdapter(context));
		
		short poiBorder = ao.A(border);
		int position = toSpinnerPosition(poiBorder);
		spinner.setSelection(position);
		
		boolean needToUse = position != 0;
		leftDiagonalButton.setUsed(needToUse);
		rightDiagonalButton.setUsed(needToUse);
	}
	
	/**
	 * Selects the style shared by the four edges and every present center (bOa for vertical, bNX
	 * for horizontal), and turns the all toggle on when that style is at a position other than 0.
	 * Any mismatch selects position 0 with the toggle off. initBorderButtons reads this toggle
	 * state afterwards.
	 */
	private void initAllStyle()
	{
		BorderToggleButton btn =  getAllButton();
		Spinner spinner = getAllStyleSpinner();
		spinner.setOnItemSelectedListener(new AllStyleSpinnerListener());
		
		Context context = getContext();
		spinner.setAdapter(new BorderStyleAdapter(context));
		
		short left = ao.s(border);
		short right = ao.t(border);
		short top = ao.u(border);
		short bottom = ao.v(border);
		
		boolean needToUse = left == right;
		needToUse = needToUse && left == top;
		needToUse = needToUse && left == bottom;

		if (border.bOc())
		{
			short center = border.bOa();
			needToUse = needToUse && left == center;
		}
		
		if (border.bNZ())
		{
			short center = border.bNX();
			needToUse = needToUse && left == center;
		}
		
		if (needToUse)
		{
			int position = toSpinnerPosition(left);
			spinner.setSelection(position);
			btn.setUsed(position != 0);
		}
		else
		{
			spinner.setSelection(0);
			btn.setUsed(false);
		}
	}
	
	/**
	 * Called only when border.bOc() is true (see onStart). The toggle follows whether the stored
	 * style maps to a position other than 0; the horizontal variant below does the same with bNX.
	 */
	private void initCenterVerticalStyle()
	{
		BorderToggleButton btn =  getCenterVerticalButton();
		Spinner spinner = getCenterVerticalStyleSpinner();
	
		Context context = getContext();
		spinner.setAdapter(new BorderStyleAdapter(context));
		
		int position = toSpinnerPosition(border.bOa());
		spinner.setSelection(position);
		
		btn.setUsed(position != 0);
	}
	
	private void initCenterHorizontalStyle()
	{
		BorderToggleButton btn =  getCenterHorizontalButton();
		Spinner spinner = getCenterHorizontalStyleSpinner();
	
		Context context = getContext();
		spinner.setAdapter(new BorderStyleAdapter(context));
		
		int position = toSpinnerPosition(border.bNX());
		spinner.setSelection(position);
		
		btn.setUsed(position != 0);
	}
	
	/**
	 * Wires the toggle buttons' click handlers and sets what each button draws. Edge and diagonal
	 * buttons draw their own line and the box button draws all four edges. When center lines
	 * exist, the all button draws the full set and each center button draws its own line. Every
	 * line uses style value 2 in black.
	 */
	private void initBorderButtons()
	{
		BorderToggleButton boxBtn = getBorderBoxButton();
		BorderToggleButton leftBtn = getLeftButton();
		BorderToggleButton rightBtn = getRightButton();
		BorderToggleButton topBtn = getTopButton();
		BorderToggleButton bottomBtn = getBottomButton();
		BorderToggleButton leftDiagonalBtn = getDiagonal0Button();
		BorderToggleButton rightDiagonalBtn = getDiagonal1Button();
		
		boxBtn.setOnClickListener(new BoxBorderToggleListener());
		leftBtn.setOnClickListener(new BoxToggleClickListener());
		rightBtn.setOnClickListener(new BoxToggleClickListener());
		topBtn.setOnClickListener(new BoxToggleClickListener());
		bottomBtn.setOnClickListener(new BoxToggleClickListener());
		leftDiagonalBtn.setOnClickListener(new DiagonalToggleClickListener());
		rightDiagonalBtn.setOnClickListener(new DiagonalToggleClickListener());
		
		// These settings only affect how the buttons look. The styles written to border come from
		// the spinners, in applyChanges.
		boxBtn.setLeftBorder((short) 2);
		leftBtn.setLeftBorder((short) 2);

		boxBtn.setRightBorder((short) 2);
		rightBtn.setRightBorder((short) 2);

		boxBtn.setTopBorder((short) 2);
		topBtn.setTopBorder((short) 2);

		boxBtn.setBottomBorder((short) 2);
		bottomBtn.setBottomBorder((short) 2);

		leftDiagonalBtn.setDiagonal0Border((short) 2);
		rightDiagonalBtn.setDiagonal1Border((short) 2);

		boxBtn.setLeftColor(Color.BLACK);
		leftBtn.setLeftColor(Color.BLACK);

		boxBtn.setRightColor(Color.BLACK);
		rightBtn.setRightColor(Color.BLACK);

		boxBtn.setTopColor(Color.BLACK);
		topBtn.setTopColor(Color.BLACK);

		boxBtn.setBottomColor(Color.BLACK);
		bottomBtn.setBottomColor(Color.BLACK);

		leftDiagonalBtn.setDiagonal0Color(Color.BLACK);
		rightDiagonalBtn.setDiagonal1Color(Color.BLACK);
		
		boolean centerVerUsed = border.bOc();
		boolean centerHorzUsed = border.bNZ();
		
		// Every button is told which center lines exist, including the buttons that draw no center
		// line.
		boxBtn.setCenterVerticalUsed(centerVerUsed);
		leftBtn.setCenterVerticalUsed(centerVerUsed);
		rightBtn.setCenterVerticalUsed(centerVerUsed);
		topBtn.setCenterVerticalUsed(centerVerUsed);
		bottomBtn.setCenterVerticalUsed(centerVerUsed);
		leftDiagonalBtn.setCenterVerticalUsed(centerVerUsed);
		rightDiagonalBtn.setCenterVerticalUsed(centerVerUsed);
		
		boxBtn.setCenterHorizontalUsed(centerHorzUsed);
		leftBtn.setCenterHorizontalUsed(centerHorzUsed);
		rightBtn.setCenterHorizontalUsed(centerHorzUsed);
		topBtn.setCenterHorizontalUsed(centerHorzUsed);
		bottomBtn.setCenterHorizontalUsed(centerHorzUsed);
		leftDiagonalBtn.setCenterHorizontalUsed(centerHorzUsed);
		rightDiagonalBtn.setCenterHorizontalUsed(centerHorzUsed);
		
		// allListener stays null when there are no center lines, but then neither center block
		// below runs.
		AllToggleClickListener allListener = null;
		
		if (centerVerUsed || centerHorzUsed)
		{
			BorderToggleButton allBtn = getAllButton();
			allBtn.setOnClickListener(new BoxBorderClickListener());
			
			allBtn.setLeftBorder((short) 2);
			allBtn.setRightBorder((short) 2);
			allBtn.setTopBorder((short) 2);
			allBtn.setBottomBorder((short) 2);
			allBtn.setCenterVerticalBorder((short) 2);
			allBtn.setCenterHorizontalBorder((short) 2);
			allBtn.setLeftColor(Color.BLACK);
			allBtn.setRightColor(Color.BLACK);
			allBtn.setTopColor(Color.BLACK);
			allBtn.setBottomColor(Color.BLACK);
			allBtn.setCenterVerticalColor(Color.BLACK);
			allBtn.setCenterHorizontalColor(Color.BLACK);
			allBtn.setCenterVerticalUsed(centerVerUsed);
			allBtn.setCenterHorizontalUsed(centerHorzUsed);

			allListener = new AllToggleClickListener();
			
			// initAllStyle has already set the all toggle, and initBorderBoxStyle the box toggle.
			// If all came out on, the box is turned off, so the two do not open both on.
			if (allBtn.isUsed())
				boxBtn.setUsed(false);
		}
		
		if (centerVerUsed)
		{
			BorderToggleButton centVerBtn = getCenterVerticalButton();
			centVerBtn.setOnClickListener(allListener);
			centVerBtn.setCenterVerticalBorder((short) 2);
			centVerBtn.setCenterVerticalColor(Color.BLACK);
			centVerBtn.setCenterVerticalUsed(centerVerUsed);
			centVerBtn.setCenterHorizontalUsed(centerHorzUsed);
		}

		if (centerHorzUsed)
		{
			BorderToggleButton centHorzBtn = getCenterHorizontalButton();
			centHorzBtn.setOnClickListener(allListener);
			centHorzBtn.setCenterHorizontalBorder((short) 2);
			centHorzBtn.setCenterHorizontalColor(Color.BLACK);
			centHorzBtn.setCenterVerticalUsed(centerVerUsed);
			centHorzBtn.setCenterHorizontalUsed(centerHorzUsed);
		}
	}
	
	/**
	 * Shows each center group only when border reports that line, and the all group when either
	 * line exists. GONE rather than INVISIBLE, so hidden groups take no space.
	 */
	private void updateGroupVisibility()
	{
		ViewGroup allHeadLayout = getAllHeadLayout();
		ViewGroup allBodyLayout = getAllBodyLayout();
		ViewGroup centerVerHeadLayout = getCenterVerticalHeadLayout();
		ViewGroup centerVerBodyLayout = getCenterVerticalBodyLayout();
		ViewGroup centerHorzHeadLayout = getCenterHorizontalHeadLayout();
		ViewGroup centerHorzBodyLayout = getCenterHorizontalBodyLayout();

		boolean centerVerUsed = border.bOc();
		
		if (centerVerUsed)
		{
			centerVerHeadLayout.setVisibility(View.VISIBLE);
			centerVerBodyLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			centerVerHeadLayout.setVisibility(View.GONE);
			centerVerBodyLayout.setVisibility(View.GONE);
		}

		boolean centerHorzUsed = border.bNZ();
		
		if (centerHorzUsed)
		{
			centerHorzHeadLayout.setVisibility(View.VISIBLE);
			centerHorzBodyLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			centerHorzHeadLayout.setVisibility(View.GONE);
			centerHorzBodyLayout.setVisibility(View.GONE);
		}
		
		if (centerVerUsed || centerHorzUsed)
		{
			allHeadLayout.setVisibility(View.VISIBLE);
			allBodyLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			allHeadLayout.setVisibility(View.GONE);
			allBodyLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills every widget from border each time the dialog starts, so reopening it shows border's
	 * current state. Order matters: colors and styles first, center groups only when present, the
	 * all group after those, then initBorderButtons (which reads the all toggle set by
	 * initAllStyle), and visibility last.
	 */
	@Override
	protected void onStart()
	{
		// By this point onCreate has installed the layout, so the findViewById-based getters can
		// find their views.
		super.onStart();
		
		try
		{
			initBorderBoxColor();
			initLeftColor();
			initRightColor();
			initTopColor();
			initBottomColor();
			initDiagonalsColor();

			initBorderBoxStyle();
			initLeftStyle();
			initRightStyle();
			initTopStyle();
			initBottomStyle();
			initDiagonalsStyle();

			boolean centerVerUsed = border.bOc();
			
			if (centerVerUsed)
			{
				initCenterVerticalColor();
				initCenterVerticalStyle();
			}

			boolean centerHorzUsed = border.bNZ();
			
			if (centerHorzUsed)
			{
				initCenterHorizontalColor();
				initCenterHorizontalStyle();
			}
			
			if (centerVerUsed || centerHorzUsed)
			{
				initAllColor();
				initAllStyle();
			}

			initBorderButtons();
			updateGroupVisibility();
		}
		catch (Throwable e)
		{
			// A failure here is printed, and the dialog stays open with whichever widgets were
			// initialized before it.
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes back only the lines whose toggle is on. Each one gets its style from its spinner
	 * through toPoiStyle, and, for any style other than 0, a palette index from its color
	 * selector. Lines whose toggle is off are not written, so border keeps the value it already
	 * held for them.
	 */
	private void applyChanges()
	{
		boolean needToUpdate = false;
		
		BorderToggleButton leftToggleBtn = getLeftButton();
		BorderToggleButton rightToggleBtn = getRightButton();
		BorderToggleButton topToggleBtn = getTopButton();
		BorderToggleButton bottomToggleBtn = getBottomButton();
		BorderToggleButton leftDiagonalToggleBtn = getDiagonal0Button();
		BorderToggleButton rightDiagonalToggleBtn = getDiagonal1Button();
		
		//Left
		if (leftToggleBtn.isUsed())
		{
			// An edge that is toggled on counts as a change even when its spinner is at position
			// 0, which writes style 0.
			needToUpdate = true;

			short poiBorder;
			
			Spinner leftSpinner = getLeftStyleSpinner();
			int position = leftSpinner.getSelectedItemPosition();
			poiBorder = toPoiStyle(position);
			// bz, bA, bB and bC receive the left, right, top and bottom styles here, and dd, de,
			// df and dg their palette indexes. A style of 0 skips the color write.
			border.bz(poiBorder);
			
			if (poiBorder != 0)
			{
				poiBorder = getPaletteIndex(getLeftColorSelector());
				border.dd(poiBorder);
			}
		}
		
		//Right
		if (rightToggleBtn.isUsed())
		{
			needToUpdate = true;
			
			short poiBorder;
			
			Spinner rightSpinner = getRightStyleSpinner();
			int position = rightSpinner.getSelectedItemPosition();
			poiBorder = toPoiStyle(position);
			border.bA(poiBorder);
			
			if (poiBorder != 0)
			{
				poiBorder = getPaletteIndex(getRightColorSelector());
				border.de(poiBorder);
			}
		}
		
		//Top
		if (topToggleBtn.isUsed())
		{
			needToUpdate = true;
			
			short poiBorder;
			
			Spinner topSpinner = getTopStyleSpinner();
			int position = topSpinner.getSelectedItemPosition();
			poiBorder = toPoiStyle(position);
			border.bB(poiBorder);
			
			if (poiBorder != 0)
			{
				poiBorder = getPaletteIndex(getTopColorSelector());
				border.df(poiBorder);
			}
		}
		
		//Bottom
		if (bottomToggleBtn.isUsed())
		{
			needToUpdate = true;
			
			short poiBorder;
			
			Spinner bottomSpinner = getBottomStyleSpinner();
			int position = bottomSpinner.getSelectedItemPosition();
			poiBorder = toPoiStyle(position);
			border.bC(poiBorder);
			
			if (poiBorder != 0)
			{
				poiBorder = getPaletteIndex(getBottomColorSelector());
				border.dg(poiBorder);
			}
		}
		
		//Center vertical
		if (border.bOc())
		{
			// Center lines are written only when border reports them: dw and dx take the vertical
			// style and index, du and dv the horizontal ones.
			BorderToggleButton centVerBtn = getCenterVerticalButton();
			
			if (centVerBtn.isUsed())
			{
				needToUpdate = true;

				short poiBorder;
				
				Spinner spinner = getCenterVerticalStyleSpinner();
				int position = spinner.getSelectedItemPosition();
				poiBorder = toPoiStyle(position);
				border.dw(poiBorder);
				
				if (poiBorder != 0)
				{
					poiBorder = getPaletteIndex(getCenterVerticalColorSelector());
					border.dx(poiBorder);
				}
			}
		}
		
		//Center horizontal
		if (border.bNZ())
		{
			BorderToggleButton centHorzBtn = getCenterHorizontalButton();
			
			if (centHorzBtn.isUsed())
			{
				needToUpdate = true;

				short poiBorder;
				
				Spinner spinner = getCenterHorizontalStyleSpinner();
				int position = spinner.getSelectedItemPosition();
				poiBorder = toPoiStyle(position);
				border.du(poiBorder);
				
				if (poiBorder != 0)
				{
					poiBorder = getPaletteIndex(getCenterHorizontalColorSelector());
					border.dv(poiBorder);
				}
			}
		}
		
		//Diagonals
		boolean leftDiagonalNeedToUse = leftDiagonalToggleBtn.isUsed();
		boolean rightDiagonalNeedToUse = rightDiagonalToggleBtn.isUsed();

		if (leftDiagonalNeedToUse || rightDiagonalNeedToUse)
		{
			needToUpdate = true;

			short poiBorder;

			// Both diagonals share one spinner and one color selector, so one style and one index
			// are written whichever diagonals are on.
			Spinner leftSpinner = getDiagonalsStyleSpinner();
			int position = leftSpinner.getSelectedItemPosition();
			poiBorder = toPoiStyle(position);
			
			// The mask sets bit 1 for diagonal0 and bit 2 for diagonal1, so both on gives 3. For
			// example, only diagonal1 on with the spinner at position 4 calls border.b(7, 2).
			short leftBorder = 0;
			
			if (leftDiagonalNeedToUse)
				leftBorder |= 1;
			
			if (rightDiagonalNeedToUse)
				leftBorder |= 2;
				
			border.b(poiBorder, leftBorder);
			
			if (poiBorder != 0)
			{
				poiBorder = getPaletteIndex(getDiagonalsColorSelector());
				border.dt(poiBorder);
			}
		}

		if (needToUpdate)
		{
			// The same border object passed to the constructor goes back to callback, now holding
			// the written values.
			callback.applyChanges(border);
		}
	}

	/**
	 * Handles both dialog buttons, but only OK applies changes. An exception from applyChanges is
	 * dropped: values already written into border stay there, and callback is not reached.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			try
			{
				applyChanges();
			}
			catch (Throwable t)
			{
			}
		}
	}
}
