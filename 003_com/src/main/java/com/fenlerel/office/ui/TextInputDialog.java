/*
 * Dialog with a message and one text field whose value goes to an InputListener, tagged with
 * requestCode. onCreate inflates the layout and adds OK, Cancel and an optional neutral button.
 * onStart fills the field and keeps OK disabled while it is empty. onClick checks the value with
 * the InputValidator before confirming it. Subclasses can replace afterTextChanged to change when
 * OK is enabled.
 */
package com.fenlerel.office.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;

public class TextInputDialog extends AlertDialog
	implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TextWatcher
{
	private InputListener listener;
	protected InputValidator validator;
	protected int requestCode;
	private View contentView;
	private int titleResId, messageResId;
	private String _text;
	/**
	 * Zero means no neutral button is added.
	 */
	int neutralButtonResId;

	public interface InputListener
	{
		public void onInputConfirmed(int requestCode, String value);
		public void onInputCancelled(int requestCode);
        public void onNeutralClicked(int requestCode);
	}

	public interface InputValidator
	{
		public boolean isValid(int requestCode, String value);
		public String getErrorMessage();
	}

    public TextInputDialog(Context context, int requestCode,
            InputListener listener, InputValidator validator,
            int titleResId, int messageResId, String text, int neutralButtonResId)
    {
        // The neutral id is stored before onCreate runs, where it decides whether that button
        // exists.
        this(context, requestCode, listener, validator, titleResId, messageResId, text);
        this.neutralButtonResId = neutralButtonResId;
    }

	public TextInputDialog(Context context, int requestCode,
			InputListener listener, InputValidator validator,
			int titleResId, int messageResId, String text)
	{
		super(context);
		this.listener = listener;
		this.validator = validator;
		this.titleResId = titleResId;
		this.messageResId = messageResId;
		_text = text;
		this.requestCode = requestCode;
	}
	
	protected TextView getMessageView() { return (TextView)findViewById(AppViewIds.text_input_message); }
	protected EditText getTextField() { return (EditText)findViewById(AppViewIds.text_input_field); }
	
	public void afterTextChanged(Editable s)
	{
		// getButton only returns a button after onCreate, which is why this watcher is attached in
		// onStart.
		getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.toString().length() != 0);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	public void onTextChanged(CharSequence s, int start, int before, int count) { }
	
	public void onCancel(DialogInterface dialog)
	{
	    if (listener != null)
	        listener.onInputCancelled(requestCode);
	}
	public void onClick(DialogInterface dialog, int which)
	{
		// A null validator accepts all values. Input that fails validation is reported through
		// onInputCancelled.
		if (which == BUTTON_POSITIVE)
		{
			// Each OK press copies the field into _text, so a later onStart shows the last
			// submitted value.
			_text = getTextField().getText().toString();
			if (validator == null || validator.isValid(requestCode, _text))
			{
			    listener.onInputConfirmed(requestCode, _text);
			    // Dismiss comes after the confirm call, so the listener runs while the dialog is
			    // still showing.
			    dismiss();
            }
			else
				listener.onInputCancelled(requestCode);
		}
		else if (which == BUTTON_NEGATIVE)
			listener.onInputCancelled(requestCode);
        else if (which == BUTTON_NEUTRAL)
            listener.onNeutralClicked(requestCode);
	}

	/**
	 * Layout, title and buttons are set before super.onCreate, which builds the alert from them.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		contentView = LayoutInflater.from(context).inflate(AppLayouts.text_input_dialog, null);
		setView(contentView);
		setTitle(titleResId);
		setButton(BUTTON_POSITIVE, context.getString(AppStrings.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(AppStrings.cancel), this);
        if (neutralButtonResId != 0)
		    setButton(BUTTON_NEUTRAL, getContext().getString(neutralButtonResId), this);
    	setOnCancelListener(this);
		super.onCreate(savedInstanceState);
	}

	protected void onStart()
	{
	    getMessageView().setText(messageResId);
		// Text is set before the watcher is added, so filling the field does not call
		// afterTextChanged; _text must not be null here.
		getTextField().setText(_text);
		getTextField().addTextChangedListener(this);
		// Empty initial text starts OK disabled, matching what afterTextChanged would set.
		if (_text.length() == 0)
			getButton(BUTTON_POSITIVE).setEnabled(false);
	}

	protected void onStop()
	{
	    super.onStop();
		// Detaches the cancel listener and the inflated view reference when the dialog stops.
		setOnCancelListener(null);
		contentView = null;
	}
	
}
