// Stand-in for the watch SDK's control extension: one control shown on the watch of a host app; it shows text there by intents to the host.
package com.sonyericsson.extras.liveware.extension.util.a;

import android.content.Context;
import android.content.Intent;

public abstract class a {
    public static final int SWIPE_UP = 0;
    public static final int SWIPE_DOWN = 1;
    public static final int SWIPE_LEFT = 2;
    public static final int SWIPE_RIGHT = 3;

    /** Sent to the host app with the extras "title" and "text" to show on the watch. */
    public static final String ACTION_SHOW_TEXT = "com.sonyericsson.extras.liveware.aef.control.SHOW_TEXT";

    protected final Context mContext;
    protected final String mHostAppPackageName;

    public a(Context context, String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    public void onStart() {
    }

    public abstract void onResume();

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSwipe(int direction) {
    }

    public void onTap() {
    }

    /** Shows a title and a text on the watch. */
    protected void showText(String title, String text) {
        Intent intent = new Intent(ACTION_SHOW_TEXT);
        intent.setPackage(mHostAppPackageName);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        mContext.sendBroadcast(intent);
    }
}
