/*
 * Creates the PDF engine at most once per process. The static flag is read and set under the class
 * lock, so later calls do nothing, even when they pass other arguments.
 */
package com.fenlerel.adobepdfview;

import android.content.Context;
import android.content.res.AssetManager;

import com.fenlerel.msrmsdk.ResourceProvider;
import com.fenlerel.msrmsdk.pdf.PDFEngine;

public class EngineInitializer {
    private static boolean initialized = false;

    public static synchronized void init(Context context, String vendorId, String activationKey, String dataDirectory) {
        if (!initialized) {
            AssetManager assets = context.getAssets();
            String dataPath = dataDirectory;

            // A null data directory falls back to the app's private files directory.
            if (dataPath == null) {
                dataPath = context.getFilesDir().getAbsolutePath();
            }

            String path = context.getFilesDir().toString();

            String deviceId = PDFEngine.loadAndroidID(context, "CommonPrefs", "ANDROID_ID");

            PDFEngine.create(new ResourceProvider(assets, dataPath), deviceId, path, vendorId, activationKey);
            initialized = true;
        }
    }
}
