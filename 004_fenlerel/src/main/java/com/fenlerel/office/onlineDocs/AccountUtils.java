/*
 * Reports whether Android's AccountManager holds an account of the same type with exactly the same
 * name, scanning that type's accounts one by one; AccountStore uses it to prune Google accounts
 * that are gone from the device.
 */
package com.fenlerel.office.onlineDocs;

import android.accounts.AccountManager;
import android.content.Context;

import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

public class AccountUtils
{    
	public static final String accountTypes[] = new String[]
	{
		"com.google",
	};

	public static boolean hasAccount(Context context, BaseAccount account)
	{
		AccountManager accountManager = AccountManager.get(context);
		android.accounts.Account[] systemAccounts = accountManager.getAccountsByType(account.getType());
		boolean hasAccount = false;
		for (android.accounts.Account systemAccount: systemAccounts)
		{
			if (systemAccount.name.equals(account.getName()))
			{
				hasAccount = true;
				break;
			}
		}
		return hasAccount;
	}
}
