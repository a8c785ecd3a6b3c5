/*
 * Shows a dialog with two two-entry spinners and a count picker, and reports the choice to an
 * OptionsListener when OK is pressed. onCreate inflates the layout and limits the picker to 1 to
 * 500. Each time the dialog is shown, onStart calls populateSpinners, which puts both spinners
 * back on their first entry and sets the count to 10. applyChanges turns the two spinner positions
 * into flags and passes them, with the count, to onApply. Cancel only closes the dialog.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.widgets.NumberPicker;

/**
 * The Top 10 filter's dialog: asks for the top or bottom values, their count and whether the count
 * is a percentage. The listener hears about it only when OK is pressed.
 */
public class AutoFillDialog
	extends AlertDialog
	implements DialogInterface.OnClickListener, 		
		DialogInterface.OnDismissListener
{
	/**
	 * May be null; OK then closes the dialog without reporting anything.
	 */
	private OptionsListener listener = null;
		
    protected void onCreate(Bundle savedInstanceState)
    {        
        Context context = getContext();
        View content = LayoutInflater.from(context).inflate(AppLayouts.auto_fill_dialog, null);
		setView(content);
		setTitle(AppStrings.auto_fill_title);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(AppStrings.ok),  this); 
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(AppStrings.cancel), this); 
        // The picker is looked up only after super.onCreate has installed the view set above,
        // because findViewById searches that content.
        super.onCreate(savedInstanceState);
        NumberPicker np = getCountPicker();
        np.setFormatter(NumberPicker.PLAIN_FORMAT);
        np.setRange(1, 500);
    }

    protected void onStart()
    {
    	// This runs on every show, so choices made before a Cancel are not kept and the next show
    	// starts again at the defaults.
    	populateSpinners();
    }
    
    public AutoFillDialog(Context context, OptionsListener l)
    {
        super(context);
        listener = l;
    }
        
    private void applyChanges()
    {
    	// Any exception, including one thrown by the listener, is swallowed, and the button still
    	// closes the dialog.
    	try
    	{
    		if (listener != null)
    		{
    			// Any position other than 1 (Bottom) means top, including 0 and no selection (-1).
    			// The count is a percentage only at position 1 (Percent) of the second spinner.
    			boolean reverse = getFirstSpinner().getSelectedItemPosition() != 1;
    			boolean copy = getSecondSpinner().getSelectedItemPosition() == 1;
    			int count = getCountPicker().getValue();   			
    			// Example: first spinner at 0, second at 1 and count 25 give onApply(true, 25,
    			// true). The listener's parameters are named reverse, deltaValue and copyFormat.
    			listener.onApply(reverse, count, copy);    		  
    		}
    	}
    	catch (Throwable th)
    	{	
    	}
    }

    public void onClick(DialogInterface dialog, int buttonId)
    {
    	if (buttonId == DialogInterface.BUTTON_POSITIVE)
    		applyChanges();    		
    }
    
    public void onDismiss(DialogInterface dialog)
    {
    }
    
    public void populateSpinners()
    {
    	Context context = getContext();

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context,
				AppLayouts.spinner_item);
		adapter1.add(context.getString(AppStrings.auto_fill_mode_default));
		adapter1.add(context.getString(AppStrings.auto_fill_mode_alternate));
		Spinner spinner1 = getFirstSpinner();
		spinner1.setAdapter(adapter1);
		spinner1.setSelection(0);
		
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context,
				AppLayouts.spinner_item);
		adapter2.add(context.getString(AppStrings.auto_fill_kind_default));
		adapter2.add(context.getString(AppStrings.auto_fill_kind_alternate));
		Spinner spinner2 = getSecondSpinner();
		spinner2.setAdapter(adapter2);
		spinner2.setSelection(0);		
		
		NumberPicker picker = getCountPicker();
		// 10 lies inside the 1 to 500 range set in onCreate, which runs before onStart.
		picker.setValue(10);		
    }
    
	protected Spinner getFirstSpinner()
	{
		return (Spinner)findViewById(AppViewIds.auto_fill_first_spinner);
	}
	
	protected Spinner getSecondSpinner()
	{
		return (Spinner)findViewById(AppViewIds.auto_fill_second_spinner);
	}
	
	protected NumberPicker getCountPicker()
	{
		return (NumberPicker)findViewById(AppViewIds.auto_fill_count_picker);
	}	
        
    public interface OptionsListener
    {
    	public void onApply(boolean reverse, int deltaValue, boolean copyFormat);	
    }
    
}
