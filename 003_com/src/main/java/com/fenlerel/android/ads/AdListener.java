package com.fenlerel.android.ads;

/**
 * Told when a banner comes up or goes away.
 */
public interface AdListener
{
	void onAdShown(int animate);

	void onAdHidden();
}
