// Stand-in for the watch SDK's extension service: the watch host app registers the extension and starts, stops and drives its controls with intents.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.registration.g;

import java.util.HashMap;

public abstract class b_2 extends Service {
    /** Intents of the host app; the extra {@link #EXTRA_HOST_PACKAGE} names the host. */
    public static final String ACTION_CONTROL_START = "com.sonyericsson.extras.liveware.aef.control.START";
    public static final String ACTION_CONTROL_STOP = "com.sonyericsson.extras.liveware.aef.control.STOP";
    /** With the extra {@link #EXTRA_SWIPE_DIRECTION}, one of the a.a.SWIPE_* values. */
    public static final String ACTION_CONTROL_SWIPE = "com.sonyericsson.extras.liveware.aef.control.SWIPE";
    public static final String ACTION_CONTROL_TAP = "com.sonyericsson.extras.liveware.aef.control.TAP";
    /** Sent to the host apps when the service starts, with the registration values as extras. */
    public static final String ACTION_REGISTER = "com.sonyericsson.extras.liveware.aef.registration.REGISTER";

    public static final String EXTRA_HOST_PACKAGE = "aha_package_name";
    public static final String EXTRA_SWIPE_DIRECTION = "swipe_direction";
    public static final String EXTRA_EXTENSION_KEY = "extension_key";

    protected final String extensionKey;

    private final HashMap<String, com.sonyericsson.extras.liveware.extension.util.a.a> controls =
            new HashMap<String, com.sonyericsson.extras.liveware.extension.util.a.a>();

    public b_2(String extensionKey) {
        this.extensionKey = extensionKey;
    }

    /** Whether the service keeps running when no control is shown. */
    protected abstract boolean biM();

    /** The registration of the extension with the host apps. */
    protected abstract g biL();

    /** Makes the control for a host app. */
    public abstract com.sonyericsson.extras.liveware.extension.util.a.a ql(String hostAppPackageName);

    @Override
    public void onCreate() {
        super.onCreate();
        ContentValues values = biL().getExtensionRegistrationConfiguration();
        Intent register = new Intent(ACTION_REGISTER);
        for (String key : values.keySet()) {
            register.putExtra(key, values.getAsString(key));
        }
        register.putExtra(EXTRA_EXTENSION_KEY, extensionKey);
        register.putExtra(EXTRA_HOST_PACKAGE, getPackageName());
        sendBroadcast(register);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String host = intent != null ? intent.getStringExtra(EXTRA_HOST_PACKAGE) : null;
        if (host != null) {
            com.sonyericsson.extras.liveware.extension.util.a.a control = controls.get(host);
            String action = intent.getAction();
            if (ACTION_CONTROL_START.equals(action) && control == null) {
                control = ql(host);
                controls.put(host, control);
                control.onStart();
                control.onResume();
            } else if (control != null && ACTION_CONTROL_STOP.equals(action)) {
                control.onPause();
                control.onDestroy();
                controls.remove(host);
            } else if (control != null && ACTION_CONTROL_SWIPE.equals(action)) {
                control.onSwipe(intent.getIntExtra(EXTRA_SWIPE_DIRECTION, -1));
            } else if (control != null && ACTION_CONTROL_TAP.equals(action)) {
                control.onTap();
            }
        }
        if (controls.isEmpty() && !biM()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (com.sonyericsson.extras.liveware.extension.util.a.a control : controls.values()) {
            control.onDestroy();
        }
        controls.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
