// Stand-in for Google Play services (not on Maven Central): tokens come from the system's account manager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GoogleAuthUtil
{
	public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException
	{
		try
		{
			// The scope serves as the account manager's token type; unlike Play services, no
			// GooglePlayServicesAvailabilityException is ever thrown here.
			Bundle result = AccountManager.get(context).getAuthToken(new Account(accountName, "com.google"), scope, null, true, null, null).getResult();
			String token = result.getString(AccountManager.KEY_AUTHTOKEN);
			if (token == null)
				throw new UserRecoverableAuthException("consent needed", (android.content.Intent) result.getParcelable(AccountManager.KEY_INTENT));
			return token;
		}
		catch (android.accounts.OperationCanceledException e)
		{
			throw new GoogleAuthException(e.getMessage());
		}
		catch (android.accounts.AuthenticatorException e)
		{
			throw new GoogleAuthException(e.getMessage());
		}
	}

	public static void invalidateToken(Context context, String token)
	{
		AccountManager.get(context).invalidateAuthToken("com.google", token);
	}
}
