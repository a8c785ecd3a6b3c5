/*
 * On each broadcast it first makes the shared license manager reload, then calls the one listener
 * given at construction, so the listener sees the license state after the reload.
 */
package com.fenlerel.registration2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the broadcast "com.fenlerel.office.LICENSE_CHANGED" on to a screen.
 */
public class LicenseReceiver extends BroadcastReceiver
{
    public interface LicenseListener
    {
        void onLicenseChanged();
    }

    private LicenseListener listener;

    public LicenseReceiver(LicenseListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        LicenseManager.getInstance().reload();
        listener.onLicenseChanged();
    }
}
