package com.fenlerel.provider;

import android.net.Uri;

import java.util.List;

/**
 * Stores values (file URIs, names, numbers) as single path segments of a provider URI: each value
 * is encoded whole, slashes included, and read back by its position.
 */
public final class ProviderUris {

  public static void appendPart(Uri.Builder builder, String part) {
    builder.appendPath(part);
  }

  /**
   * The decoded value at the position, or null when the URI has fewer parts.
   */
  public static String getPart(Uri uri, int index) {
    List<String> segments = uri.getPathSegments();
    return index < segments.size() ? segments.get(index) : null;
  }
}
