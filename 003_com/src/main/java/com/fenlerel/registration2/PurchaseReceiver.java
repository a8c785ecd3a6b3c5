/*
 * This is a one-shot receiver for the purchase-finished action. It is registered with the filter
 * from createIntentFilter, and the first matching broadcast unregisters it and forwards the result
 * code.
 */
package com.fenlerel.registration2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the one result that NokiaRequestPurchaseActivity broadcasts, hands it to the listener
 * and unregisters itself.
 */
public class PurchaseReceiver extends BroadcastReceiver
{
    private static final String ACTION = "com.fenlerel.office.NOKIA_PURCHASE_FINISHED";

    private InAppConnection.PurchaseListener listener;

    public PurchaseReceiver(InAppConnection.PurchaseListener listener)
    {
        this.listener = listener;
    }

    public static IntentFilter createIntentFilter()
    {
        return new IntentFilter(ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Unregistering before the callback means a second broadcast never reaches the listener.
        context.unregisterReceiver(this);
        // A broadcast without a resultCode extra is reported as 6.
        if (listener != null)
            listener.onResult(intent.getIntExtra("resultCode", 6));
    }
}
