/*
 * Activity that only shows the se_layout_prefs layout and adds no logic of its own.
 */
package com.velnenor.smartconnect.extension.officesuite;

import android.app.Activity;
import android.os.Bundle;

import com.fenlerel.office.AppResources;

public class OfficeSuitePreferenceActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.se_layout_prefs);
    }
}
