/*
 * Shows a dialog for two value sources, each with a type spinner and a text edit, plus a default
 * or alternate radio choice, and reports them to a ResultListener on OK. Type codes 1 to 6 sit at
 * spinner positions 1 to 6 in a fixed order, and a blank entry at position 0 stands for code 0.
 * spinnerPosition and typeFromSpinner convert between codes and positions. Each pick button
 * records the edit it serves in pickTarget and opens a list of the non-null choices; tapping an
 * entry copies it into that edit. On OK, applyResult reads the controls back into the fields and
 * calls onResult.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;

import java.util.ArrayList;

public class ValueSourceDialog
	extends AlertDialog
	implements DialogInterface.OnClickListener, 		
		DialogInterface.OnDismissListener,
		View.OnClickListener
{
	/**
	 * The list built by showChoices leaves out null entries, so the tapped position counts only
	 * non-null choices. Example: choices [a, null, b] are shown as a, b, and tapping position 1
	 * skips the null and picks b.
	 */
	protected class ItemClickListener implements DialogInterface.OnClickListener 
	{
		public void onClick(DialogInterface dialog, int position)
		{
			try 
			{
				if (position >= 0 && choices != null)
				{
					int seen = -1;
					for (int i = 0; i < choices.size(); i++)
					{
						String text = choices.get(i);
						// ++seen runs only for non-null text, because && stops at a null.
						if (text != null && ++seen == position)
						{
							setPickedText(text);
							break;
						}
					}
				}
			}
			catch (Throwable th)
			{
			}
		}
	}
	
	/**
	 * May be null; OK then returns without reading the controls.
	 */
	private ResultListener callback = null;
	private int firstType = 0;
	private int secondType = 0;
	/**
	 * May be null, in which case the pick list is empty.
	 */
	private ArrayList<String> choices = null;
	private boolean defaultSelected = true;
	private Context hostContext = null;
	/**
	 * 1 targets the first edit and 2 the second; setPickedText ignores any other value.
	 */
	private int pickTarget = 1;
	
	public ValueSourceDialog(Context context, ResultListener c, 
			int firstType, int secondType, 
			boolean defaultSelected, ArrayList<String> choices)
	{
		super(context);
		this.callback = c;
		this.firstType = firstType;
		this.secondType = secondType;
		this.defaultSelected = defaultSelected;
		this.choices = choices;
		hostContext = context;
	}
		
	public void populate()
    {
    	Context context = getContext();

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context,
				AppLayouts.spinner_item);
		// Blank entry at position 0, which typeFromSpinner reads back as type 0.
		adapter1.add("");
		adapter1.add(context.getString(AppStrings.value_type_option_1));
		adapter1.add(context.getString(AppStrings.value_type_option_2));
		adapter1.add(context.getString(AppStrings.value_type_option_3));
		adapter1.add(context.getString(AppStrings.value_type_option_4));
		adapter1.add(context.getString(AppStrings.value_type_option_5));
		adapter1.add(context.getString(AppStrings.value_type_option_6));
		Spinner spinner1 = getFirstTypeSpinner();
		spinner1.setAdapter(adapter1);
		// Codes outside 1 to 6 select the blank entry.
		spinner1.setSelection(spinnerPosition(firstType));
		spinner1.requestLayout();
	
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context,
				AppLayouts.spinner_item);
		adapter2.add("");
		adapter2.add(context.getString(AppStrings.value_type_option_1));
		adapter2.add(context.getString(AppStrings.value_type_option_2));
		adapter2.add(context.getString(AppStrings.value_type_option_3));
		adapter2.add(context.getString(AppStrings.value_type_option_4));
		adapter2.add(context.getString(AppStrings.value_type_option_5));
		adapter2.add(context.getString(AppStrings.value_type_option_6));
		Spinner spinner2 = getSecondTypeSpinner();
		spinner2.setAdapter(adapter2);
		spinner2.setSelection(spinnerPosition(secondType));
		spinner2.requestLayout();
		
		if (defaultSelected)
			getDefaultRadio().check(AppViewIds.default_radio_button);
		else getDefaultRadio().check(AppViewIds.alternate_radio_button);
		
		// Set on every show, because onStart calls populate each time.
		getFirstPickButton().setOnClickListener(this);
		getSecondPickButton().setOnClickListener(this);
    }
    
	protected Spinner getFirstTypeSpinner()
	{
		return (Spinner)findViewById(AppViewIds.first_type_spinner);
	}
	
	protected Spinner getSecondTypeSpinner()
	{
		return (Spinner)findViewById(AppViewIds.second_type_spinner);
	}
	
	protected EditText getFirstEdit()
	{
		return (EditText)findViewById(AppViewIds.first_value_edit);
	}
	
	protected EditText getSecondEdit()
	{
		return (EditText)findViewById(AppViewIds.second_value_edit);
	}
		
	protected RadioGroup getDefaultRadio()
	{
		return (RadioGroup)findViewById(AppViewIds.default_radio_group);
	}
	
	protected Button getFirstPickButton()
	{
		return (Button)findViewById(AppViewIds.first_pick_button);
	}
	
	protected Button getSecondPickButton()
	{
	    return (Button)findViewById(AppViewIds.second_pick_button);
	}
	
	protected void setPickedText(String text)
	{
		if (text != null)
		{
			if (pickTarget == 1)
				getFirstEdit().setText(text);
			else if (pickTarget == 2)
				getSecondEdit().setText(text);
		}	
	}
	
    protected void onCreate(Bundle savedInstanceState)
    {        
        Context context = getContext();
        View content = LayoutInflater.from(context).inflate(AppLayouts.value_source_dialog, null);
		setView(content);
		setTitle(AppStrings.value_source_title);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(AppStrings.ok),  this); 
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(AppStrings.cancel), this); 
        super.onCreate(savedInstanceState);
    }

    protected void onStart()
    {
    	populate();
    }
    
    // maps a type code to its position in the type spinners
    private int spinnerPosition(int type)
    {
    	int pos = 0;
    	switch (type)
    	{
    		case 2:
    			pos = 1;
    		break;
    		case 5:
    			pos = 2;
    		break;
    		case 4:
    			pos = 3;
    		break;
    		case 6:
    			pos = 4;
    		break;
    		case 1:
    			pos = 5;
    		break;
    		case 3:
    			pos = 6;
    		break;    	
    	}
    	return pos;
    }

    // maps the selected spinner position back to its type code
    private int typeFromSpinner(Spinner spinner)
    {
    	int value = 0;
    	if (spinner != null)
    	{
    		// An ArrayAdapter's item id is its position. With nothing selected the id is
    		// INVALID_ROW_ID, which casts to int 0, so the result is type 0, the same as the blank
    		// entry.
    		switch ((int)spinner.getSelectedItemId())
    		{
    			case 1:
    				value = 2;
    			break;
    			case 2:
    				value = 5;
    			break;
    			case 3:
    				value = 4;
    			break;
    			case 4:
    				value = 6;
    			break;
    			case 5:
    				value = 1;
    			break;
    			case 6:
    				value = 3;
    			break;
    		}
    	}
    	return value; 
    }
    
    /**
     * Returns null for a missing edit or empty text, so callers never get an empty string. Text
     * made only of whitespace is passed through as it is.
     */
    private String textFromEdit(EditText edit)
    {
    	String result = null;
    	if (edit != null)
    	{
    		Editable text = edit.getEditableText();
    		if (text != null)
    		{
    			String value = text.toString();
    			if (value != null && value.length() > 0)
    				result = value;
    		}
    	}
    	return result;
    }

    /**
     * Counts as default when the group is missing. When the group is present, only a checked
     * default button gives true, and no button checked (-1) gives false.
     */
    private boolean isDefaultChecked()
    {
    	boolean result = true;
    	RadioGroup radioGroup = getDefaultRadio();
    	if (radioGroup != null)
    	{
    		int resourceId = radioGroup.getCheckedRadioButtonId();
    		result = (resourceId == AppViewIds.default_radio_button);
    	}
    	return result;
    }
    
	private void applyResult()
	{
		// Any exception, including one from the listener, is swallowed.
		try 
		{
			if (callback != null)
			{
				// The values are stored back into the fields, so if the dialog is shown again,
				// populate restores these choices.
				firstType = typeFromSpinner(getFirstTypeSpinner());
				secondType = typeFromSpinner(getSecondTypeSpinner());
				defaultSelected = isDefaultChecked();
				
				// A value is read only for a side whose type is not 0. Example: a blank first
				// spinner gives firstType 0 and firstText null, whatever the edit holds.
				String firstText = firstType != 0? textFromEdit(getFirstEdit()): null;
				String secondText = secondType != 0 ? textFromEdit(getSecondEdit()): null;
				callback.onResult(firstType, firstText, secondType, secondText, defaultSelected);
			}
		}
		catch (Throwable th)
		{
		}
	}
	
	private void pickForFirst()
	{
		pickTarget = 1;
		showChoices();
	}
	
	private void pickForSecond()
	{
		pickTarget = 2;
		showChoices();
	}
	
	private void showChoices()
	{
		try 
		{
			// Built from the context passed to the constructor, apart from this dialog; the
			// adapter uses the builder's themed context.
			Builder builder = ThemedAlertDialog.createBuilder(hostContext);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					ThemedAlertDialog.getThemedContext(hostContext, builder),
					android.R.layout.select_dialog_item); 

			// With no choices, an empty list is still shown.
			int total = (choices != null)? choices.size(): 0;
		
			for (int i = 0; i < total; i++)
			{
				String item = choices.get(i);
				if (item != null)
					adapter.add(item);
			}
			builder.setAdapter(adapter, new ItemClickListener());
			builder.show();
		}
		catch (Throwable th)
		{
		}
	}
	
    public void onClick(DialogInterface dialog, int buttonId)
    {
    	if (buttonId == DialogInterface.BUTTON_POSITIVE)
    		applyResult();    		
    }
    
    public void onDismiss(DialogInterface dialog)
    {
    }

	public void onClick(View view) 
	{
		// Each button is compared by identity with a fresh lookup, and the two checks are
		// independent.
		if (view == getFirstPickButton())
			pickForFirst();
		
		if (view == getSecondPickButton())
			pickForSecond();
	}


	public interface ResultListener
	{
		public void onResult(int firstType, String firstName,
				int secondType, String secondName,
				boolean defaultChecked);
					
	}

}
