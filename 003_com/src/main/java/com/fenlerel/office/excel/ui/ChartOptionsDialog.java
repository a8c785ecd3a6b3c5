/*
 * Abstract dialog for editing chart options. Subclasses fill the controls in initControls and act
 * on OK in onConfirm. onStart wires the type spinner, the style radio group, three title edits and
 * four color selectors. Each change is written into workingChart, a separate h object, and the
 * preview is then redrawn through updatePreview. copyFrom loads an existing chart into
 * workingChart through u, and the apply helpers write the current control values into whatever h
 * they are given. Every control is looked up by id on each call, so a layout holding those ids
 * must already be installed.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.fenlerel.customUi.AdvancedColorSelector;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.excel.tableView.ChartPreview;

import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;

public abstract class ChartOptionsDialog
	extends AlertDialog
	implements DialogInterface.OnClickListener, 		
		DialogInterface.OnDismissListener,
		AdapterView.OnItemSelectedListener,
		View.OnClickListener,
		RadioGroup.OnCheckedChangeListener    
{	  
	/**
	 * Passed to the preview on every redraw, and used by updatePreview to work out the sheet
	 * index.
	 */
	an _workbook = null;
    /**
     * A fresh object for each dialog. Every handler in this class writes into it and never into
     * _chart, so the preview can change without touching the chart passed in.
     */
    protected h workingChart = new h();
    /**
     * Set by the constructor and cleared in onDismiss.
     */
    protected h _chart;
    View contentView;

    protected ChartOptionsDialog(Context context,
    		h chart, an w)
    {
        super(context);
        _chart = chart;
        _workbook = w;
    }
    
    abstract void initControls();

    Spinner getChartTypeSpinner()
    {
    	return (Spinner)findViewById(AppViewIds.chart_type_spinner);
    }
    
    RadioGroup getStyleRadioGroup()
    {
    	return (RadioGroup)findViewById(AppViewIds.chart_style_radio_group);
    }
    
    EditText getTitleEdit()
    {
    	return (EditText)findViewById(AppViewIds.chart_title_edit);
    }
    
    EditText getXTitleEdit()
    {
    	return (EditText)findViewById(AppViewIds.chart_x_title_edit);
    }
    
    EditText getYTitleEdit()
    {
    	return (EditText)findViewById(AppViewIds.chart_y_title_edit);
    }
        
    protected AdvancedColorSelector getColor1Selector()
    {
		return (AdvancedColorSelector)findViewById(AppViewIds.chart_color1_selector);
    }
    
    protected AdvancedColorSelector getColor2Selector()
    {
		return (AdvancedColorSelector)findViewById(AppViewIds.chart_color2_selector);
    }

    protected AdvancedColorSelector getColor3Selector()
    {
		return (AdvancedColorSelector)findViewById(AppViewIds.chart_color3_selector);
    }
    
    protected AdvancedColorSelector getColor4Selector()
    {
		return (AdvancedColorSelector)findViewById(AppViewIds.chart_color4_selector);
    }
    
    protected ChartPreview getPreview()
    {
		return (ChartPreview)findViewById(AppViewIds.chart_preview);
    }
    
    /**
     * Picks the sheet to preview. It starts from _workbook.DI(). If workingChart.EG(0).bjV() is
     * not negative, that value is passed through _workbook.FT, and the result is used when it is
     * not negative either. Example: DI gives 2 and bjV gives -1, so 2 is kept. If bjV gives 3 and
     * FT(3) gives 1, then 1 is used. An exception during the lookup keeps the DI value.
     */
    protected void updatePreview()
    {
    	int si = _workbook.DI();
    	try
    	{
    	    int dsi = workingChart.EG(0).bjV();
			if (dsi >= 0)
    	    	dsi = _workbook.FT(dsi);
			if (dsi >= 0)
				si = dsi;
    	 }
    	 catch (Throwable th)
    	 {
    	 }
    	 // A negative index, such as DI giving -1 with no usable lookup, falls back to sheet 0.
    	 si = (si >= 0)? si: 0;
    	 getPreview().refreshChart(_workbook, si);
    }      
    
    abstract void onConfirm();
    

    protected void copyFrom(h chartModel)
    {
    	// A null argument leaves workingChart as it is.
    	if (chartModel != null)
    		workingChart.u(chartModel);    	    	
    }
    
    void applyTitles(h c)
    {
        c.fA(getTitleEdit().getText().toString());
        c.fB(getXTitleEdit().getText().toString());
        c.fC(getYTitleEdit().getText().toString());    	
    }
    
    /**
     * Maps the type spinner's position to three values for dv, hu and hv. Positions come in groups
     * that share one flag value: 6 for 0 to 2, 4 for 3 to 5, 0 for 6 to 8 and 5 for 10 to 12.
     * Inside each group the positions mean plain, stacked and percent-stacked, and position 9
     * alone has flag 3. Example: position 4 gives dv(4), hu(true), hv(false). Any other position,
     * including -1 when nothing is selected, gives 0, false, false.
     */
    void applyChartType(h c)
    {
    	int styleFlags = 6;
    	boolean stacked = false; 
    	boolean percentStacked = false;
        switch (getChartTypeSpinner().getSelectedItemPosition())
        {
        case 0:
        	styleFlags = 6;
        	stacked = false;
        	percentStacked = false;
        	break;
        case 1:
        	styleFlags = 6;
        	stacked = true;
        	percentStacked = false;
        	break;
        case 2:
        	styleFlags = 6;
        	stacked = true;
        	percentStacked = true;
        	break;
        
        case 3: 
           	styleFlags = 4;
        	stacked = false;
        	percentStacked = false;
        	break;
        case 4:
           	styleFlags = 4;
        	stacked = true;
        	percentStacked = false;
        	break;
        case 5: 
           	styleFlags = 4;
        	stacked = true;
        	percentStacked = true;
        	break;
        	
        case 6:
           	styleFlags = 0;
        	stacked = false;
        	percentStacked = false;
        	break;
        case 7:
           	styleFlags = 0;
        	stacked = true;
        	percentStacked = false;
        	break; 
        case 8:
           	styleFlags = 0;
        	stacked = true;
        	percentStacked = true;
        	break;
        	
        case 9:
           	styleFlags = 3;
        	stacked = false;
        	percentStacked = false;
        	break;
        	
        case 10:
           	styleFlags = 5;
        	stacked = false;
        	percentStacked = false;
        	break;
        case 11:
           	styleFlags = 5;
        	stacked = true;
        	percentStacked = false;
        	break;
        case 12:
           	styleFlags = 5;
        	stacked = true;
        	percentStacked = true;
        	break;
        default:
           	styleFlags = 0;
        	stacked = false;
        	percentStacked = false;
        	break;
        }
        
        c.dv((short)styleFlags);
        c.hu(stacked);
        c.hv(percentStacked);        
    }
    
    void applyRadioOption(h c)
    {
    	// True only when the on button is checked; with no button checked (-1) it is false.
    	boolean visibleCharts = (getStyleRadioGroup().
    			getCheckedRadioButtonId() == AppViewIds.chart_style_radio_on);
    	c.hx(visibleCharts);
    }
       
    protected void onCreate(Bundle savedInstanceState)
    {        
        Context context = getContext();
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(AppStrings.ok),  this); 
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(AppStrings.cancel), this);
		super.onCreate(savedInstanceState);
    }
    
    protected void onStart()
    {
    	// Listeners are attached after initControls, so text placed in the edits there does not
    	// pass through the watchers and redraw the preview.
    	initControls();
    	getChartTypeSpinner().setOnItemSelectedListener(this);
    	getStyleRadioGroup().setOnCheckedChangeListener(this);

    	// Each watcher copies the whole text of its own edit into workingChart and redraws, so the
    	// preview follows every keystroke.
    	getTitleEdit().addTextChangedListener(new FirstTextWatcher());
    	getXTitleEdit().addTextChangedListener(new SecondTextWatcher());
    	getYTitleEdit().addTextChangedListener(new ThirdTextWatcher());
    	
    	getColor1Selector().setOnClickListener(this);
    	getColor2Selector().setOnClickListener(this);
    	getColor3Selector().setOnClickListener(this);
    	getColor4Selector().setOnClickListener(this);
    }
    
    
    class FirstTextWatcher implements TextWatcher
    {
		public void afterTextChanged(Editable s) 
		{
			String value =  getTitleEdit().getText().toString();
			workingChart.fA(value);
			updatePreview();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{				
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{				
		}    	
    }
    
    class SecondTextWatcher implements TextWatcher
    {
		public void afterTextChanged(Editable s) 
		{
			String value =  getXTitleEdit().getText().toString();
			workingChart.fB(value);
			updatePreview();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{				
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{				
		}    	
    }

    class ThirdTextWatcher implements TextWatcher
    {
		public void afterTextChanged(Editable s) 
		{
			String value =  getYTitleEdit().getText().toString();
			workingChart.fC(value);
			updatePreview();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{				
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{				
		}    	
    }
    
    
    public void onDismiss(DialogInterface dialog)
    {
		_chart = null;
		contentView = null;
    }
     
    public void onClick(DialogInterface dialog, int buttonId)
    {
    	// Only OK reaches onConfirm. Nothing in this class writes to _chart, so Cancel leaves it
    	// as it was passed in.
    	if (buttonId == DialogInterface.BUTTON_POSITIVE)
    		onConfirm();    		
    }
    
    /**
     * Color 1 goes to both ez and EE, and colors 2 to 4 go to eJ, ED and EC. If a lookup or setter
     * throws, the setters before it keep their new values and the rest are skipped without notice.
     */
    protected void applyColors(h c)
    {
    	try
    	{
    		int color1 = getColor1Selector().getColor();
    		c.ez(color1);
    		c.EE(color1);
    		c.eJ(getColor2Selector().getColor());	
    		c.ED(getColor3Selector().getColor());
    		c.EC(getColor4Selector().getColor());    		
    	}
    	catch (Throwable th)
    	{
    	}
    }


	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
	{
		if (null == v && v != getChartTypeSpinner())
			return;
		
	    // Positions 6 to 8, the group with flag 0 in applyChartType, force the style to off and
	    // disable both buttons. Any other position enables them again without changing which one
	    // is checked. If off was not already checked, check() fires onCheckedChanged, which writes
	    // false to hx and redraws once before the type is applied below.
	    if (position == 6 || position == 7 || position == 8)
	    {
	    	getStyleRadioGroup().check(AppViewIds.chart_style_radio_off);
	    	((RadioButton)findViewById(AppViewIds.chart_style_radio_off)).setEnabled(false);
	    	((RadioButton)findViewById(AppViewIds.chart_style_radio_on)).setEnabled(false);
	    }
	    else
	    {
	    	((RadioButton)findViewById(AppViewIds.chart_style_radio_off)).setEnabled(true);
	    	((RadioButton)findViewById(AppViewIds.chart_style_radio_on)).setEnabled(true);
	    }
		applyChartType(workingChart);
		updatePreview();
	}

	public void onNothingSelected(AdapterView<?> parent) 
	{
	}


	public void onCheckedChanged(RadioGroup group, int checkedId) 
	{
		if (null == group && group != getStyleRadioGroup())
			return;
		
		// A cleared group (-1) counts as off.
		boolean visibleCharts = (checkedId == AppViewIds.chart_style_radio_on);
		workingChart.hx(visibleCharts);
		updatePreview();
	}


	public void onClick(View v) 
	{
		if (null == v)
			return;
		
		// A click on any selector rewrites all four colors from the selectors, not only the
		// clicked one. Clicks from other views are ignored.
		if (v == getColor1Selector() || 
			v == getColor2Selector() || 
			v == getColor3Selector() || 
			v == getColor4Selector())
		{
			applyColors(workingChart);
			updatePreview();
		}
	}
	
}
