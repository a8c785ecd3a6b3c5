package com.fenlerel.provider;

import android.net.Uri;

import java.util.List;

/**
 * Stores values (file URIs, names, numbers) as single path segments of a provider URI: each value
 * is encoded whole, slashes included, and read back by its position. Each segment starts with a
 * tag letter, "v" before a value and "n" alone for a missing one, so that a missing value keeps
 * the places of those after it.
 */
public final class ProviderUris {

  public static void appendPart(Uri.Builder builder, String part) {
    builder.appendPath(part != null ? "v" + part : "n");
  }

  /**
   * The decoded value at the position, or null when it is missing or the URI has fewer parts.
   */
  public static String getPart(Uri uri, int index) {
    List<String> segments = uri.getPathSegments();
    if (index >= segments.size()) {
      return null;
    }
    String segment = segments.get(index);
    return segment.startsWith("v") ? segment.substring(1) : null;
  }
}
