package com.fenlerel.office.GoPremium;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenlerel.registration2.InAppConnection;
import com.fenlerel.registration2.SamsungInApp;

/**
 * Waits for the Samsung account check that SamsungCheckPurchasedActivity broadcasts, then goes on
 * with the request it was registered for: 2 checks the purchases, 3 asks for the prices. When the
 * account could not be verified the request ends: a check reports 8 (no purchase), a price
 * request reports an error.
 */
public class VerificationReceiver extends BroadcastReceiver
{
    private static final String ACTION = "com.fenlerel.office.SAMSUNG_ACCOUNT_VERIFICATION";

    private Object callback;
    private int requestCode;

    public VerificationReceiver(Object callback, int requestCode)
    {
        this.callback = callback;
        this.requestCode = requestCode;
    }

    public static IntentFilter createIntentFilter()
    {
        return new IntentFilter(ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.unregisterReceiver(this);

        boolean verified = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED) == Activity.RESULT_OK;

        switch (requestCode)
        {
        case SamsungInApp.CHECK_PURCHASED:
            if (verified)
                SamsungInApp.checkIsPurchasedWithVerifiedAccount(context, (InAppConnection.PurchaseListener) callback);
            else if (callback instanceof InAppConnection.PurchaseListener)
                ((InAppConnection.PurchaseListener) callback).onResult(8);
            break;

        case SamsungInApp.GET_PRICE:
            if (verified)
                SamsungInApp.getInAppPurchasePrice(context, (InAppConnection.PriceCallback) callback);
            else if (callback instanceof InAppConnection.PriceCallback)
                ((InAppConnection.PriceCallback) callback).onError();
            break;

        default:
            break;
        }
    }
}
