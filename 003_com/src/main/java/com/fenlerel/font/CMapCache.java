/*
 * Keeps one shared cache of character maps keyed by font file path, and loads a map through
 * FontUtils.loadCMap when a path is requested.
 */
package com.fenlerel.font;

import com.google.typography.font.sfntly.table.core.CMap;
import com.fenlerel.CacheBase;

import java.io.IOException;

public class CMapCache extends CacheBase {
    private static CMapCache instance;

    private CMapCache() {
        super(64);
    }

    public static CMapCache getInstance() {
        if (instance == null) {
            instance = new CMapCache();
        }
        return instance;
    }

    protected CMap loadCMapSafely(String path) {
        CMap cmap = null;
        // A read failure is printed and load yields null, so callers such as
        // FontFinder.supportsChar must treat null as no map.
        try {
            cmap = FontUtils.loadCMap(path);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return cmap;
    }

    @Override
    protected Object load(Object request) {
        return loadCMapSafely((String) request);
    }
}
