package com.fenlerel.android.ui;

/**
 * Told when the primary clip of the system clipboard changes (see
 * VersionCompatibilityProvider.addClipboardListener).
 */
public interface ClipChangeListener
{
	void onPrimaryClipChanged();
}
