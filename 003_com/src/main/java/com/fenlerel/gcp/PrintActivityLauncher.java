/*
 * Opens the printer or account selection screen from a host activity, each for a result. The host
 * tells the replies apart by request code: 1 for a printer, 0 for an account.
 */
package com.fenlerel.gcp;

import android.app.Activity;
import android.content.Intent;

import com.fenlerel.gcp.ui.SelectPrinterActivity;
import com.fenlerel.office.onlineDocs.SelectAccountActivity;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

public class PrintActivityLauncher
{
	private Activity activity;
	
	public PrintActivityLauncher(Activity activity)
	{
		this.activity = activity;
	}
	
	public void selectPrinter(BaseAccount account)
	{
		Intent printerSelectionIntent = new Intent(activity, SelectPrinterActivity.class);
        printerSelectionIntent.putExtra("com.fenlerel.office.onlineDocs.SelectAccountActivity.account", account);
        activity.startActivityForResult(printerSelectionIntent, 1);
	}
	
	/**
     * Shows an account selection screen.
     */
	public void selectAccount()
	{
		Intent accountSelectionIntent = new Intent(activity, SelectAccountActivity.class);
        // The filter value is passed through unchanged, and SelectAccountActivity decides what it
        // means.
        accountSelectionIntent.putExtra("filterAccounts", 2);
        activity.startActivityForResult(accountSelectionIntent, 0);
	}
}
