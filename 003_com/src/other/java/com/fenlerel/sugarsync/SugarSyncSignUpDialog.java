/*
 * A username and password form for SugarSync built on InputDialog, with a hint message and the
 * same username and password field ids as the login dialog. The layout is inflated in onCreate
 * before the base dialog sets itself up, and the positive button carries the sign-in label.
 */
package com.fenlerel.sugarsync;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.onlineDocs.InputDialog;

public class SugarSyncSignUpDialog extends InputDialog {
	
	public SugarSyncSignUpDialog(String hintMessage, Listener listener, Context context) {
		// Passes the hint message and the listener on, with null for the two trailing constructor
		// arguments.
		super(hintMessage, listener, context, null, null);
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// The view is set before super.onCreate so that the base dialog builds with this layout.
		setView(inflater.inflate(AppLayouts.sugarsyncSignUpDialog, null));
		setTitle("SugarSync");
		super.onCreate(savedInstanceState);
	}
}
