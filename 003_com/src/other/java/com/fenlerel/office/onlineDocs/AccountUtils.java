/*
 * Checks whether the system AccountManager still holds an account with the same type and the exact
 * name of a stored BaseAccount.
 */
package com.fenlerel.office.onlineDocs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

public class AccountUtils
{
    public static final String[] GOOGLE_ACCOUNT_TYPES =
    {
        "com.google"
    }; 
    
    public static boolean hasAccount(Context context, BaseAccount acc)
    {
        boolean res = false;
        AccountManager accountManager = AccountManager.get(context);
        // Only accounts of the stored type are fetched, and the name comparison is case-sensitive.
        Account accounts[] = accountManager.getAccountsByType(acc.getType());
        for (int i = 0; i < accounts.length; ++i)
        {
            Account account = accounts[i];
            if (account.name.equals(acc.getName()))
            {
                res = true;
                break;
            }
        }
        return res;
    }
}
