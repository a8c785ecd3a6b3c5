package com.fenlerel.office.onlineDocs.auth;

import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

/**
 * Told the outcome of signing in to a Google account.
 */
public interface AuthListener
{
	void onAccountAuthorized(BaseAccount account);

	void onAuthError(Throwable e);
}
