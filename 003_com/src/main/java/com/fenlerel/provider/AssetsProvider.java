/*
 * Serves files packaged in the app's assets through content URIs on the authority formed from the
 * package name plus ".assets". buildUri creates such a URI, and openAssetFile maps its path back
 * to an asset and opens it with AssetManager.openFd. query describes the same asset as a one-row
 * cursor with its name, size and MIME type. Inserts, deletes and updates throw.
 */
package com.fenlerel.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.fenlerel.util.FileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AssetsProvider extends ContentProvider
{
    public static final Uri buildUri(Context context, String fileName)
    {
        return new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(getAuthority(context))
        .appendPath(fileName)
        .build();
    }

    private static String getAuthority(Context context)
    {
        return context.getPackageName() + ".assets";
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // With no projection the four default columns are reported, but "_data" has no branch
        // below, so its cell stays null.
        if (projection == null)
            projection = new String[] {
                "_data",
                "mime_type",
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE
            };

        Object[] values = new Object[projection.length];
        for (int i = projection.length; i > 0; )
        {
            i--;
            // Each column is filled in its own try, so a failure leaves only that cell null and
            // the row is still returned.
            try
            {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
                    values[i] = getDisplayName(uri);
                else if (OpenableColumns.SIZE.equals(projection[i]))
                    values[i] = getFileSize(uri);
                else if ("mime_type".equals(projection[i]))
                    values[i] = getType(uri);
            }
            catch (Throwable e) { e.printStackTrace(); }
        }

        // Exactly one row is added, whatever the URI, even when the asset does not exist.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        cursor.addRow(values);
        return cursor;
    }

    /**
     * Gets the size by opening the asset's descriptor and reading its length; openAssetFile
     * ignores the empty mode string. Any failure, such as a missing asset, yields 0 instead of an
     * error.
     */
    private long getFileSize(Uri uri)
    {
        try
        {
            AssetFileDescriptor afd = openAssetFile(uri, "");
            long res = afd.getLength();
            afd.close();
            return res;
        }
        catch (Throwable e) { }
        return 0;
    }

    private String getDisplayName(Uri uri)
    {
        return uri.getLastPathSegment();
    }

    @Override
    public String getType(Uri uri)
    {
        return FileUtils.getMimeType(uri.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    private String getAssetPath(Uri uri)
    {
        String path = uri.getPath();
        // getPath is decoded and begins with "/", while asset paths are relative, so only that
        // leading slash is dropped.
        if (path.startsWith("/"))
            return path.substring(1);
        return path;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
        String path = getAssetPath(uri);
        try
        {
            return getContext().getAssets().openFd(path);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException extends IOException, so it must be caught first to pass
            // through unchanged; other I/O errors are wrapped because the signature declares only
            // FileNotFoundException.
            throw e;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

}
