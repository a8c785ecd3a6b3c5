/*
 * Process-wide file cache, kept under the "zip_cache" name, that holds a local copy of a zip
 * archive for each URI. Cache file names are the URI string plus ".zip", and entries expire after
 * an hour.
 */
package com.fenlerel.zip;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.cache.FileCacheBase;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ZipDownloadCache extends FileCacheBase {

  private static ZipDownloadCache instance;

  private ZipDownloadCache(Context context) {
    super(context, "zip_cache");
  }

  public static ZipDownloadCache getInstance(Context context) {
    if (instance == null)
      instance = new ZipDownloadCache(context);
    return instance;
  }

  @Override
  protected String getCacheFileName(Uri uri) {
    return uri.toString() + ".zip";
  }

  @Override
  protected long getMaxAgeMillis() {
    // 60 * 60 * 1000 = 3600000 ms, one hour.
    return 60 * 60 * 1000;
  }

  @Override
  protected InputStream openStream(Uri uri) throws FileNotFoundException {
    throw new FileNotFoundException();
  }

  /**
   * file: URIs already point to a usable local file, so that file is returned unchanged. For other
   * schemes, an existing local file is copied into this cache and the cache copy is returned;
   * otherwise the copy is looked up through get().
   */
  public File ensureLocal(Uri uri, File local) throws IOException {
    if ("file".equalsIgnoreCase(uri.getScheme())) {
      return local;
    }
    else if (!local.exists()) {
      return (File) get(uri);
    }
    else {
      File cacheFile = getCacheFile(uri);
      FileUtils.copy(local, cacheFile);
      return cacheFile;
    }
  }
}
