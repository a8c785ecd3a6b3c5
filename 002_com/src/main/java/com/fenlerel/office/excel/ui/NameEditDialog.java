/*
 * Edits or creates a defined name in an HSSF workbook through an AlertDialog with fields for the
 * name, the definition and the scope. One constructor prepares a new name with a suggested
 * definition, and the other edits an existing NameRecord. Which constructor ran decides the title,
 * the prefilled fields and how duplicates are checked. onCreate installs the layout and buttons,
 * onStart fills the fields and takes over the OK button, and OK runs applyName. applyName
 * validates the input and reports the result to a NameEditListener; this class does not change the
 * workbook itself.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.tableView.Selection;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.formula.Ptg;

public class NameEditDialog extends AlertDialog implements View.OnClickListener
	{
	/**
	 * Callbacks made by applyName. scopeSheetIndex is the spinner position: 0 stands for the whole
	 * workbook and k for sheet k - 1.
	 */
	public static abstract interface NameEditListener
		{
		public abstract void onNameEdited(String oldName, int scopeSheetIndex, String newName, String definition);
		public abstract void onNameAdded(String newName, int scopeSheetIndex, String definition);
		public abstract void onNameRemoved(String name, int scopeSheetIndex);
		}
	
	protected NameEditListener listener;
	protected HSSFWorkbook _workbook;
	/**
	 * Text prefilled into the definition field when creating a name; null in edit mode.
	 */
	protected String _definition;
	/**
	 * Record being edited, or null when creating; every mode check in this class tests this field.
	 */
	protected NameRecord _nameRecord;
	protected int _index;
	
	
	public NameEditDialog(Context context, HSSFWorkbook workbook, NameEditListener listener, String definition)
		{
		super(context);
		
		_workbook = workbook;
		this.listener = listener;
		_definition = definition;
		_nameRecord = null;
		_index = -1;
		}
	
	public NameEditDialog(Context context, HSSFWorkbook workbook, NameEditListener listener, NameRecord nameRecord, int index)
		{
		super(context);
		
		_workbook = workbook;
		this.listener = listener;
		_definition = null;
		_nameRecord = nameRecord;
		_index = index;
		}
	
	protected EditText getNameField()
		{
		return (EditText)this.findViewById(AppResources.IdRes.excel_name_name);
		}
	
	protected EditText getDefinitionField()
		{
		return (EditText)this.findViewById(AppResources.IdRes.excel_name_definition);
		}
	
	protected Spinner getScopeField()
		{
		return (Spinner)this.findViewById(AppResources.IdRes.excel_name_scope);
		}
	
	protected String getNameText()
		{
		return this.getNameField().getText().toString();
		}
	
	protected String getDefinitionText()
		{
		return this.getDefinitionField().getText().toString();
		}
	
	protected int getScopeIndex()
		{
		return this.getScopeField().getSelectedItemPosition();
		}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		Context context = this.getContext();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// The view, title and buttons are set before super.onCreate because AlertDialog builds its
		// content there; set afterwards, they would not appear.
		this.setView(inflater.inflate(
		        AppResources.LayoutIds.excel_name_dialog, null));

		if (_nameRecord == null)
			setTitle(AppResources.StringIds.excel_new_name);
		else
			setTitle(AppResources.StringIds.excel_edit_name);
		
		// Both buttons get null listeners here. onStart then replaces the OK button's click
		// handler so that a failed check does not close the dialog, while Cancel keeps the default
		// dismiss.
		setButton(AlertDialog.BUTTON_POSITIVE, context.getString(AppResources.StringIds.ok), (DialogInterface.OnClickListener)null);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(AppResources.StringIds.cancel), (DialogInterface.OnClickListener)null);
		
		try
			{
			// Asks for the keyboard to show and the window to resize around it; any failure is
			// ignored so the dialog still opens.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		catch (Throwable ex)
			{
			}
		
		super.onCreate(savedInstanceState);
		}
	
	/**
	 * Spinner entries are the workbook first, then each sheet name, so position = sheet index + 1.
	 * With three sheets the list has four entries, and position 2 means sheet 1. Without a
	 * workbook only the workbook entry is offered.
	 */
	private void populateScopes()
		{
		Context context = this.getContext();
		
		String workbook_scope_name = context.getString(AppResources.StringIds.excel_name_scope_workbook);
		String[] scope_names;
		if (_workbook != null)
			{
			int n = _workbook.getNumberOfSheets() + 1;
			
			scope_names = new String[n];
			scope_names[0] = workbook_scope_name;
			for (int i = 1; i < n; i++)
				scope_names[i] = _workbook.getSheetName(i - 1);
			}
		else
			scope_names = new String[]{ workbook_scope_name };
		
		ArrayAdapter<String> aa = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, scope_names);
		Spinner scope_field = this.getScopeField();
		scope_field.setAdapter(aa);
		}
	
	private void fillNameFromRecord()
		{
		String name = _nameRecord.getNameText();
		if (name != null)
			{
			EditText name_field = this.getNameField();
			name_field.setText(name);
			}
		}
	
	/**
	 * Prefers the text from bGB. Only when that is null is the stored formula turned into text
	 * with f.b and shown with a leading '='. If both are null the field stays as it was.
	 */
	private void fillDefinitionFromRecord()
		{
		EditText definition_field = this.getDefinitionField();
		
		String definition = _nameRecord.bGB();
		if (definition != null)
			definition_field.setText(definition);
		else
			{
			Ptg[] formula_rpn = _nameRecord.getNameDefinition();
			if (formula_rpn != null)
				{
				String formula = org.apache.poi.hssf.a.f.b(_workbook, formula_rpn);
				if (formula != null)
					{
					definition_field.setText("=");
					definition_field.append(formula);
					}
				}
			}
		}
	
	/**
	 * Uses the record's sheet number as the spinner position and locks the spinner, so an edit
	 * keeps its scope. A number outside 0 to the sheet count leaves the default selection and the
	 * spinner enabled.
	 */
	private void selectRecordScope()
		{
		int scope = _nameRecord.getSheetNumber();
		int n = _workbook.getNumberOfSheets() + 1;
		if (scope >= 0 && scope < n)
			{
			Spinner scope_field = this.getScopeField();
			scope_field.setSelection(scope);
			scope_field.setEnabled(false);
			}
		}
	
	@Override
	protected void onStart()
		{
		// Runs after onCreate, so the OK button exists. populateScopes must come before
		// selectRecordScope, which needs the adapter in place to select a position.
		super.onStart();
		
		try
			{
			getButton(BUTTON_POSITIVE).setOnClickListener(this);
			
			this.populateScopes();
			
			if (_nameRecord != null)
				{
				// editing a name
				this.fillNameFromRecord();
				this.fillDefinitionFromRecord();
				this.selectRecordScope();
				}
			else
				if (_definition != null)
					{
					// creating a name
					EditText name_field = this.getDefinitionField();
					name_field.setText(_definition);
					}
			}
		catch (Throwable ex)
			{
			}
		}
	
	// true when the name has illegal characters or reads as a cell reference
	protected boolean isInvalidName(String name)
		{
		// Starts as invalid, so null, an empty name or a first character other than a letter or
		// '_' all return true. After that, letters, digits, '_' and '.' are allowed: "Tax_2.rate"
		// passes the loop, "my name" fails on the space, and "2x" fails on its first character.
		boolean is_invalid = true;
		
		if (name != null && name.length() >= 1)
			{
			char c0 = name.charAt(0);
			if (c0 == '_' || Character.isLetter(c0))
				{
				is_invalid = false;
				for (int i = 1, n = name.length(); i < n; i++)
					{
					char c = name.charAt(i);
					if (!(c == '_' || c == '.' ||
							Character.isLetter(c) ||
							Character.isDigit(c)))
						{
						is_invalid = true;
						break;
						}
					}
				
				if (!is_invalid)
					if (Selection.SelectionParser.parse(name, _workbook) != null)
						is_invalid = true;
				}
			}
		
		return is_invalid;
		}
	
	protected void applyName()
		{
		// Without a workbook or a listener the dialog simply closes with no callback.
		if (_workbook == null)
			{
			this.dismiss();
			return;
			}
		
		if (listener == null)
			{
			this.dismiss();
			return;
			}
		
		String name = this.getNameText();
		// A rejected name shows a toast and returns without dismissing, so the user can correct
		// the text.
		if (this.isInvalidName(name))
			{
			Toast.makeText(this.getContext(), AppResources.StringIds.excel_invalid_name, Toast.LENGTH_LONG).show();
			return;
			}
		
		int scope = this.getScopeIndex();
		String definition = this.getDefinitionText();
		if (_nameRecord == null)
			{
			// adding a name
			if (_workbook.X(name, scope))
				{
				Toast.makeText(this.getContext(), AppResources.StringIds.excel_name_exists, Toast.LENGTH_LONG).show();
				return;
				}
			
			listener.onNameAdded(name, scope, definition);
			}
		else
			{
			// updating an existing name
			String old_name = _nameRecord.getNameText();
			// The existence check runs only when the name changed ignoring case. Renaming "Total"
			// to "TOTAL" skips it and still reports an edit, and a record with no name text is
			// always checked.
			if (old_name == null || old_name.compareToIgnoreCase(name) != 0)
				{
				// the name has changed
				if (_workbook.X(name, scope))
					{
					Toast.makeText(this.getContext(), AppResources.StringIds.excel_name_exists, Toast.LENGTH_LONG).show();
					return;
					}
				}
			
			// old_name comes from the record, so the listener gets both the old and the new text
			// along with the spinner scope.
			listener.onNameEdited(old_name, scope, name, definition);
			}
		
		this.dismiss();
		}
	
	@Override
	public void onClick(View v)
		{
		// Only the OK button is wired here. A throwable from applyName is swallowed, and the
		// dialog stays open because dismiss is not reached.
		try
			{
			this.applyName();
			}
		catch (Throwable ex)
			{
			}
		}

	}
