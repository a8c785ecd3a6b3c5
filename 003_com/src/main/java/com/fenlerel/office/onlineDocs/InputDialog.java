/*
 * Collects two strings in a dialog, an address-shaped first value and a non-empty second value,
 * and passes them with any extra values to a Listener when OK is pressed. Subclasses supply the
 * two edit texts and may add extra fields through isExtraValid and getExtraValues. onStart and
 * collectInput use the edit text getters' results without a null check. The OK button stays
 * disabled until both fields and the extras are valid, and a dialog that stops without OK reports
 * onCancelled3.
 */
package com.fenlerel.office.onlineDocs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.fenlerel.util.AutoFilterRange;

public class InputDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	/**
	 * Holds the default first value until onStart, then the value collected on OK.
	 */
	protected String firstText = null;
	protected String secondText = null;	
	protected Listener listener = null;
	/**
	 * Button labels; they only reach the buttons if they are set before onCreate reads them.
	 */
	private String positiveText = null;
	private String negativeText = null;
	/**
	 * Set on OK so that onStop can tell a confirmed close from a cancel.
	 */
	private boolean confirmed = false;

	public static interface Listener
	{
		void onInput(String s1, String s2, String[] extraStrings);
		void onCancelled3();
	}

	public InputDialog(String defContents, Listener listener, Context context)
	{
		this(defContents,listener,context,null,null);
	}
	
	public InputDialog(String defContents, 
			Listener listener, 
			Context context,
			String posText,
			String negText)
	{
		super(context);
		this.firstText = defContents;
		this.listener = listener;
		this.positiveText = posText;
		this.negativeText = negText;
	}

	protected EditText getFirstEditText()
	{
		return null;
	}
	protected EditText getSecondEditText()
	{
		return null;
	}
	protected boolean isExtraValid()
	{
		return true;
	}
	protected String[] getExtraValues()
	{
		return null;
	}
	public void setPositiveText(String s)
	{
		this.positiveText = s;
	}
	public void setNegativeText(String s)
	{
		this.negativeText = s;
	}
	public void setPositiveTextRes(int r)
	{
		setPositiveText(this.getContext().getString(r));
	}
	public void setNegativeTextRes(int r)
	{
		setNegativeText(this.getContext().getString(r));
	}
	
	/**
	 * Both start false, so OK stays disabled until each field's watcher has reported valid.
	 */
	private boolean firstValid = false;
	private boolean secondValid = false;

	protected void updateOkButton()
	{
		// Extras are rechecked on every update, because only the two text fields report changes.
		boolean extraValid = isExtraValid();
		Button btn = getButton(AlertDialog.BUTTON_POSITIVE);
		btn.setEnabled(firstValid && secondValid && extraValid);
	}	
	
	protected void collectInput()
	{
		// Reads the live field text at the moment OK is pressed; a null Editable yields a null
		// string.
		if (getFirstEditText().getText() != null)
			firstText = getFirstEditText().getText().toString();
		else
			firstText = null;
		
		if (getSecondEditText().getText() != null)
			secondText = getSecondEditText().getText().toString();
		else
			secondText = null;

		if (listener != null)
			listener.onInput(firstText, secondText, getExtraValues());
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Negative clicks fall through here; the cancel is reported from onStop because confirmed
		// stays false.
		if (which == AlertDialog.BUTTON_POSITIVE)
		{
			confirmed = true;
			collectInput();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		this.setButton(AlertDialog.BUTTON_POSITIVE, positiveText, this);
		this.setButton(AlertDialog.BUTTON_NEGATIVE, negativeText, this);

		super.onCreate(savedInstanceState);
	}
	
	protected void onStart()
	{
		// Disabled first, because the watchers only fire on later text changes.
		getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		final EditText firstEt = getFirstEditText();
		AutoFilterRange.CustomFilter filter = new AutoFilterRange.CustomFilter()
		{
			public void onValidityChanged(boolean valid)
			{
				firstValid = valid;
				updateOkButton();
			}
		};
		firstEt.addTextChangedListener(new AutoFilterRange("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$", filter));
				
		final EditText secondEt = getSecondEditText();
		
		// Any non-empty text, even spaces, counts as valid.
		secondEt.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable editable)
			{
				if (editable.toString().length() > 0)
				{
					secondValid = true;
				}
				else
				{
					secondValid = false;
				}
				secondText = editable.toString();
				
				updateOkButton();
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}});		
				// The watchers are already attached, so the prefilled text passes through them and
				// focus moves to the second field; with no default, the first field takes focus.
				if (firstText != null)
				{
					firstEt.setText(firstText);
					secondEt.requestFocus();
				}
				else
					firstEt.requestFocus();
					
				super.onStart();
	}
	public void onStop()
	{
		// Fires on every stop not preceded by OK, including the negative button and back.
		if (!confirmed && listener != null)
		{
			listener.onCancelled3();
		}
	}


}
