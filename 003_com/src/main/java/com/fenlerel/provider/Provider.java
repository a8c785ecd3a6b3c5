/*
 * Implements the read-only side of ContentProvider on four abstract hooks. onCreate fetches the
 * base URI once and reports failure when it is null. query builds a one-row cursor from the name
 * and size hooks, and openFile copies the content hook's stream into a temporary file and returns
 * a read-only descriptor on it. Insert, delete, update and any write mode are refused.
 */
package com.fenlerel.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Read-only provider of streams: subclasses name the base URI and give each URI's name, size and
 * content. query answers the display name and size; openFile hands out a copy of the content.
 */
public abstract class Provider extends ContentProvider {
  private Uri uri;

  protected abstract Uri getBaseUri();

  protected abstract String getFileName(Uri uri) throws IOException;

  protected abstract long getFileSize(Uri uri) throws IOException;

  protected abstract InputStream openInputStream(Uri uri) throws IOException;

  /**
   * Null until onCreate has run.
   */
  public Uri getUri() {
    return uri;
  }

  @Override
  public boolean onCreate() {
    uri = getBaseUri();
    return uri != null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // A null projection means both columns, name first.
    if (projection == null)
      projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    Object[] row = new Object[projection.length];
    try {
      for (int i = 0; i < projection.length; i++) {
        // Columns other than name and size stay null in the row; the hooks get the requested URI,
        // not the base one.
        if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
          row[i] = getFileName(uri);
        else if (OpenableColumns.SIZE.equals(projection[i]))
          row[i] = getFileSize(uri);
      }
    } catch (IOException e) {
      // Any failure of a hook yields no cursor rather than a partial row.
      return null;
    }
    cursor.addRow(row);
    return cursor;
  }

  /**
   * Copies the content to a file in the cache folder and opens that copy for reading.
   */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode containing w, such as "w", "rw" or "wt", is refused before anything is copied.
    if (mode.indexOf('w') >= 0)
      throw new FileNotFoundException("read only: " + uri);
    File directory = new File(getContext().getCacheDir(), "provider_cache");
    directory.mkdirs();
    File copy;
    try {
      // Each call gets its own uniquely named copy, so concurrent opens do not share a file.
      copy = File.createTempFile("copy", null, directory);
      InputStream in = openInputStream(uri);
      try {
        OutputStream out = new FileOutputStream(copy);
        try {
          byte[] buffer = new byte[8192];
          int n;
          while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        } finally {
          out.close();
        }
      } finally {
        // The nested finally blocks close both streams even when the copy fails, out before in.
        in.close();
      }
    } catch (IOException e) {
      // Failures are rethrown as FileNotFoundException, the only checked exception openFile
      // declares, keeping the original error as cause.
      FileNotFoundException error = new FileNotFoundException(uri.toString());
      error.initCause(e);
      throw error;
    }
    ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
    // The copy is deleted right after it is opened; the open descriptor can still read it, and its
    // space is freed once the descriptor is closed.
    copy.delete();
    return descriptor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Writes are never supported, whatever the URI.
    throw new UnsupportedOperationException("read only: " + uri);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read only: " + uri);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read only: " + uri);
  }
}
