/*
 * A started service that only relays the request. Each start passes the optional requestUser flag
 * to the Samsung check activity, then stops itself at once and asks not to be restarted.
 */
package com.fenlerel.office.GoPremium;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fenlerel.registration2.SamsungInApp;

/**
 * Starts the Samsung account check from the background; SamsungCheckPurchasedActivity broadcasts
 * its result.
 */
public class SamsungCheckPurchasedService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is read as requestUser false.
        boolean requestUser = intent != null && intent.getBooleanExtra("requestUser", false);
        SamsungInApp.startCheckPurchasedActivity(this, requestUser);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
