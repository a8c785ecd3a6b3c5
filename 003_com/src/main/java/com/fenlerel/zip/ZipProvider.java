/*
 * Content provider that serves single entries of zip archives through zip-style URIs. Each request
 * goes from the URI parts parsed by ZipUris, to an archive object from ZipFileCache, to the entry
 * found by its entry path. onCreate() stores a weak reference to the instance, so buildUri() can
 * only be used once the provider has been created.
 */
package com.fenlerel.zip;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.provider.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.compress.archivers.zip.p;
import org.apache.commons.compress.archivers.zip.v;

public final class ZipProvider extends Provider {

  private static String authority;
  private static WeakReference<ZipProvider> instance;
  
  /**
   * Rebuilds a URI holding only the archive URI and inner path, so all entries of the same archive
   * map to the same cache key and share one opened archive.
   */
  private static v openArchive(Context context, Uri zipUri) throws IOException {
    Uri cacheUri = ZipUris.buildZipUri(ZipUris.getArchiveUri(zipUri), ZipUris.getInnerPath(zipUri));
    return (v) ZipFileCache.getInstance(context).get(cacheUri);
  }
  
  private static p openEntry(Context context, Uri zipUri)
      throws IOException {
    v zipArchive = openArchive(context, zipUri);
    return findEntry(zipArchive, zipUri);
  }

  private static p findEntry(v zipArchive, final Uri zipUri) {
    return zipArchive.lH(ZipUris.getEntryPath(zipUri));
  }

  @Override
  protected Uri getBaseUri() {
    return Uri.parse("content://" + getAuthority(getContext()));
  }

  @Override
  protected String getFileName(Uri uri) {
    String path = ZipUris.getEntryPath(uri);
    int index = path.lastIndexOf('/');
    if (index != -1) {
      path = path.substring(index + 1);
    }
    return path;
  }

  @Override
  protected long getFileSize(Uri uri) throws IOException {
    p entry = openEntry(getContext(), uri);
    return entry.getSize();
  }

  @Override
  public String getType(Uri uri) {
    // The MIME type is derived from the entry path's extension alone, without opening the archive.
    String path = ZipUris.getEntryPath(uri);
    String ext = LocalFileItem.extractExtension(path);
    return LocalFileItem.getMimeTypeForExtension(ext);
  }

  @Override
  protected InputStream openInputStream(Uri zipUri) throws IOException {
    // The optional password is part 3 of the URI and is passed along when the entry's stream is
    // opened.
    String password = ZipUris.getPassword(zipUri);
    v archive = openArchive(getContext(), zipUri);
    p entry = findEntry(archive, zipUri);
    return archive.a(entry, password);
  }

  @Override
  public boolean onCreate() {
    if (!super.onCreate())
      return false;
    instance = new WeakReference<ZipProvider>(this);
    return true;
  }

  /**
   * Cached after the first call as the application's package name followed by ".zip".
   */
  public static synchronized String getAuthority(Context context) {
    if (authority == null)
      authority = context.getPackageName() + ".zip";
    return authority;
  }

  public static Uri buildUri(String zipUri, String rootName, String innerPath, String password) {
    Uri.Builder builder = instance.get().getUri().buildUpon();
    ZipUris.appendParts(builder, zipUri, rootName, innerPath, password);
    return builder.build();
  }

}
