/*
 * Lets the user build up to two comparison conditions, joined by AND or OR, and reports them
 * through FilterListener.apply when OK is pressed. Operators travel as a numeric code (0 none, 1
 * less, 2 equal, 3 less or equal, 4 greater, 5 not equal, 6 greater or equal) that toSpinnerIndex
 * maps to spinner positions in onStart and readOperator maps back on apply. The selector buttons
 * open a list of filterItems, and pickTarget records which value field the chosen item fills.
 * applyFilter writes what it reads back into the fields, so a later onStart shows the last applied
 * state.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.fenlerel.android.ui.dialogs.DialogHelper;
import com.fenlerel.office.AppResources;

import java.util.ArrayList;

public class CustomFilterDialog extends AlertDialog 
implements
DialogInterface.OnClickListener,
DialogInterface.OnDismissListener,
View.OnClickListener
{
	// ////////////////
	// Construction
	// ////////////////
	public CustomFilterDialog (Context context, FilterListener l, int operator1, int operator2, boolean and, ArrayList<String> filterItems)
	{
		super(context);
		
		// save listener
		this.filterListener = l;
		this.operator1 = operator1;
		this.operator2 = operator2;
		this.andOperation = and;
		this.filterItems = filterItems;
		this.context = context;
	}

	// ////////////////
	// Filter Listener
	// ////////////////
	public interface FilterListener
	{
		public void apply (int operator1, String query1, int operator2, String query2, boolean and);
	}
	private FilterListener filterListener;
	private int operator1, operator2;
	private boolean andOperation;
	private ArrayList<String> filterItems;
	/**
	 * Constructor context, used only to build the picker dialog; onCreate and initControls use
	 * getContext instead.
	 */
	private Context context;
	/**
	 * Which value field the picker fills: 1 for the first, 2 for the second; any other value makes
	 * setPickedValue do nothing.
	 */
	private int pickTarget = 1;

	// ///////
	// Dialog
	// ///////
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		Context context = getContext ();
		// compose the view
		LayoutInflater inflater = LayoutInflater.from (context);
		View view = inflater.inflate (AppResources.LayoutIds.custom_filter_dlg, null);
		setView (view);
		// add title
		setTitle (AppResources.StringIds.ef_cf_title);
		// buttons
		setButton (DialogInterface.BUTTON_POSITIVE, context.getString (AppResources.StringIds.ok), this);
		setButton (DialogInterface.BUTTON_NEGATIVE, context.getString (AppResources.StringIds.cancel), this);
		// disable keypad popup
		try
		{
			// Keeps the soft keyboard hidden when the dialog opens; a failure here is ignored so
			// the dialog still builds.
			getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		catch (Throwable e)
		{
		}
		// super
		super.onCreate (savedInstanceState);
	}

	@Override
	protected void onStart ()
	{
		// Controls are filled from the fields on every start, so a reopened dialog shows the last
		// applied operators and join.
		initControls ();
	}

	@Override
	public void onClick (DialogInterface dialog, int which)
	{
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				applyFilter ();
				break;
			default:
				break;
		}
	}

	@Override
	public void onDismiss (DialogInterface dialog)
	{
	}

	// //////////
	// Interior
	// //////////
	public void initControls ()
	{
		Context context = getContext ();
		// install input operators
		ArrayAdapter<String> adapter = new ArrayAdapter<String> (context, AppResources.LayoutIds.spinner_layout);
		adapter.add (""); //$NON-NLS-1$
		adapter.add (context.getString (AppResources.StringIds.ef_cf_equal));
		adapter.add (context.getString (AppResources.StringIds.ef_cf_notequal));
		adapter.add (context.getString (AppResources.StringIds.ef_cf_greater));
		adapter.add (context.getString (AppResources.StringIds.ef_cf_greaterequal));
		adapter.add (context.getString (AppResources.StringIds.ef_cf_less));
		adapter.add (context.getString (AppResources.StringIds.ef_cf_lessequal));
		{
			Spinner spinner = getOperator1Spinner ();
			spinner.setAdapter (adapter);
			spinner.setSelection (toSpinnerIndex (operator1));
			spinner.requestLayout ();
		}
		{
			// The second spinner gets its own adapter with the same entries in the same order, as
			// both mappings assume.
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String> (context, AppResources.LayoutIds.spinner_layout);
			adapter2.add (""); //$NON-NLS-1$
			adapter2.add (context.getString (AppResources.StringIds.ef_cf_equal));
			adapter2.add (context.getString (AppResources.StringIds.ef_cf_notequal));
			adapter2.add (context.getString (AppResources.StringIds.ef_cf_greater));
			adapter2.add (context.getString (AppResources.StringIds.ef_cf_greaterequal));
			adapter2.add (context.getString (AppResources.StringIds.ef_cf_less));
			adapter2.add (context.getString (AppResources.StringIds.ef_cf_lessequal));
			Spinner spinner = getOperator2Spinner ();
			spinner.setAdapter (adapter2);
			spinner.setSelection (toSpinnerIndex (operator2));
			spinner.requestLayout ();
		}
		// operation
		if (andOperation)
			getOperationGroup ().check (AppResources.IdRes.ef_and);
		else
			getOperationGroup ().check (AppResources.IdRes.ef_or);
		// listeners
		getValue1SelectorButton ().setOnClickListener (this);
		getValue2SelectorButton ().setOnClickListener (this);
	}

	// //////////
	// Interior
	// //////////
	private void applyFilter ()
	{
		try
		{
			if (filterListener != null)
			{
				// operators
				operator1 = readOperator (getOperator1Spinner ());
				operator2 = readOperator (getOperator2Spinner ());
				// operation
				andOperation = isAndChecked ();
				// query
				String operand1 = (operator1 != 0) ? readText (getValue1Edit ()) : null;
				String operand2 = (operator2 != 0) ? readText (getValue2Edit ()) : null;
				// apply
				filterListener.apply (operator1, operand1, operator2, operand2, andOperation);
			}
		}
		catch (Throwable e)
		{
		}
	}

	protected Spinner getOperator1Spinner ()
	{
		return (Spinner)findViewById (AppResources.IdRes.ef_doper1);
	}

	protected Spinner getOperator2Spinner ()
	{
		return (Spinner)findViewById (AppResources.IdRes.ef_doper2);
	}

	protected EditText getValue1Edit ()
	{
		return (EditText)findViewById (AppResources.IdRes.ef_n1);
	}

	protected EditText getValue2Edit ()
	{
		return (EditText)findViewById (AppResources.IdRes.ef_n2);
	}

	protected RadioGroup getOperationGroup ()
	{
		return (RadioGroup)findViewById (AppResources.IdRes.ef_operation);
	}

	protected Button getValue1SelectorButton ()
	{
		return (Button)findViewById (AppResources.IdRes.ef_n1selector);
	}

	protected Button getValue2SelectorButton ()
	{
		return (Button)findViewById (AppResources.IdRes.ef_n2selector);
	}

	/**
	 * Maps an operator code to a spinner position; codes outside 0 to 6 fall to the blank entry.
	 * Example: code 4 (greater) gives position 3.
	 */
	private int toSpinnerIndex (int operator)
	{
		int index = 0;
		switch (operator)
		{
			case 0:
				index = 0;
				break;
			case 1:
				index = 5; // lt
				break;
			case 2:
				index = 1; // eq
				break;
			case 3:
				index = 6; // le
				break;
			case 4:
				index = 3; // gt
				break;
			case 5:
				index = 2; // ne
				break;
			case 6:
				index = 4; // ge
				break;
		}
		return index;
	}

	private int readOperator (Spinner spinner)
	{
		int operator = 0;
		if (spinner != null)
		{
			// ArrayAdapter uses the position as the item id, so this switch reads the position; it
			// is the inverse of toSpinnerIndex, e.g. position 3 gives code 4. An unmatched id,
			// including no selection, leaves 0.
			switch ((int)spinner.getSelectedItemId ())
			{
				case 1:
					operator = 2; // eq
					break;
				case 2:
					operator = 5; // ne
					break;
				case 3:
					operator = 4; // gt
					break;
				case 4:
					operator = 6; // ge
					break;
				case 5:
					operator = 1; // lt
					break;
				case 6:
					operator = 3; // le
					break;
			}
		}
		return operator;
	}

	private String readText (EditText text)
	{
		String s = null;
		if (text != null)
		{
			Editable editable = text.getEditableText ();
			if (editable != null)
			{
				String _s = editable.toString ();
				// Empty text is reported as null, the same as a missing field.
				if (_s != null && _s.length () > 0)
					s = _s;
			}
		}
		return s;
	}

	private boolean isAndChecked ()
	{
		RadioGroup group = getOperationGroup ();
		// Without the radio group the join defaults to AND.
		if (group == null)
			return true;
		else
			return (group.getCheckedRadioButtonId () == AppResources.IdRes.ef_and);
	}

	// ///////////////////
	// Value field picker
	// Value 1 = 1
	// Value 2 = 2
	// ///////////////////
	@Override
	public void onClick (View v)
	{
		// Compared by identity with freshly looked-up buttons; the two checks are independent, and
		// a view matching neither is ignored.
		if (v == getValue1SelectorButton ())
			pickValue1 ();
		if (v == getValue2SelectorButton ())
			pickValue2 ();
	}

	// //////////////
	// Filter Pick
	// //////////////
	private void pickValue1 ()
	{
		// remember requester
		pickTarget = 1;
		// show the picker dialog
		showPickerDialog ();
	}

	private void pickValue2 ()
	{
		// remember requester
		pickTarget = 2;
		// show the picker dialog
		showPickerDialog ();
	}

	private void showPickerDialog ()
	{
		try
		{
			// build dialog
			AlertDialog.Builder builder = DialogHelper.createBuilder (context);
			// The builder and adapter use the context given to the constructor; null entries of
			// filterItems are skipped, so list positions need not match filterItems indices.
			ArrayAdapter<String> adapter = new ArrayAdapter<String> (DialogHelper.getThemedContext (context, builder), android.R.layout.select_dialog_item);
			int count = (filterItems != null) ? filterItems.size () : 0;
			for (int i = 0; i < count; i++)
			{
				String item = filterItems.get (i);
				if (item != null)
					adapter.add (item);
			}
			builder.setAdapter (adapter, new OperandPicker ());
			AlertDialog dialog = builder.create ();
			// cancellable by touch outside
			dialog.setCanceledOnTouchOutside (true);
			// show
			dialog.show ();
		}
		catch (Throwable e)
		{
		}
	}

	protected void setPickedValue (String value)
	{
		if (value != null)
		{
			if (pickTarget == 1)
				getValue1Edit ().setText (value);
			else
			if (pickTarget == 2)
				getValue2Edit ().setText (value);
		}
	}

	protected class OperandPicker implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick (DialogInterface dialog, int which)
		{
			try
			{
				if (which >= 0 && filterItems != null && which < filterItems.size ())
				{
					// The chosen text is read from the list view rather than from filterItems
					// because skipped nulls shift positions: for ["a", null, "b"] the list shows a
					// and b, and position 1 yields "b".
					Object item = ((AlertDialog)dialog).getListView ().getItemAtPosition (which);
					String value = (item != null) ? item.toString () : null;
					if (value != null)
						setPickedValue (value);
				}
			}
			catch (Throwable e)
			{
			}
		}
	}
}
