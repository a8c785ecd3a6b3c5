package com.fenlerel.office.excel.ui;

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

import com.fenlerel.office.AppResources;

/**
 * Two-step password entry: type the password, then repeat it. getPassword returns a value only
 * after the repeat matched or an empty password was submitted.
 */
public class PasswordDialog2 extends AlertDialog implements
		TextWatcher, View.OnClickListener {
	public PasswordDialog2(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		// compose the view
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(AppResources.LayoutIds.excel_change_password_dialog, null);
		setView(view);
		// add title
		setTitle(AppResources.StringIds.protect_dialog_title);
		// buttons
		setButton(DialogInterface.BUTTON_POSITIVE, context
				.getString(AppResources.StringIds.ok), (OnClickListener) null);
		setButton(DialogInterface.BUTTON_NEGATIVE, context
				.getString(AppResources.StringIds.cancel), (OnClickListener) null);
		// restore
		if (savedInstanceState != null) {
			_password = savedInstanceState.getString("com.fenlerel.password");
			phase = savedInstanceState.getInt("com.fenlerel.phase");
		}
		// super
		super.onCreate(savedInstanceState);
	}

	// /////////
	// Interior
	// /////////
	private EditText getPasswordEdit() {
		return (EditText) findViewById(AppResources.IdRes.password);
	}

	private TextView getCaptionView() {
		return (TextView) findViewById(AppResources.IdRes.caption);
	}

	private String getPasswordText() {
		EditText edit = getPasswordEdit();		
		CharSequence chars = edit.getText();
		return chars.toString();
	}

	private void setPasswordText(CharSequence s) {
		getPasswordEdit().setText(s);
	}

	private void setCaptionRes(int res) {
		getCaptionView().setText(res);
	}

	private void setOkEnabled(boolean v) {
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(v);
	}

	private boolean isOkEnabled() {
		return getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
	}

	/**
	 * With no stored password, only empty input matches. Otherwise the input must equal the stored
	 * password exactly, for example "ab" against "ab" is true and "a" is false.
	 */
	private boolean isPasswordMatch(String password) {
		boolean okEnabled = true;
		// can always complete if current password is empty
		if (_password == null) {
			if (password != null && password.length() >= 1)
				okEnabled = false;
		}
		// target password is non-empty
		else {
			if (password == null)
				okEnabled = false;
			else if (password.compareTo(_password) != 0)
				okEnabled = false;
		}
		return okEnabled;
	}

	// ///////
	// Dialog
	// ///////
	private int phase; // 0=enter 1=repeat 2=done

	private String _password;

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// set listeners
			getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
			getPasswordEdit().addTextChangedListener(this);
			// set initial controls state
			switch (phase) {
			case 0:
				// password request:
				setCaptionRes(AppResources.StringIds.enter_password);
				// - ok is enabled
				setOkEnabled(true);
				break;
			case 1:
				// password request:
				setCaptionRes(AppResources.StringIds.repeat_password);
				// - ok is enabled if two passwords match
				setOkEnabled(isPasswordMatch(getPasswordText()));
				break;
			}
		} catch (Throwable e) {
		}
	}

	@Override
	protected void onStop() {
		getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(null);
		EditText et = getPasswordEdit();
		et.setOnKeyListener(null);
		et.removeTextChangedListener(this);
		super.onStop();
	}

	@Override
	public Bundle onSaveInstanceState() {
		// super
		Bundle saved = super.onSaveInstanceState();
		// save state
		if (phase <= 1) {
			// create new bundle if needed
			if (saved == null)
				saved = new Bundle();
			// save
			saved.putInt("com.fenlerel.phase", phase);
			saved.putString("com.fenlerel.password", _password);
		}
		return saved;
	}

	// /////////
	// Interior
	// /////////
	public void setInitialPassword(String password) {
		// startup state
		phase = 0;
		// save password
		_password = password;
		// password text
		EditText et = getPasswordEdit();
		et.setText(password);
		et.selectAll();
		// set initial controls state
		setOkEnabled(true);
	}

	/**
	 * Returns null until phase 2. Skipping by submitting an empty first entry returns the empty
	 * string.
	 */
	public String getPassword() {
		String target = null;
		if (phase > 1) {
			target = _password;
		}
		return target;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		try {
			// Only the repeat phase rechecks the match as the user types.
			switch (phase) {
			case 1:
				// ok is enabled if two passwords match
				setOkEnabled(isPasswordMatch(s.toString()));
				break;
			}
		} catch (Throwable e) {
		}
	}

	// ///////
	// Event
	// ///////
	private void advance() {
		switch (phase) {
		// waiting for the password
		case 0:
			// save entered password
			_password = getPasswordText();
			// if we have one, ask to repeat it
			if (_password != null && _password.length() >= 1) {
				// advance state
				phase = 1;
				// update caption
				setCaptionRes(AppResources.StringIds.repeat_password);
				// discard text
				setPasswordText(""); //$NON-NLS-1$
			}
			// empty password was given, finish at once
			else {
				// advance state
				phase = 2;
				// hide dialog to indicate "skip" intention
				dismiss();
			}
			break;
		// waiting for the repeated password
		case 1:
			// The enabled state comes from the last match check, so OK has no effect until both
			// entries match.
			if (isOkEnabled()) {
				// advance state
				phase = 2;
				// hide dialog to indicate "done" intention
				dismiss();
			}
			break;
		}
	}

	// ///////
	// Events
	// ///////
	@Override
	public void onClick(View v) {
		try {
			advance();
		} catch (Throwable e) {
		}
	}
}
