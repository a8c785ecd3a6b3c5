// Stand-in for Google Play services (not on Maven Central): Play services are missing or out of date.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
	private static final long serialVersionUID = 1L;

	public GooglePlayServicesAvailabilityException(String message, Intent intent)
	{
		super(message, intent);
	}
}
