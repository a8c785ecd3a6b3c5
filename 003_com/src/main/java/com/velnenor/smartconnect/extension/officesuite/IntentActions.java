package com.velnenor.smartconnect.extension.officesuite;

import android.content.Context;

/**
 * The broadcast actions between the presentation and the watch extension: slide information comes
 * in to the extension, commands go out to the presentation.
 */
public class IntentActions {

    public static String getIncomingAction(Context context) {
        return context.getPackageName() + ".sw2.SLIDE_INFO";
    }

    public static String getOutgoingAction(Context context) {
        return context.getPackageName() + ".sw2.COMMAND";
    }
}
