/*
 * Asks the user for a name in a text field and hands it to an InputListener, with surrounding
 * whitespace removed, when OK is pressed. Each edit runs afterTextChanged, which trims the text
 * with the two skip methods and enables OK only while isIdentifier accepts what is left. That
 * check lets submitInput assume a valid name. The text watcher is attached in onStart and detached
 * in onStop.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.fenlerel.office.AppResources;

/**
 *  This dialog class queries a valid identifier (name) string.
 */
@SuppressWarnings( { "WeakerAccess", "UnusedDeclaration" } )
public class IdentifierInputDialog extends AlertDialog
										implements DialogInterface.OnClickListener,
												   TextWatcher
{

	public interface InputListener
	{
		public void onInputEntered(String identifierInput);
	}
	

	// May be null; submitInput then passes nothing on, and the dialog closes without a result.
	protected InputListener listener;
	
	
	public IdentifierInputDialog(Context context, InputListener listener)
	{
		super(context);
		
		this.listener = listener;
	}

	
	// Accepts cs[start, end) when it is non-empty, starts with a letter and continues only with
	// letters, digits or '_'. Stepping by charCount keeps surrogate pairs whole. For example
	// "ab_1" passes, while "1ab" and "a-b" fail.
	protected static boolean isIdentifier(CharSequence cs, int start, int end)
	{
		if (start >= end)
			return false;

		int codePoint = Character.codePointAt(cs, start);
		if (!Character.isLetter(codePoint))
			return false;
		for (int i = start + Character.charCount(codePoint); i < end;
			 i += Character.charCount(codePoint))
		{
			codePoint = Character.codePointAt(cs, i);
			if (!Character.isLetterOrDigit(codePoint)  &&  codePoint != '_')
				return false;
		}
		
		return true;
	}
	
	
	protected static int skipLeadingWhitespace(CharSequence cs)
	{
		int codePoint;
		int len = cs.length();
		int i;
		for (i = 0; i < len; i += Character.charCount(codePoint))
		{
			codePoint = Character.codePointAt(cs, i);
			if (!Character.isWhitespace(codePoint))
				break;
		}
		
		return i;
	}
	
	
	// Returns the index just past the last non-whitespace code point, or 0 when the text is all
	// whitespace. For "  ab " it gives 4 and skipLeadingWhitespace gives 2. For all-whitespace
	// text the leading index is larger than this one, and isIdentifier rejects that.
	protected static int skipTrailingWhitespace(CharSequence cs)
	{
		int codePoint;
		int i;
		for (i = cs.length(); i > 0; i -= Character.charCount(codePoint))
		{
			codePoint = Character.codePointBefore(cs, i);
			if (!Character.isWhitespace(codePoint))
				break;
		}
		
		return i;
	}
	
	
	protected EditText getInputField()
	{
		return (EditText)findViewById(AppResources.AppViewIds.identifierInput);
	}
	
	
	public void afterTextChanged(Editable s)
	{
		int start = skipLeadingWhitespace(s);
		int end = skipTrailingWhitespace(s);
		boolean enable = isIdentifier(s, start, end);
		
		// getButton only works after the dialog has been created; that holds here because the
		// watcher is attached in onStart.
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
	}

	
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after)
	{
	}

	
	protected void submitInput()
	{
		if (listener != null)
		{
			CharSequence cs = getInputField().getText();
			int start = skipLeadingWhitespace(cs);
			int end = skipTrailingWhitespace(cs);
			
			// Holds because OK is enabled only while afterTextChanged finds a non-empty identifier
			// in the same text.
			assert(start < end);
			
			cs = cs.subSequence(start, end);
			
			assert(isIdentifier(cs, 0, cs.length()));
			
			listener.onInputEntered(cs.toString());
		}
	}


	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case AlertDialog.BUTTON_POSITIVE:
				submitInput();
				break;
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		
		View v = LayoutInflater.from(context).inflate(
				AppResources.AppLayouts.identifierInputDialog, null);

		setView(v);

		setButton(DialogInterface.BUTTON_POSITIVE,
				  context.getString(AppResources.AppStrings.ok),
				  this);
		setButton(DialogInterface.BUTTON_NEGATIVE,
				  context.getString(AppResources.AppStrings.cancel),
				  this);
		setTitle(AppResources.AppStrings.identifierInputTitle);

		// The view, buttons and title are set before super.onCreate, which builds the alert layout
		// from them.
		super.onCreate(savedInstanceState);
		
		Window window = getWindow();
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
						 ViewGroup.LayoutParams.WRAP_CONTENT);
		// Asks for the soft keyboard to be visible when the dialog appears.
		window.getAttributes().softInputMode
				= WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
	}

	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The listener must be attached before the text is cleared, so that clearing runs
		// afterTextChanged and disables OK for the empty field.
		getInputField().addTextChangedListener(this);
		getInputField().setText("");
	}


	@Override
	protected void onStop()
	{
		getInputField().removeTextChangedListener(this);
		
		super.onStop();
	}


	public void onTextChanged(CharSequence s, int start, int count, int after)
	{		
	}

}
