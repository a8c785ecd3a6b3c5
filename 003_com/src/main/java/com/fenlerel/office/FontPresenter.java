/*
 * Asks FontManager to show a font dialog; if none is shown, or when it is dismissed, reports false
 * to the callback.
 */
package com.fenlerel.office;

import android.content.DialogInterface;

import com.fenlerel.office.fonts.FontManager;

public class FontPresenter implements DialogInterface.OnDismissListener, FileBrowserListener
{
	FileBrowserListener.ActionCallback listener;

	public void onOptionSelected(ActionCallback userData)
	{
		listener = userData;
	}

	public void onBrowserReady(FileBrowser fb)
	{
		// onOptionSelected must have set the listener before this point, because the no-dialog
		// branch calls it directly.
		if(FontManager.showFontDialog(fb, this) == false)
			listener.onResult(this, false);
	}
	public void onDismiss(DialogInterface dialog)
	{
		if(listener != null)
		{
			listener.onResult(this, false);
			listener = null;
		}
	}
}
