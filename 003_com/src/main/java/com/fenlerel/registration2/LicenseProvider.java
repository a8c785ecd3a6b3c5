/*
 * Answers any query with a one-row cursor whose single "license" column holds the current license
 * level from LicenseManager. The URI, projection, selection and sort order are ignored, and every
 * other operation throws UnsupportedOperationException.
 */
package com.fenlerel.registration2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.fenlerel.office.IntentUtils;

public class LicenseProvider extends ContentProvider
{

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Each query first initializes IntentUtils with this provider's context and reloads
        // LicenseManager, so the level is read after a fresh reload instead of from what was
        // loaded earlier.
        IntentUtils.initialize(getContext());
        LicenseManager.getInstance().reload();
        int ll = LicenseManager.getInstance().getLicenseLevel();
        MatrixCursor curs = new MatrixCursor(new String[] { "license" }, 1);
        curs.addRow(new Integer[] { ll });
        return curs;
    }

    @Override
    public String getType(Uri uri)
    {
        throw new UnsupportedOperationException();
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

}
