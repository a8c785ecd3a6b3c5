/*
 * Receives search queries, find and replace requests, and mode end.
 */
package com.fenlerel.office.ui;

public interface SearchListener
{
	public void onQueryChanged(String text);
	public void onFind(String text);
	public void onReplace(String text);
	public void onActionModeEnded();
}
