/*
 * Shows the fonts install dialog once the browser is ready, and reports a false result to the
 * stored callback when the dialog is dismissed.
 */
package com.fenlerel.office;

import android.content.DialogInterface;

import com.fenlerel.office.fonts.FontsInstallDialog;

public class FontDialogPresenter implements DialogInterface.OnDismissListener, FileBrowserListener
{
	protected boolean allowCancel = false;

	FileBrowserListener.ActionCallback listener;

	public FontDialogPresenter(boolean allowCancel)
	{
		this.allowCancel = allowCancel;
	}

	public void onOptionSelected(ActionCallback userData)
	{
		listener = userData;
	}

	public void onBrowserReady(FileBrowser fb)
	{
		FontsInstallDialog fid = new FontsInstallDialog(fb, allowCancel);
		fid.setOnDismissListener(this);
		fid.show();
	}
	/**
	 * The callback is cleared after its first use, so a dismiss reports at most once.
	 */
	public void onDismiss(DialogInterface dialog)
	{
		if(listener != null)
		{
			listener.onResult(this, false);
			listener = null;
		}
	}
}
