/*
 * Identifies a cached archive by the archive's URI plus an optional entry name. Equality, hashing
 * and ordering all compare these two fields.
 */
package com.fenlerel.zip;

import android.net.Uri;

final class ZipCacheKey implements Comparable {

  private Uri uri;
  private String entryName;

  ZipCacheKey(Uri uri, String entryName) {
    this.uri = uri;
    this.entryName = entryName;
  }

  Uri getUri() {
    return uri;
  }

  String getEntryName() {
    return entryName;
  }

  /**
   * Orders by URI first, then by entry name, with a null name sorting before any non-null one. A
   * null argument sorts before this key.
   */
  public int compareToKey(ZipCacheKey another) {
    if (another == null)
      return 1;
    int cmp = this.uri.compareTo(another.uri);
    if (cmp != 0)
      return cmp;
    if (this.entryName == null)
      return another.entryName == null ? 0 : -1;
    if (another.entryName == null)
      return 1;
    return this.entryName.compareTo(another.entryName);
  }
  
  @Override
  public int compareTo(Object o) {
    return compareToKey((ZipCacheKey) o);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof ZipCacheKey) {
      ZipCacheKey another = (ZipCacheKey) o;
      if (this.uri.equals(another.uri)) {
        if (this.entryName == null)
          return another.entryName == null;
        return this.entryName.equals(another.entryName);
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The entry name's hash is added only when it is non-null, matching equals(), which treats two
    // null names as equal.
    int hash = uri.hashCode();
    if (entryName != null)
      hash += entryName.hashCode();
    return hash;
  }
}
