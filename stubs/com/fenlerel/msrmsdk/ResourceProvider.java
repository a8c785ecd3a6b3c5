// Stand-in for the PDF engine SDK's access to the app assets and the data folder (fonts).
package com.fenlerel.msrmsdk;

import android.content.res.AssetManager;

import java.io.File;

public class ResourceProvider {
    private final AssetManager assets;
    private final String dataPath;

    public ResourceProvider(AssetManager assets, String dataPath) {
        this.assets = assets;
        this.dataPath = dataPath;
    }

    public AssetManager getAssets() {
        return assets;
    }

    public File getDataDirectory() {
        return new File(dataPath);
    }
}
