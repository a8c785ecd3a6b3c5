/*
 * Listens for package add and remove broadcasts between init and unregister. When the changed
 * package is the font pack, it refreshes FontManager's installed state and passes the new state to
 * the listener. The receiver is registered on the given activity, and unregister does nothing when
 * init was never called or unregister already ran.
 */
package com.fenlerel.office.fonts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the font pack package "com.fenlerel.fonts" while a screen is open and tells the screen
 * when it is installed or removed.
 */
public class FontsManager {
    public interface Listener {
        void updatePurchaseState(boolean purchased);
    }

    private Activity activity;
    private Listener listener;
    private BroadcastReceiver packageReceiver;

    public FontsManager(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void init() {
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Package broadcasts carry "package:<name>" as their data, so the scheme-specific
                // part is the package name; the null check skips a broadcast without data.
                if (intent.getData() != null
                        && "com.fenlerel.fonts".equals(intent.getData().getSchemeSpecificPart())) {
                    // The refresh must come first so that isInstalled reports the state after this
                    // change.
                    FontManager.refreshInstalled(context);
                    listener.updatePurchaseState(FontManager.isInstalled(context));
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry data with this scheme, and a filter with no data scheme would
        // not match them.
        filter.addDataScheme("package");
        activity.registerReceiver(packageReceiver, filter);
    }

    public void unregister() {
        if (packageReceiver != null) {
            activity.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }
}
