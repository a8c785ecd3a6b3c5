/*
 * Shows a find-and-replace dialog with a find field, a replacement field, an option check box and
 * Find and Replace buttons, and lets the caller read the outcome once it closes. Each onStart
 * attaches a text watcher and a click listener and resets the result to cancelled, and onStop
 * detaches them, so repeated showings never stack listeners. The watcher keeps both buttons
 * enabled only while the find field holds text. A button click records 0 or 1 and dismisses, after
 * which callers read getResult, getFlags and the two text getters.
 */
package com.fenlerel.office.word;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.DocumentDefaults;
import com.fenlerel.widgets.TextFilters;

/**
 * Dialog interacting with user for getting text and options to perform
 * a find or replace operation.
 */
public final class FindReplaceDialog extends Dialog
{
	/** result code: 0 find, 1 replace, 2 cancelled
	 */
    private int result;

    /**
     * Mirrors the enabled state last set on both buttons, so updateButtons only touches the views
     * when the find text moves between empty and non-empty.
     */
    private boolean buttonsEnabled;

	private FieldWatcher textWatcher;

	public FindReplaceDialog(Context context)
	{
        super(context);
	}

    private static int applyFlag(int flags, int flag, boolean v)
    {
        // Sets the flag bits when v is true and clears them otherwise; e.g. applyFlag(2, 4, true)
        // gives 6 and applyFlag(6, 4, false) gives 2.
        return v ? (flags | flag) : (flags & ~flag);
    }

	private EditText getFindField()
    {
        View view = findViewById(AppResources.AppViewIds.findTextField);
        assert (view instanceof EditText);
		return (EditText)view;
	}

	private EditText getReplaceField()
    {
        View view = findViewById(AppResources.AppViewIds.replaceTextField);
        assert (view instanceof EditText);
		return (EditText)view;
	}

	private Button getFindButton()
	{
        View view = findViewById(AppResources.AppViewIds.findButton);
        assert (view instanceof Button);
		return (Button)view;
	}

	private Button getReplaceButton()
	{
        View view = findViewById(AppResources.AppViewIds.replaceButton);
        assert (view instanceof Button);
		return (Button)view;
	}

	private CheckBox getOptionCheckBox()
	{
        View view = findViewById(AppResources.AppViewIds.findOptionCheckBox);
        assert (view instanceof CheckBox);
		return (CheckBox)view;
	}

	private void enableButtons()
	{
		buttonsEnabled = true;
		getReplaceButton().setEnabled(true);
		getFindButton().setEnabled(true);
	}

	private void disableButtons()
	{
		buttonsEnabled = false;
		getReplaceButton().setEnabled(false);
		getFindButton().setEnabled(false);
	}

    /**
     * Returns a bit-field flags parameter specifying user options.
     * @return 2, with bit 4 set when the option check box is checked
     */
    public int getFlags()
    {
        return applyFlag(2, 4, getOptionCheckBox().isChecked());
    }

	void updateButtons(CharSequence text)
	{
		if(buttonsEnabled)
		{
			if(text.length() <= 0)
				disableButtons();
		}
		else
		{
			if (text.length() > 0)
				enableButtons();
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		setContentView(AppResources.AppLayouts.findReplaceDialog);

		this.setTitle(AppResources.AppStrings.findReplaceTitle);

		Window window = getWindow();
		// Stretches the dialog to full width and asks for the soft keyboard on open, panning the
		// window rather than resizing it.
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN|
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		DocumentDefaults doc = DocumentDefaults.getInstance();
		TextFilters.addFilter(getFindField(), doc);
		TextFilters.addFilter(getReplaceField(), doc);

		getOptionCheckBox().setChecked(false);

		// Buttons start disabled here; onStart re-syncs them with whatever text the find field
		// actually holds.
		disableButtons();
    }

	@Override
	protected void onStart()
	{
		super.onStart();

		// A fresh watcher is kept in the field so onStop can remove exactly the instance added
		// here.
		textWatcher = new FieldWatcher();
		getFindField().addTextChangedListener(textWatcher);

		ButtonListener lis = new ButtonListener();

		getFindButton().setOnClickListener(lis);
		getReplaceButton().setOnClickListener(lis);

		// cancelled unless a button is pressed
		result = 2;

		// The watcher only reacts to later edits, so the buttons are synced once with the text
		// already present.
		updateButtons(getFindField().getText());
	}

	@Override
	protected void onStop()
	{
		// Detaches everything attached in onStart, keeping each start and stop pair balanced.
		getFindButton().setOnClickListener(null);
		getReplaceButton().setOnClickListener(null);

		getFindField().removeTextChangedListener(textWatcher);
        textWatcher = null;

		super.onStop();
	}

	/**
	 * Replacement text can be accessed getReplaceText().
	 *
	 * @return result code (0 find only, 1 replace, 2 cancelled)
	 */
	public int getResult()
    {
        // The result is only final after dismissal; while the dialog shows it still holds the 2
        // set in onStart.
        assert(!isShowing());
		return result;
	}

	public CharSequence getFindText()
	{
		// Falls back to an empty sequence so callers never receive null.
		CharSequence t = getFindField().getText();
		if (t == null)
		    return "";
		else
		    return t;
	}

	public CharSequence getReplaceText()
	{
		CharSequence t = getReplaceField().getText();
		if (t == null)
		    return "";
		else
		    return t;
	}

	class ButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Only the two buttons use this listener; any other id would leave the result at
			// cancelled and keep the dialog open.
			int id = v.getId();

			if (id == AppResources.AppViewIds.replaceButton)
			{
				result = 1;
				dismiss();
			}
			else if (id == AppResources.AppViewIds.findButton)
			{
				result = 0;
				dismiss();
			}
		}
	};

    private final class FieldWatcher implements TextWatcher
    {
		@Override
		public void afterTextChanged(Editable s) {
			// Only the final text decides the button state, so the other two callbacks stay empty.
			updateButtons(s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
               int count, int after)
		{
			// do nothing
		}

		@Override
		public void onTextChanged(
				CharSequence s,
				int start,
				int before,
				int count)
		{
			// do nothing
		}
    };
}
