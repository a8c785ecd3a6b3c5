/*
 * Reads and updates the persisted list of online accounts kept in the ".accountSettings" store,
 * and exposes Google Play Services, cloud print login and print controller helpers. Each account
 * method opens a new AccountStore, so nothing is cached between calls.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fenlerel.gcp.ActivityPrintLauncher;
import com.fenlerel.gcp.PrintHost;
import com.fenlerel.gdrive.GoogleAuthenticator;
import com.fenlerel.office.onlineDocs.auth.AuthListener;
import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.GDocsAccount;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;

import java.util.ArrayList;
import java.util.List;

public class UIAccountMethods implements AccountCallbacks
{
	/**
	 * Skips system accounts and keeps only those matching accountTypes, pairing each with its
	 * icon. It returns an empty array when nothing matches.
	 */
	public AccountOperations.AccountInfo[] getPersistedAccounts(Context context, int accountTypes)
	{
		AccountStore accountStore = new AccountStore(context, ".accountSettings");
		ArrayList<BaseAccount> accounts = accountStore.getAccounts();
		List<AccountOperations.AccountInfo> accountInfos = new ArrayList<AccountOperations.AccountInfo>();
		int count = accounts.size();
		for (int index = 0; index < count; ++index) 
		{
			BaseAccount account = accounts.get(index);
			if (!account.isSystemAccount()) 
			{
				if (isAccountOfType(account, accountTypes))
				{
					AccountOperations.AccountInfo info = new AccountOperations.AccountInfo();
					info._account = account;
					info.icon = account.getIcon(context);
					accountInfos.add(info);
				}
			}
		}
		return accountInfos.toArray(new AccountOperations.AccountInfo[accountInfos.size()]);
	}
	
	private boolean isAccountOfType(BaseAccount account, int accountTypes)
	{
		// accountTypes is compared as a single value, not a bit mask. 1 keeps GDocsAccount and 2
		// keeps GoogleAccount; any other value, including 3, falls to default and keeps nothing.
		switch (accountTypes) {
		case 1: // Google Drive accounts
			if (account instanceof GDocsAccount)
				return true;
			break;
		case 2: // Google accounts
			if (account instanceof GoogleAccount)
				return true;
			break;
		default:
			break;
		}
		return false;
	}
	
	public int isGooglePlayServicesAvailable(Context context)
	{
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	}
	
	public void loginCloudPrint(AuthListener parentCtrl, Activity activity)
	{
		new GoogleAuthenticator(parentCtrl, activity).authorize(GoogleAuthenticator.GoogleServiceType.CLOUD_PRINT);
	}
	
	public void newAccount(Context context, BaseAccount account)
	{
		AccountStore accountStore = new AccountStore(context, ".accountSettings");
		// An account already in the store is moved to the end instead of being added twice. save
		// runs in both cases so the change persists.
		if (accountStore.hasAccount(account))
			accountStore.moveAccountToEnd(account);
		else
			accountStore.addAccount(account);
		accountStore.save();
	}
	
	public PrintHost getPrintController(Activity activity)
	{
		return new ActivityPrintLauncher(activity);
	}
}
