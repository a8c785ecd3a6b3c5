/*
 * Provides the series-editing panel of the chart dialog: one ColorLegendView row per
 * ChartSeriesModel.SeriesEntry, plus a form (name, range, type spinner, color) for the selected
 * series and add, delete and move buttons. The entries list, the rows inside the series list
 * layout and chartModel.seriesList are kept in the same order, so one index, selectedIndex,
 * addresses all three. Every change goes to the model list first and is then mirrored in the
 * views. Before the selection changes, commitEdits writes the form back into the selected series.
 * setChartModel must run before the other methods, because it creates entries, fills the spinner
 * and wires the buttons.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.fenlerel.customUi.AdvancedColorSelector;
import com.fenlerel.office.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChartSeriesView extends LinearLayout implements View.OnClickListener
{
	public ChartSeriesView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ChartSeriesView (Context context)
	{
		super (context);
		
	}

	
	/**
	 * Model being edited; its seriesList is read by position, so it must stay parallel to entries.
	 */
	private ChartSeriesModel chartModel;
	/**
	 * One legend row per series, in the same order as chartModel.seriesList and the children of
	 * the series list layout.
	 */
	private List<ColorLegendView> entries;
	/**
	 * Position of the selected series in both lists; setSelectedSeriaId stores any value
	 * unchecked, so readers compare it with entries.size() first.
	 */
	private int selectedIndex;
	
	
	/**
	 * The row's click handler finds the clicked row by identity, marks it as the only selected row
	 * and loads its series into the form.
	 */
	private ColorLegendView createEntryView(ChartSeriesModel.SeriesEntry seria)
	{
		String name = seria.getLabelText();
		ColorLegendView view = new ColorLegendView(getContext(), name, seria._color, true);
		view.setFocusable(true);
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{				
				if (entries != null)
				{
					// Runs while selectedIndex still points at the old series, so pending form
					// text is saved into that series before the form is overwritten.
					commitEdits();
					
					int ind = 0;
					for(ColorLegendView entry : entries)
					{				
						// Looks the series up by the row's position, relying on entries and
						// seriesList being parallel.
						ChartSeriesModel.SeriesEntry seriaCtx = chartModel.seriesList.get(ind);
						if (entry == v)
						{
							entry.setSelected(true);
							setSelectedSeriaId(ind);
							showSeriesDetails(seriaCtx);
						}
						else
							entry.setSelected(false);
						
						entry.invalidate();
						ind++;
					}
				}
			} 
		});
		
		return view;
	}
	
	/**
	 * Rebuilds every row from the model and reselects the stored index; entries must already
	 * exist, which setChartModel ensures. Any Throwable ends the rebuild without being reported.
	 */
	public void populate(ChartSeriesModel model)
	{
		try
		{
			getSeriesList().removeAllViews();
			entries.clear();
			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();   
			float density = dm.density;
			if (model.seriesList != null && model.seriesList.size() > 0)
			{
				// Each row is 48 dp tall; at a density of 2.0 that is 96 px.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams ( LayoutParams.FILL_PARENT, (int)(48*density));
				for(ChartSeriesModel.SeriesEntry seria : model.seriesList)
				{
					ColorLegendView view = createEntryView(seria);
					entries.add(view);
					getSeriesList().addView(view, lp);				
				}
				
				// Loads the form for the stored selection; an index past the end leaves the rows
				// unselected and the form unchanged.
				setSelectedEntry(selectedIndex);				
			}
		}
		catch (Throwable e)
		{
			
		}
	}
	
	/**
	 * Resets the selection to 0. The spinner gets its adapter before populate, because populate
	 * reaches showSeriesDetails, which sets the spinner selection.
	 */
	public void setChartModel(ChartSeriesModel context)
	{
		chartModel = context;
		entries = new ArrayList<ColorLegendView> ();
		selectedIndex = 0;
		setupTypeSpinner();
		populate(context);
		
		getAddButton().setOnClickListener(this);
		getDeleteButton().setOnClickListener(this);
		getMoveUpButton().setOnClickListener(this);
		getMoveDownButton().setOnClickListener(this);
		getColorSelector().setOnClickListener(this);
		
		
		
		// Takes the Add button's default text color for the scroll view, falling back to black
		// when no color list is set.
		ColorStateList cs = getAddButton().getTextColors();
		int color = Color.BLACK;
		if (cs != null)
			color = cs.getDefaultColor();
		
		getScrollView().setTextColor(color);
		
		// Posted so the scroll to the top happens after the new rows are laid out.
		Runnable updateTask = new Runnable()
		{
			@Override
			public void run() 
			{
	            getScrollView().fullScroll(ScrollView.FOCUS_UP);
	        }
		};
		getScrollView().post(updateTask);	
	}
	
	/**
	 * Set by disableEditing after the last series is removed; Add clears it through enableEditing.
	 */
	private boolean inEmptyState;
	
	private LinearLayout getSeriesList()
	{
		return (LinearLayout)findViewById(R.id.chart_dialog_series_list);
	}
	private BlockScrollView getScrollView()
	{
		return (BlockScrollView)findViewById(R.id.chart_dialog_series_scrollview);
	}
	
	
	public List<ColorLegendView> getEntries()
	{
		return entries;
	}
	
	/**
	 * The caller must already have appended ctx to chartModel.seriesList, because setSelectedEntry
	 * reads the model at the new last index.
	 */
	public void addSeries(ChartSeriesModel.SeriesEntry ctx)
	{
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();   
		float density = dm.density;
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams ( LayoutParams.FILL_PARENT, (int)(48*density));
		ColorLegendView view = createEntryView(ctx);
		entries.add(view);
		getSeriesList().addView(view, lp);
		
		// Posted so the list scrolls to the bottom after layout and the new row becomes visible.
		Runnable updateTask = new Runnable()
		{
			@Override
			public void run() 
			{
	            getScrollView().fullScroll(ScrollView.FOCUS_DOWN);
	        }
		};
		getScrollView().post(updateTask);
		
		setSelectedEntry(entries.size() - 1);
	}
	
	/**
	 * Marks only the row at index as selected, records the index and loads that series from the
	 * model into the form; an index equal to or above the row count changes nothing.
	 */
	private void setSelectedEntry(int index)
	{
		if (entries != null)
		{
			if (index < entries.size())
			{				
				int ind = 0;
				for(ColorLegendView entry : entries)
				{
					if (ind == index)
					{
						entry.setSelected(true);
						selectedIndex = index;
					}
					else
						entry.setSelected(false);
					
					entry.invalidate();
					ind++;
				}
				
				ChartSeriesModel.SeriesEntry seria = chartModel.seriesList.get(index);		
				showSeriesDetails(seria);
				
				
			}
		}
	}
	
	/**
	 * The model entry must be removed first, as onClick does, since the follow-up selection reads
	 * seriesList. The next row takes the freed position; removing the last of three rows (index 2)
	 * selects index 1, and removing the only row disables the form.
	 */
	public void removeSelectedSeries()
	{
		if (selectedIndex < entries.size())
		{
			final ColorLegendView selectedView = entries.get(selectedIndex);
			getSeriesList().removeView(selectedView);
			entries.remove(selectedIndex);
			
			if (selectedIndex < entries.size())
			{
				setSelectedEntry(selectedIndex);
			}
			else
			{
				if (entries.isEmpty())
				{
					disableEditing();
				}
				else
				{
					setSelectedEntry(entries.size() - 1);
				}
			}			
		}
	}
	
	public int getSelectedSeriaId()
	{
		return selectedIndex;
	}
	
	public void setSelectedSeriaId(int id)
	{
		selectedIndex = id;
	}
	
	
	/**
	 * Moves the selected row one place up in both the layout and entries, and the selection
	 * follows it; with index 2 selected, the row becomes child 1 and selectedIndex becomes 1.
	 */
	public void moveSeriesUp()
	{
		if (selectedIndex > 0 && selectedIndex < entries.size())
		{
			final ColorLegendView selectedView = entries.get(selectedIndex);
			getSeriesList().removeView(selectedView);
			getSeriesList().addView(selectedView, selectedIndex - 1);
			entries.remove(selectedIndex);
			entries.add(selectedIndex - 1, selectedView);
			setSelectedEntry(selectedIndex - 1);
		}
	}

	public void moveSeriesDown() 
	{
		// With the row at index 1 of 3 selected, it moves to 2; the last row cannot move down.
		if (selectedIndex < entries.size() - 1)
		{
			final ColorLegendView selectedView = entries.get(selectedIndex);
			getSeriesList().removeView(selectedView);
			getSeriesList().addView(selectedView, selectedIndex + 1);
			entries.remove(selectedIndex);
			entries.add(selectedIndex + 1, selectedView);
			setSelectedEntry(selectedIndex + 1);
		}		
	}


	/**
	 * Each button handler first commits the form, then changes chartModel.seriesList, then calls
	 * the matching view method, keeping both lists in step. Any Throwable is ignored.
	 */
	@Override
	public void onClick(View v) 
	{
		try
		{
			if (v == getAddButton())
			{
				commitEdits();
				// Creates the list on first use so the new series is created at position 0.
				if (chartModel.seriesList == null)
				{
					chartModel.seriesList = new ArrayList<ChartSeriesModel.SeriesEntry>();
				}
				// createSeries receives the current count, which is the position the new series
				// will take.
				ChartSeriesModel.SeriesEntry seria = chartModel.createSeries(chartModel.seriesList.size());
				chartModel.seriesList.add(seria);
				// Re-enables the form before addSeries, so the details it loads go into enabled
				// fields.
				if (inEmptyState)
				{
					enableEditing();
				}
				addSeries(seria);
			}
			else if (v == getDeleteButton())
			{
				commitEdits();
				int selected = getSelectedSeriaId();
				if (selected < chartModel.seriesList.size())
				{
					
					// Removed from the model before removeSelectedSeries, which reads the
					// shortened list to choose the next selection.
					chartModel.seriesList.remove(selected);
					removeSelectedSeries();
				}
			}
			else if (v == getMoveUpButton())
			{
				commitEdits();
				int selected = getSelectedSeriaId();
				if (selected > 0)
				{
					// Moves the series one place up in the model before moveSeriesUp moves its
					// row, so both lists keep the same order.
					ChartSeriesModel.SeriesEntry seria = chartModel.seriesList.get(selected);
					chartModel.seriesList.remove(selected);
					chartModel.seriesList.add(selected - 1, seria);
					moveSeriesUp();
				}		
			}
			else if (v == getMoveDownButton())
			{	
				commitEdits();
				int selected = getSelectedSeriaId();
				if (selected < chartModel.seriesList.size() - 1)
				{
					// Moves the series one place down in the model before moveSeriesDown moves its
					// row, so both lists keep the same order.
					ChartSeriesModel.SeriesEntry seria = chartModel.seriesList.get(selected);
					chartModel.seriesList.remove(selected);
					chartModel.seriesList.add(selected + 1, seria);
					moveSeriesDown();
				}	
			}
			else if (v == getColorSelector())
			{
				// A color pick skips commitEdits and copies the chosen color straight into the
				// selected series and its row.
				int selected = getSelectedSeriaId();
				if (selected < chartModel.seriesList.size())
				{
					ChartSeriesModel.SeriesEntry seria = chartModel.seriesList.get(selected);
					seria._color = getColorSelector().getColor();
					entries.get(selected).setColor(seria._color);
					entries.get(selected).invalidate();
				}
			}
		}
		catch (Throwable th)
		{
			
		}		
	}

	
	/**
	 * Fills the form from seria. The series' own source type wins over the chart's type when it is
	 * set.
	 */
	public void showSeriesDetails(ChartSeriesModel.SeriesEntry seria)
	{
		
		getNameEdit().setText(seria.getDisplayName());
		getRangeEdit().setText(seria.valuesText);
		getColorSelector().setColor(seria._color);
		
		// update type selection
		int type = chartModel.chartType;				
		if (seria.source != null)
			type = seria.source._type;
		
		// chart type code to spinner position
		int typeIndex = 2;
		// Type codes map to spinner positions (0 column, 1 bar, 2 line, 3 pie, 4 area): 1, 2 and 4
		// give 1, 3 gives 3, 5 gives 4, 6 gives 0, and any other code, including 0, gives 2.
		// applyTypeFromSpinner maps position 1 back to 4, so a series shown with code 1 or 2 is
		// stored as 4 after the next commit.
		switch(type)
		{
			case 1:
			case 2: 
			case 4:               
			    typeIndex = 1;
			    break;
			case 3:                
				typeIndex = 3;
				break; 
			case 5:       
				typeIndex = 4;
				break;
			case 6:               
				typeIndex = 0;
				break;
		}
				
		getTypeSpinner().setSelection(typeIndex);
				
		getTypeSpinner().postInvalidate();
		
		// Moves focus to the dialog's tab scroll view when a dialog is attached.
		ChartDialog dialog = getDialog();
		if (dialog != null)
		{
			dialog.getTabScrollView().requestFocus();
		}
	}
	
	
	private Button getAddButton()
	{
		return (Button)findViewById(R.id.chart_dialog_series_add);
	}
	private Button getDeleteButton()
	{
		return (Button)findViewById(R.id.chart_dialog_series_delete);
	}
	
	private Button getMoveUpButton()
	{
		return (Button)findViewById(R.id.chart_dialog_series_move_up);
	}
	private Button getMoveDownButton()
	{
		return (Button)findViewById(R.id.chart_dialog_series_move_down);
	}
	
	private EditText getNameEdit()
	{
		return (EditText)findViewById(R.id.chart_dialog_series_name);
	}
	
	private EditText getRangeEdit()
	{
		return (EditText)findViewById(R.id.chart_dialog_series_range);
	}
	
	private AdvancedColorSelector getColorSelector()
	{
		return (AdvancedColorSelector)((Object)findViewById(R.id.chart_dialog_series_color));
	}
	

	
	/**
	 * Text that equals the series' defaultName, or is empty, sets _name to null; any other text is
	 * stored. The row label is then rebuilt from getLabelText.
	 */
	public void setSeriesName(String name)
	{
		try
		{
			if (selectedIndex < entries.size())
			{
				if (name != null)
				{
					ChartSeriesModel.SeriesEntry seria = chartModel.seriesList.get(selectedIndex);
					if (name.equals(seria.defaultName))
					{
						seria._name = null;
					}
					else if (name.equals(""))
					{
						seria._name = null;
					}
					else
					{
						seria._name = name;
					}
					final ColorLegendView selectedView = entries.get(selectedIndex);
					
					String labelName = seria.getLabelText();
					selectedView.setName(labelName);
					selectedView.invalidate();
				}
			}
		}
		catch (Throwable e)
		{
			
		}
	}
	
	protected Spinner getTypeSpinner()
	{
		return (Spinner)findViewById(R.id.chart_dialog_series_type);
	}

	
	/**
	 * Empty text keeps the current range. Changes are compared without case, so "a1:a5" replacing
	 * "A1:A5" changes nothing and does not set the flag.
	 */
	public void setSeriesRange(String range)
	{
		if (selectedIndex < entries.size())
		{
			if (range != null)
			{
				if (range.equals(""))
					return;// keep the current range
				ChartSeriesModel.SeriesEntry seria = chartModel.seriesList.get(selectedIndex);
				if (seria.valuesText == null)
				{
					seria.valuesText = range;				
					// This flag is what commitEdits checks before notifying the dialog.
					chartModel.unusedFlag = true;
				}
				else if (range.compareToIgnoreCase(seria.valuesText) != 0)
				{
					seria.valuesText = range;	
					chartModel.unusedFlag = true;
				}
			}
		}
	}

	
	private void enableEditing()
	{
		inEmptyState = false;
		getNameEdit().setEnabled(true);
		getRangeEdit().setEnabled(true);
		getTypeSpinner().setEnabled(true);
		getColorSelector().setEnabled(true);
	}
	
	/**
	 * Clears and disables every form field and shows white in the color selector, for the state
	 * with no series.
	 */
	private void disableEditing()
	{
		inEmptyState = true;
		
		getNameEdit().setText("");
		getNameEdit().setEnabled(false);
		getRangeEdit().setText("");
		getRangeEdit().setEnabled(false);
		getTypeSpinner().setEnabled(false);
		getColorSelector().setColor(Color.WHITE);
		getColorSelector().setEnabled(false);
		
	}

	/**
	 * Saves the name, range and type into the selected series, then tells the dialog to hide range
	 * data when chartModel.unusedFlag is set; the flag is not reset here.
	 */
	public void commitEdits() 
	{	
		try
		{
			setSeriesName(getNameEdit().getText().toString());
			setSeriesRange(getRangeEdit().getText().toString());
			applyTypeFromSpinner();
			if (chartModel.unusedFlag)
				notifyDialog();
		}
		catch (Throwable e)
		{
		}
	}
	
	
	/**
	 * Built once; its order fixes the spinner positions both type mappings rely on.
	 */
	private String[] chartTypeNames = null;
	
	private void setupTypeSpinner()
	{
		if (chartTypeNames == null)
		{
			 chartTypeNames = new String[5];
			chartTypeNames[0] = getContext().getString(R.string.excel_chart_column);
			chartTypeNames[1] = getContext().getString(R.string.excel_chart_bar);
			chartTypeNames[2] = getContext().getString(R.string.excel_chart_line);
			chartTypeNames[3] = getContext().getString(R.string.excel_chart_pie);
			chartTypeNames[4] = getContext().getString(R.string.excel_chart_area);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, chartTypeNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = getTypeSpinner();
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
	}
	
	
	/**
	 * For an ArrayAdapter the selected item id equals the spinner position. The position maps to a
	 * type code: 0 gives 6, 1 gives 4, 2 gives 0, 3 gives 3 and 4 gives 5.
	 */
	public void applyTypeFromSpinner()
	{
		try
		{
			if(selectedIndex >= 0 && selectedIndex < entries.size())
			{
				// spinner position to chart type code
				int chartType = 6;
				long typeId = getTypeSpinner().getSelectedItemId();

				
				switch( (int)typeId )
				{
					case 0: chartType = 6; break;
					case 1: chartType = 4; break;
					case 2: chartType = 0; break;
					case 3: chartType = 3; break;
					case 4: chartType = 5; break;
				}
				
				
				
				
				ChartSeriesModel.SeriesEntry seria = chartModel.seriesList.get(selectedIndex);
				// A type equal to the chart's own type clears the per-series source; any other
				// type uses the model's source for that type.
				if (chartType == chartModel.chartType)
				{
					seria.source = null;
				}
				else
				{
					seria.source = chartModel.getOrCreateSource(chartType);
				}
				
				
				entries.get(selectedIndex).invalidate();
			}
		}
		catch (Throwable th)
		{
			
		}
	}
	
	/**
	 * Held weakly so this view does not keep the dialog alive; getDialog yields null when the
	 * reference is unset or cleared.
	 */
	private WeakReference<ChartDialog> dialogRef = null;
	protected void setDialog(ChartDialog dialog)
	{
		dialogRef = new WeakReference<ChartDialog>(dialog);
	}
	
	private ChartDialog getDialog()
	{
		return dialogRef == null ? null : (ChartDialog)dialogRef.get();
	}
	
	private void notifyDialog()
	{
		try
		{
		ChartDialog dialog = getDialog();
		if (dialog != null)
		{
			dialog.hideRangeData();
		}
		}
		catch (Throwable e)
		{
		}
	}
	
	/**
	 * Returns null when the selection is out of range or the lookup throws.
	 */
	public ChartSeriesModel.SeriesEntry getSelectedSeriaContext()
	{
		try
		{
			if (selectedIndex < entries.size())
			{
				return (ChartSeriesModel.SeriesEntry)chartModel.seriesList.get(selectedIndex);
			}			
		}
		catch (Throwable e)
		{
		}
		return null;
	}

	
}
