/*
 * Provides a SugarSync sign-in dialog on top of CredentialsDialog. It supplies its own layout and
 * title, labels the buttons sign in and cancel, and tells the base class which email and password
 * fields to read the credentials from.
 */
package com.fenlerel.sugarsync;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.fenlerel.office.AppResources.IdRes;
import com.fenlerel.office.AppResources.LayoutIds;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.onlineDocs.CredentialsDialog;

public class SugarSyncLoginDialog extends CredentialsDialog {

	public SugarSyncLoginDialog(String entryPoint, CredentialsListener listener, Context context) {
		super(entryPoint, listener, context, null, null);
		setPositiveButtonTextRes(StringIds.sign_in);
		setNegativeButtonTextRes(StringIds.cancel);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(LayoutIds.sugarsynclogin_dlg, null);
		// View and title are set before super.onCreate so they are in place when the base dialog
		// is created.
		setView(view);
		setTitle("SugarSync");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected EditText getUsernameField() {
		return (EditText)findViewById(IdRes.sugarsync_email);
	}

	@Override
	protected EditText getPasswordField() {
		return (EditText)findViewById(IdRes.sugarsync_pass);
	}

}
