package com.velnenor.smartconnect.extension.officesuite.control;

import android.content.Context;

import com.fenlerel.office.AppResources;

/**
 * The control of a watch without the advanced features: it can only say that the remote control
 * needs another watch.
 */
public class BasicControlExtension extends com.sonyericsson.extras.liveware.extension.util.a.a {

    public BasicControlExtension(String hostAppPackageName, Context context) {
        super(context, hostAppPackageName);
    }

    @Override
    public void onResume() {
        showText(mContext.getString(AppResources.AppStrings.app_name),
                mContext.getString(AppResources.string.sw2_watch_not_supported));
    }
}
