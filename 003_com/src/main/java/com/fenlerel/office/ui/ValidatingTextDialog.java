/*
 * Text input dialog that validates on every edit, showing the validator's error on the field and
 * enabling OK only while the text is valid.
 */
package com.fenlerel.office.ui;

import android.content.Context;
import android.text.Editable;
import android.widget.EditText;

import com.fenlerel.office.AppResources.AppViewIds;

public class ValidatingTextDialog extends TextInputDialog
{

	public ValidatingTextDialog(Context context, int requestCode,
			InputListener listener, InputValidator validator, int titleResId,
			int messageResId, String text, int neutralButtonResId)
	{
		super(context, requestCode, listener, validator, titleResId, messageResId, text, neutralButtonResId);
	}
	
	public void afterTextChanged(Editable s)
	{
		// A null validator counts as valid, so no error is shown and getErrorMessage is not
		// called.
		boolean validationResult = validator != null ? validator.isValid(requestCode, s.toString()) : true;
		String error = validationResult ? null : validator.getErrorMessage();
		EditText etext = (EditText)findViewById(AppViewIds.text_input_field);
		etext.setError(error);
		getButton(BUTTON_POSITIVE).setEnabled(validationResult);
	}

	protected void onStart()
	{
		super.onStart();
		//trigger text changed listener, the dialog doesn't show an error without it
		Editable text = getTextField().getText();
		// Validates the text that super.onStart set, and replaces that method's empty-text rule
		// for OK with the validator's result.
		afterTextChanged(text);
	}

}
