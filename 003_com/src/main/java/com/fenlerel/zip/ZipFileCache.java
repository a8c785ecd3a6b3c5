/*
 * Process-wide in-memory cache of opened zip archives, keyed by a ZipCacheKey built from the
 * archive URI and inner path. CacheBase drives lookups through getKey(), getCachedEntry() and
 * loadEntry(). On a miss, loadArchive() gets the archive's local file from ZipDownloadCache and
 * stores the result behind a SoftReference. This lets the garbage collector drop archives under
 * memory pressure, after which they are reloaded.
 */
package com.fenlerel.zip;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.cache.CacheBase;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.v;

public final class ZipFileCache extends CacheBase {

  private static ZipFileCache instance;
  Context context;

  private ZipFileCache(Context context) {
    this.context = context;
  }

  public static ZipFileCache getInstance(Context context) {
    if (instance == null)
      instance = new ZipFileCache(context);
    return instance;
  }

  // keyed by the uri to the zip file
  private Map<ZipCacheKey, SoftReference<v>> cache = new HashMap<ZipCacheKey, SoftReference<v>>();

  protected ZipCacheKey toCacheKey(Uri zipUri) {
    return ZipUris.getCacheKey(zipUri);
  }

  @Override
  protected Object getCachedEntry(Object key) {
    // Returns null both when nothing was stored for the key and when the soft reference has
    // already been cleared; both cases count as a miss.
    return lookupArchive((ZipCacheKey) key);
  }

  @Override
  protected Object loadEntry(Uri uri, Object key) throws IOException {
    return loadArchive(uri, (ZipCacheKey) key);
  }

  @Override
  protected Object getKey(Uri uri) {
    return toCacheKey(uri);
  }

  /**
   * The key's URI is the outer archive URI, not the zip: URI passed in, so ZipDownloadCache is
   * always asked for the archive itself.
   */
  protected v loadArchive(Uri uri, ZipCacheKey key) throws IOException {
    File localFile = (File) ZipDownloadCache.getInstance(context).get(key.getUri());
    v archive = new v(localFile, key.getEntryName());
    cache.put(key, new SoftReference<v>(archive));
    return archive;
  }

  protected v lookupArchive(ZipCacheKey key) {
    SoftReference<v> ref = cache.get(key);
    if (ref == null)
      return null;
    return ref.get();
  }

}
