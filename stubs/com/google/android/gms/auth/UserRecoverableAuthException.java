// Stand-in for Google Play services (not on Maven Central): a token request that needs the user's consent first.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException
{
	private static final long serialVersionUID = 1L;
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent)
	{
		super(message);
		this.intent = intent;
	}

	public Intent getIntent()
	{
		return intent == null ? null : new Intent(intent);
	}
}
