/*
 * A compound numeric input widget. An inflated layout supplies a text field and optional increment
 * and decrement buttons, and the picker keeps an int value inside minValue..maxValue plus an
 * "empty" flag. Typed text passes through a key filter that blocks anything over the maximum. It
 * is committed on focus loss, on a button press or in getValue, and text that is out of range or
 * cannot be parsed is ignored at commit. Clicks step the value through a Stepper and wrap at the
 * bounds, while a long press repeats steps on a Handler until NumberPickerButton calls
 * stopIncrement or stopDecrement.
 */
package com.fenlerel.widgets;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.office.AppResources;

import java.util.Formatter;

public class NumberPicker extends LinearLayout
	implements TextWatcher, View.OnClickListener,
			View.OnFocusChangeListener,
			View.OnLongClickListener{

	public static final ValueFormat PLAIN_FORMAT = new ValueFormat() {
		
		public int parse(String value) {
			return Integer.parseInt(value);
		}
		
		public String toString(int value) {
			return Integer.toString(value);
		}
	};

	/**
	 * Prints at least two digits, e.g. 7 becomes "07" and 123 stays "123"; the builder, formatter
	 * and argument array are reused on every call.
	 */
	public static final ValueFormat PADDED_FORMAT = new ValueFormat() {
		
		final StringBuilder builder = new StringBuilder();
	    final Formatter formatter = new Formatter(builder);
	    final Object[] args = new Object[1];
		
		public int parse(String value) {
			return Integer.parseInt(value);
		}

		public String toString(int value) {
			args[0] = value;
			// Clearing the builder first leaves only this call's output in the formatter's text.
			builder.delete(0, builder.length());
			formatter.format("%02d", args);
			return formatter.toString();
		}
		
	};
 
	/**
	 * Gives the next value up or down; results outside the range are wrapped later by
	 * setWrappedValue.
	 */
	public interface Stepper {
		int stepUp(int val);
		
		int stepDown(int val);
	}
	
	public interface ValueFormat {
		int parse(String value);
		
		String toString(int value);
	}

	static class DefaultStepper implements Stepper {

		public int stepUp(int val) {
			return val + 1;
		}

		public int stepDown(int val) {
			return val - 1;
		}
		
	}
	
	
	class NumericKeyListener extends NumberKeyListener {
		public int getInputType() {
			return InputType.TYPE_CLASS_NUMBER;
		}

		@Override
		protected char[] getAcceptedChars() {
			return ACCEPTED_CHARS;
		}

		/**
		 * Builds the text as it would read after the edit and drops the inserted characters if
		 * that text is over maxValue or fails to parse. For example, with maxValue 59, typing 5
		 * after 6 gives "65" and the 5 is discarded. A lone "-" or any "." also fails to parse,
		 * and values below minValue pass here and are dropped only at commit.
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			
			CharSequence text = source.subSequence(start, end);
			
			String head = dest.subSequence(0, dstart).toString();
			String tail = dest.subSequence(dend, dest.length()).toString();
			String insert = head + text + tail;
			
			// An edit that empties the field is always let through, since empty is a valid picker
			// state.
			if (!"".equals(insert)) {
				try {
					int val = parseValue(insert);
					
					if (val > maxValue) {
						text = "";
					}
				} catch (NumberFormatException ex) {
					text = "";
				}
			}
			
			return text;
		}

		
	}
	
	/**
	 * Reads the filter field on every call rather than holding its own reference.
	 */
	class FilterDelegate implements InputFilter {

		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			return filter.filter(source, start, end, dest, dstart, dend);
		}
		
	}

	/**
	 * Both bounds are 0 until setRange is called, so until then the key filter rejects any
	 * positive entry.
	 */
	private int minValue;
	private int maxValue;
	private int value;
	/**
	 * Old state handed to the listener; notifyListener sets both fields to the current state after
	 * each report.
	 */
	private int previousValue;
	private boolean empty;
	private boolean previousEmpty;

	private boolean incrementing;
	private boolean decrementing;

	private NumberPickerButton incrementButton;
	private NumberPickerButton decrementButton;
	private final EditText editText;
	private final Handler mHandler;

	private long repeatDelay = 300;
	private OnValueChangeListener listener;
	private Stepper stepper = new DefaultStepper();
	private ValueFormat formatter;
	
	private static final char[] ACCEPTED_CHARS = new char[] {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', '-'
	};

	private final InputFilter filter;

	/**
	 * Stops afterTextChanged from handling a text change made while it is already running.
	 */
	private boolean textWatcherEnabled = true;

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldValue, boolean oldEmpty, 
				int newValue, boolean newEmpty);
	}

	public NumberPicker(Context context) {
		this(context, null);
	}
	
	public NumberPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		setOrientation(HORIZONTAL);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(AppResources.AppLayouts.number_picker, this, true);

		mHandler = new Handler();

		InputFilter delegateFilter = new FilterDelegate();

		filter = new NumericKeyListener();

		View view = findViewById(AppResources.AppViewIds.increment);
		// The buttons are optional: if the increment view is not a NumberPickerButton, both stay
		// null, which setEnabled checks. When it is one, the decrement view is cast as one too.
		if (view instanceof NumberPickerButton) {
			incrementButton = (NumberPickerButton) view;
			incrementButton.setOnClickListener(this);
			incrementButton.setOnLongClickListener(this);
			incrementButton.setPicker(this);
			decrementButton = (NumberPickerButton) findViewById(AppResources.AppViewIds.decrement);
			decrementButton.setOnClickListener(this);
			decrementButton.setOnLongClickListener(this);
			decrementButton.setPicker(this);
		}
		
		editText = (EditText) findViewById(AppResources.AppViewIds.number_input);
		editText.setOnFocusChangeListener(this);
		editText.setFilters(new InputFilter[] {delegateFilter});
		// Sets the soft keyboard type without replacing the key listener, so the delegate filter
		// still limits input.
		editText.setRawInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED
				| InputType.TYPE_CLASS_NUMBER);
		editText.addTextChangedListener(this);
	    
		setFocusable(true);
		// Pushes a disabled state set at construction down to the buttons and the text field.
		if (!isEnabled()) {
			setEnabled(false);
		}
		
	}
	
	private void updateText() {
		editText.setText(formatValue(value));
		editText.setSelection(editText.getText().length());
	}
	
	private void commitView(View view, boolean commitValue) {
		commitText(String.valueOf(((TextView)view).getText()), commitValue);
	}

	/**
	 * Empty text only sets the empty flag. Parsable text inside the range becomes the value if it
	 * differs or the picker was empty, and anything else leaves the state as it was. With
	 * commitValue the field is then rewritten, which replaces rejected text with the current
	 * value.
	 */
	private void commitText(CharSequence text, boolean commitValue) {
		if (text.length() == 0) {
			if (!empty) {
				previousEmpty = empty;
				empty = true;
				notifyListener();
			}
		} else {
			try {
				int val = parseValue(text.toString());
				
				if (val >= minValue && val <= maxValue) {
					if (value != val || empty) {
						previousValue = value;
						value = val;
						
						previousEmpty = empty;
						empty = false;
						
						notifyListener();
					}
				}
			} catch (NumberFormatException ex) {
			}
		}
		
		if (commitValue) {
			updateText();
		}
	}
	
	/**
	 * After each report the previous fields match the current state, so the next report starts
	 * from here.
	 */
	private void notifyListener() {
		if (listener != null) {
			listener.onValueChange(this, previousValue, previousEmpty, value, 
					empty);
		}
		previousValue = value;
		previousEmpty = empty;
	}
	
	private int parseValue(String value) {
		return formatter != null ? formatter.parse(value) : Integer.parseInt(value);
	}

	private String formatValue(int aValue) {
		return empty ? "" : (formatter != null ? formatter.toString(aValue) : 
				String.valueOf(aValue));
	}
	
	/**
	 * Wraps around the range: with 0..59, stepping up from 59 gives 60, which is stored as 0, and
	 * stepping down from 0 gives -1, which is stored as 59.
	 */
	private void setWrappedValue(int val) {
		previousEmpty = empty;
		empty = false;
		
		if (val > maxValue) {
			val = minValue;
		} else if (val < minValue) {
			val = maxValue;
		}
		previousValue = value;
		value = val;
		notifyListener();
		updateText();
	}

	public void setStepper(Stepper stepper) {
		this.stepper = stepper;
	}

	public void setFormatter(ValueFormat formatter) {
		this.formatter = formatter;
	}
	
	public void setOnValueChangeListener(OnValueChangeListener listener) {
		this.listener = listener;
	}

	public void stopIncrement() {
		incrementing = false;
	}

	public void stopDecrement() {
		decrementing = false;
	}

	/**
	 * Commits typed text first so the returned value matches the field.
	 */
	public int getValue() {
		commitView(editText, true);
		return value;
	}

	/**
	 * Commits without rewriting the field, so the user's typing is left alone, then notifies; the
	 * listener is therefore called on every edit even when the value is unchanged.
	 */
	public void afterTextChanged(Editable s) {
		if (textWatcherEnabled) {
			textWatcherEnabled = false;
			commitView(editText, false);
			notifyListener();
			textWatcherEnabled = true;
		}
	}

	public void setRepeatDelay(long repeatDelay) {
		this.repeatDelay = repeatDelay;
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Clamps the current value into the new range without notifying the listener.
	 */
	public void setRange(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		if (value < minValue) {
			value = minValue;
		} else if (value > maxValue) {
			value = maxValue;
		}
		updateText();
	}

	public boolean isEmpty() {
		return empty;
	}
	
	/**
	 * Committing the typed text first makes the step start from what the user entered.
	 */
	public void onClick(View view) {
		commitView(editText, true);
		if(!editText.hasFocus()){
			editText.requestFocus();
		}
		if (AppResources.AppViewIds.increment == view.getId()) {
			setWrappedValue(stepper.stepUp(value));
		} else if (AppResources.AppViewIds.decrement == view.getId()) {
			setWrappedValue(stepper.stepDown(value));
		}
	}

	public void onFocusChange(View view, boolean hasFocus) {
		if (!hasFocus) {
			commitView(view, true);
		}
	}

	/**
	 * Clearing focus commits pending text through onFocusChange. Returning true consumes the long
	 * press, so no click step follows it.
	 */
	public boolean onLongClick(View view) {
		editText.clearFocus();
		
		if (AppResources.AppViewIds.increment == view.getId()) {
			incrementing = true;
			mHandler.post(repeater);
		} else if (AppResources.AppViewIds.decrement == view.getId()) {
			decrementing = true;
			mHandler.post(repeater);
		}
		
		return true;
	}

	/**
	 * Steps once and reschedules itself every repeatDelay ms while the incrementing or
	 * decrementing flag stays set.
	 */
	private final Runnable repeater = new Runnable() {

		public void run() {
			if (incrementing) {
				setWrappedValue(stepper.stepUp(value));
				mHandler.postDelayed(this, repeatDelay);
			} else if (decrementing) {
				setWrappedValue(stepper.stepDown(value));
				mHandler.postDelayed(this, repeatDelay);
			}
		}
		
	};

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void setEmpty() {
		empty = true;
		updateText();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (incrementButton != null) {
			incrementButton.setEnabled(enabled);
			decrementButton.setEnabled(enabled);
		}
		editText.setEnabled(enabled);
	}

	/**
	 * Sets the value with no range check and no listener call.
	 */
	public void setValue(int newValue) {
		value = newValue;
		empty = false;
		updateText();
	}
	
}
