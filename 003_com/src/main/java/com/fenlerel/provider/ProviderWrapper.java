/*
 * Routes reads for any content URI through this app's own provider on the authority made from the
 * package name plus ".wrapper". wrapUri embeds the full target URI as the first path segment.
 * query, getType and openFile take that segment back out and forward the call to the
 * ContentResolver of this provider's context. Inserts, deletes and updates throw.
 */
package com.fenlerel.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public class ProviderWrapper extends ContentProvider
{
    private static String cachedAuthority;
    /**
     * Shared by all callers and changed only inside the synchronized nextRequestId.
     */
    private static int requestCounter;

    /**
     * The hex counter appended as a second segment makes successive wraps of the same target
     * differ; for example, the tenth call ends in "a".
     */
    public static Uri wrapUri(Uri uri, Context context)
    {
        // the whole original uri becomes one path segment, followed by a unique counter
        Uri.Builder dstUri = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(getAuthority(context))
            .appendPath(uri.toString())
            .appendPath(Integer.toHexString(nextRequestId()));
        return dstUri.build();
    }

    private synchronized static int nextRequestId()
    {
        return ++requestCounter;
    }

    private synchronized static String getAuthority(Context context)
    {
        // Computed once from the first context passed and reused for every later call.
        if (cachedAuthority == null)
            cachedAuthority = context.getPackageName() + ".wrapper";
        return cachedAuthority;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder)
    {
        return getContext().getContentResolver().query(unwrapUri(uri), projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri)
    {
        return getContext().getContentResolver().getType(unwrapUri(uri));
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
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    private static Uri unwrapUri(Uri uri)
    {
        return Uri.parse(uri.getPathSegments().get(0));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        Uri realUri = unwrapUri(uri);
        ContentResolver resolver = getContext().getContentResolver();
        return resolver.openFileDescriptor(realUri, mode);
    }

}
