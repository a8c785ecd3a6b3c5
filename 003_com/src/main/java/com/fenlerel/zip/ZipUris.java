/*
 * Builds and parses zip URIs whose path parts are, in order: the archive URI (0), the root name or
 * inner path (1), the folder or entry path (2) and an optional password (3). These parts are read
 * and written through ProviderUris.
 */
package com.fenlerel.zip;

import android.net.Uri;

import com.fenlerel.office.IntentNavigationHandler;
import com.fenlerel.provider.ProviderUris;

public final class ZipUris {

  /**
   * The password is appended only after a folder path. This keeps it at index 3; with no folder
   * path, it would be read back as the entry path.
   */
  public static void appendParts(Uri.Builder builder, String fileUri, String rootName, String folderPath, String password) {
    ProviderUris.appendPart(builder, fileUri);
    ProviderUris.appendPart(builder, rootName);
    if (folderPath != null) {
      ProviderUris.appendPart(builder, folderPath);
      if (password != null) {
        ProviderUris.appendPart(builder, password);
      }
    }
  }
  
  public static Uri toUri(Uri zipUri) {
    return Uri.parse(getArchiveUri(zipUri));
  }

  public static String getArchiveUri(Uri zipUri) {
    return ProviderUris.getPart(zipUri, 0);
  }

  public static String getEntryPath(Uri zipUri) {
    return ProviderUris.getPart(zipUri, 2);
  }

  static String getPassword(Uri zipUri) {
    return ProviderUris.getPart(zipUri, 3);
  }

  public static String getInnerPath(Uri zipUri) {
    return ProviderUris.getPart(zipUri, 1);
  }

  /**
   * Leaves out the entry path and password, so every entry of one archive shares a cache key.
   */
  static ZipCacheKey getCacheKey(Uri zipUri) {
    return new ZipCacheKey(toUri(zipUri), ZipUris.getInnerPath(zipUri));
  }

  /**
   * Returns the zip file: uri for the entryPath. If entryPath references a file item,
   * it returns the corresponding folder item.
   * 
   * @param zipUri
   * @return the parent uri.
   */
  public static String toZipUriString(Uri zipUri) {
    Uri rawUri = toUri(zipUri);
    
    String entryPath = getEntryPath(zipUri);
    if (entryPath == null || entryPath.length() <= 0)
      return IntentNavigationHandler.parentUriFor(rawUri);
    
    // A trailing slash is skipped so a folder maps to its parent. For "a/b/c.txt" the cut is at
    // index 3, giving "a/b"; for "a/b/" it is at index 1, giving "a"; for "c.txt" no slash is
    // found and the folder path becomes empty.
    int i = entryPath.lastIndexOf('/');
    if (i == entryPath.length() - 1)
      i = entryPath.lastIndexOf('/', i - 1);
    
    if (i < 0)
      i = 0;
    Uri.Builder builder = new Uri.Builder();
    builder.scheme("zip");
    appendParts(builder,
        rawUri.toString(),
        ZipUris.getInnerPath(zipUri),
        entryPath.substring(0, i),
        ZipUris.getPassword(zipUri));
    return builder.build().toString();
  }

  /**
   * Produces a URI with only the archive and root name parts, which is the form ZipProvider uses
   * as a ZipFileCache key.
   */
  public static Uri buildZipUri(String zipSourceUri, String entryName) {
    return buildUri(zipSourceUri, entryName, null, null);
  }

  public static Uri buildUri(String fileUri, String rootName, String folderPath, String password) {
    Uri.Builder builder = new Uri.Builder();
    builder.scheme("zip");
    appendParts(builder, fileUri, rootName, folderPath, password);
    return builder.build();
  }
}
