package com.velnenor.smartconnect.extension.officesuite;

import android.content.ContentValues;
import android.content.Context;

import com.fenlerel.office.AppResources;
import com.sonyericsson.extras.liveware.extension.util.registration.g;

/**
 * Tells the watch host apps the extension's name, its settings screen and that it needs the
 * control API.
 */
public class Sw2Registration extends g {

    private final Context context;

    public Sw2Registration(Context context) {
        this.context = context;
    }

    @Override
    public ContentValues getExtensionRegistrationConfiguration() {
        ContentValues values = new ContentValues();
        values.put("name", context.getString(AppResources.AppStrings.app_name));
        values.put("configurationActivity", OfficeSuitePreferenceActivity.class.getName());
        values.put("packageName", context.getPackageName());
        values.put("requiredControlApiVersion", 2);
        return values;
    }
}
