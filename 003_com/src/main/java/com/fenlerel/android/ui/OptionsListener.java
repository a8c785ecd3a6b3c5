package com.fenlerel.android.ui;

import android.content.Context;

/**
 * Told when a device's system options that the program follows have changed.
 */
public interface OptionsListener
{
	void onOptionsChanged(Context context);
}
