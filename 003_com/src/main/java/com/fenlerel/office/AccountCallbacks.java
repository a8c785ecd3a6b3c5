package com.fenlerel.office;

import android.app.Activity;
import android.content.Context;

import com.fenlerel.gcp.PrintHost;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.auth.AuthListener;

/**
 * The account services that the screens use: the stored accounts, signing in for printing and
 * the print controller.
 */
public interface AccountCallbacks
{
	AccountOperations.AccountInfo[] getPersistedAccounts(Context context, int accountTypes);

	int isGooglePlayServicesAvailable(Context context);

	void loginCloudPrint(AuthListener listener, Activity activity);

	void newAccount(Context context, BaseAccount account);

	PrintHost getPrintController(Activity activity);
}
