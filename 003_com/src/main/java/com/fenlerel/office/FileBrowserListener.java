/*
 * Callbacks for FileBrowser: a ready notice, and option selection whose outcome comes back as a
 * boolean through ActionCallback.onResult.
 */
package com.fenlerel.office;

public interface FileBrowserListener {
	public interface ActionCallback
	{
		public void onResult(FileBrowserListener fb, boolean res);
	}

	public void onOptionSelected(ActionCallback callback);
	public void onBrowserReady(FileBrowser browser);
}
