/*
 * Re-targets each received broadcast at Sw2ExtensionService with setClass and starts it, so the
 * service receives the original action and extras in onStartCommand.
 */
package com.velnenor.smartconnect.extension.officesuite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Forwards received broadcasts to {@link Sw2ExtensionService}.
 */
public class ExtensionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("AdvancedControlExtension", "onReceive: " + intent.getAction());
        intent.setClass(context, Sw2ExtensionService.class);
        context.startService(intent);
    }

}
