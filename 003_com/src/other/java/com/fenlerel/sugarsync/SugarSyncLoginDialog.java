/*
 * A SugarSync login dialog that can switch in place into a sign-up form and hands the entered
 * values to an InputDialog listener. onCreate inflates the layout. onStart wires the toggle button
 * and a watcher on the confirm-password field so the OK button re-validates. Pressing the toggle
 * hides it and shows the confirm field and its hint. From then on the hidden toggle marks sign-up
 * mode: isExtraValid demands matching passwords, getExtraValues returns the toggle's text, and
 * collectInput chooses between onInput and the CredentialListener callback by the same test.
 */
package com.fenlerel.sugarsync;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.onlineDocs.InputDialog;

public class SugarSyncLoginDialog extends InputDialog implements View.OnClickListener {

	/**
	 * A listener that implements this receives only the credentials when input is collected
	 * with the toggle button hidden.
	 */
	public static interface CredentialListener extends Listener {
		public void onCredentialsEntered(String user, String pass);
	}
	
	public SugarSyncLoginDialog(Listener listener, Context context) {
		super(null, listener, context);
		setPositiveButtonText(AppStrings.signInButton);
		setNegativeButtonText(AppStrings.cancel);
	}

	@Override
	protected EditText getFirstEditText() {
		return (EditText) findViewById(AppViewIds.usernameEdit);
	}

	@Override
	protected EditText getSecondEditText() {
		return (EditText) findViewById(AppViewIds.passwordEdit);
	}

	/**
	 * Validates credentials
	 * @see InputDialog#isExtraValid()
	 */
	@Override
	protected boolean isExtraValid() {
		// In login mode, with the toggle visible, this always passes. In sign-up mode the stored
		// secondText must equal the confirm field, so "abc" against "abd" fails, and a null
		// secondText fails.
		return getToggleButton().isShown()
				|| (secondText != null && secondText.equals(getPasswordView().getText().toString()));
	}

	@Override
	protected String[] getExtraValues() {
		if(!getToggleButton().isShown()) {
			//is a sign up action
			return new String[] { getToggleButton().getText().toString() };
		} else {
			return null;
		}
	}
	
	protected TextView getHintView() {
		return (TextView) findViewById(AppResources.AppViewIds.passwordHint);
	}
	
	protected EditText getPasswordView() {
		return (EditText) findViewById(AppResources.AppViewIds.passwordConfirm);
	}
	
	protected Button getToggleButton() {
		return (Button) findViewById(AppResources.AppViewIds.toggleButton);
	}
	
	@Override
	protected void collectInput() {
		// Text that is null is stored as null rather than as an empty string.
		if (getFirstEditText().getText() != null) {
			firstText = getFirstEditText().getText().toString();
		} else {
			firstText = null;
		}
		if (getSecondEditText().getText() != null) {
			secondText = getSecondEditText().getText().toString();
		} else {
			secondText = null;
		}
		if (listener != null) {					
			// A visible toggle, or a listener that is not a CredentialListener, passes both fields
			// plus extras to onInput. Otherwise only the two fields go to onCredentialsEntered.
			if(getToggleButton().isShown() || !(listener instanceof CredentialListener)) {				
				//normal login/sign up
				listener.onInput(firstText, secondText, getExtraValues());
			} else {
				//account mapping
				((CredentialListener)listener).onCredentialsEntered(firstText, secondText);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// retrieve actions
		if (v.getId() == AppViewIds.toggleButton) {
			// Sign up action
			v.setVisibility(View.GONE);
			getHintView().setVisibility(View.VISIBLE);
			getPasswordView().setVisibility(View.VISIBLE);
			// Nothing in this class makes the toggle visible again, so after the switch the dialog
			// stays in sign-up mode.
			getButton(BUTTON_POSITIVE).setText(AppStrings.signUpButton);
			//trigger edittext validation
			updateOkButton();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// The view is set before super.onCreate so that it is in place when the base dialog builds
		// its content.
		setView(inflater.inflate(AppLayouts.sugarsyncLoginDialog, null));
		setTitle("SugarSync");
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	protected void onStart() {
		getToggleButton().setOnClickListener(this);
		
		// Each edit in the confirm field re-runs validation, so the OK button follows whether the
		// two passwords match.
		getPasswordView().addTextChangedListener(
				new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						updateOkButton();
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {}
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {}
				});
		
		// The listeners are attached before super.onStart, so they are in place when the base
		// dialog starts.
		super.onStart();
	}
}
