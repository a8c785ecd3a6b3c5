/*
 * Runs the pattern against the whole text after each edit and calls the listener only when the
 * result differs from the last one reported.
 */
package com.fenlerel.util;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.regex.Pattern;

/**
 * Watches a text field and tells the listener whenever the text starts or stops matching the
 * pattern.
 */
public class TextValidator implements TextWatcher
{
	public interface ValidationListener
	{
		void onValidationChanged(boolean valid);
	}

	private final Pattern pattern;
	private final ValidationListener listener;
	/**
	 * Null until the first check, so the first edit always reports, whichever way it goes.
	 */
	private Boolean valid;

	public TextValidator(String regex, ValidationListener listener)
	{
		this.pattern = Pattern.compile(regex);
		this.listener = listener;
	}

	public void afterTextChanged(Editable s)
	{
		// matches() needs the whole text to fit, so with regex "\\d+" the text "12a" fails
		// although it starts with digits.
		boolean matches = pattern.matcher(s.toString()).matches();
		if (valid == null || valid.booleanValue() != matches)
		{
			valid = Boolean.valueOf(matches);
			listener.onValidationChanged(matches);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
