/*
 * Keeps one integer, clamped to min..max, shown the same way in a SeekBar, an EditText and two
 * ZoomButtons. Every change goes through setValue, which writes to the views while updating is
 * raised so that their own callbacks don't feed the change back in. setRange must be called before
 * use, and dismiss unhooks every listener the constructor installed. The keyboard's done key hands
 * the picker to the listener, which reads value().
 */
package com.fenlerel.android.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomButton;

/**
 * Picks a number in a range with a seek bar, a text field and two step buttons, all kept in step.
 * The listener hears of a value chosen with the keyboard's done key.
 */
public class SeekBarNumberPicker implements SeekBar.OnSeekBarChangeListener, TextWatcher, View.OnClickListener, TextView.OnEditorActionListener
{
	public interface OnValueSelectedListener
	{
		void onValueSelected(SeekBarNumberPicker picker);
	}

	private EditText edit;
	private SeekBar seekBar;
	private ZoomButton increase;
	private ZoomButton decrease;
	private OnValueSelectedListener listener;
	private int min;
	private int max;
	private int value;
	/**
	 * Set while setValue writes the bar and the text, so onProgressChanged and afterTextChanged
	 * ignore those echoes.
	 */
	private boolean updating;

	public SeekBarNumberPicker(EditText edit, SeekBar seekBar, ZoomButton increase, ZoomButton decrease, OnValueSelectedListener listener)
	{
		this.edit = edit;
		this.seekBar = seekBar;
		this.increase = increase;
		this.decrease = decrease;
		this.listener = listener;
		seekBar.setOnSeekBarChangeListener(this);
		edit.addTextChangedListener(this);
		edit.setOnEditorActionListener(this);
		increase.setOnClickListener(this);
		decrease.setOnClickListener(this);
	}

	public int value()
	{
		return value;
	}

	public void setRange(int min, int max, int value)
	{
		this.min = min;
		this.max = max;
		// The bar runs from 0 to max - min; for the range 5..20, its max is 15 and a value of 12
		// sits at progress 7.
		seekBar.setMax(max - min);
		setValue(value, true);
	}

	private void setValue(int newValue, boolean updateText)
	{
		// Out-of-range input is clamped; typing 99 into a 5..20 picker sets the value to 20.
		value = Math.max(min, Math.min(max, newValue));
		updating = true;
		seekBar.setProgress(value - min);
		if (updateText)
			edit.setText(Integer.toString(value));
		updating = false;
		// Each button is disabled at its end of the range.
		increase.setEnabled(value < max);
		decrease.setEnabled(value > min);
	}

	/**
	 * Detaches the picker from its views.
	 */
	public void dismiss()
	{
		seekBar.setOnSeekBarChangeListener(null);
		edit.removeTextChangedListener(this);
		edit.setOnEditorActionListener(null);
		increase.setOnClickListener(null);
		decrease.setOnClickListener(null);
		listener = null;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		// Only the user's drags count; progress set from code is ignored here as well.
		if (!updating && fromUser)
			setValue(min + progress, true);
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		if (updating)
			return;
		try
		{
			// The text is not rewritten while the user types, so a clamped entry such as 99 stays
			// visible even though the value is 20.
			setValue(Integer.parseInt(s.toString().trim()), false);
		}
		catch (NumberFormatException e)
		{
			// an empty or partial entry keeps the last value
		}
	}

	@Override
	public void onClick(View v)
	{
		// Any clicked view other than the increase button steps the value down.
		setValue(v == increase ? value + 1 : value - 1, true);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Returning true consumes the done action; other actions fall through to the default
		// handling.
		if (actionId == EditorInfo.IME_ACTION_DONE && listener != null)
		{
			listener.onValueSelected(this);
			return true;
		}
		return false;
	}
}
