/*
 * Stores layouts and their paginations in the SQLite tables book_layout and
 * book_layout_pagination, linked by layout_fk. One shared instance is reached through getInstance.
 * Each write runs in a transaction while holding a static lock; reads take no lock. A pagination's
 * locations are stored as one blob of consecutive Location records, written by serializeLocations
 * and read back by parseLocations. The find methods build a fresh Layout or LayoutPagination from
 * the single matching row and set its id.
 */
package com.fenlerel.msrmsdk.epub.layout;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenlerel.msrmsdk.Location;
import com.fenlerel.util.BaseDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LayoutDatabase extends BaseDatabase {

	/**
	 * Volatile, so a thread calling getInstance sees the instance once another thread has assigned
	 * it.
	 */
	private static volatile LayoutDatabase instance;
	/**
	 * Static, so inserts and updates from every thread are serialized around the shared
	 * connection.
	 */
	private static final Object lock = new Object();

    private SQLiteDatabase database;

	private final static String TAG = LayoutDatabase.class.toString();

	/**
	 * Throws rather than returning null, so a caller such as Layout.obtain fails at once when the
	 * database is not set up.
	 */
	public static LayoutDatabase getInstance() {
		if(instance == null)
			throw new RuntimeException("The database is not initialized");
		
		return instance;
	}

    /**
     * Writes each Location in list order through Location.write; an empty list yields an empty
     * array. Closing the stream flushes it before toByteArray.
     */
    private byte[] serializeLocations(List<Location> locations) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream serializationStream = new DataOutputStream(outStream);

        for(int i = 0; i < locations.size(); i++) {
            locations.get(i).write(serializationStream);
        }

        serializationStream.close();
        return outStream.toByteArray();
    }

    /**
     * Returns null if any record fails to read, which discards the locations already parsed.
     */
    private ArrayList<Location> parseLocations(byte[] locationBytes) {
        ArrayList<Location> locations = new ArrayList<Location>();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(locationBytes);
        DataInputStream deserializationStream = new DataInputStream(inputStream);

        // each serialized location takes 8 bytes
        int locationsCount = locationBytes.length / 8;
        // Integer division drops a trailing partial record: a 20-byte blob reads 2 locations and
        // ignores the last 4 bytes.
        for(int i = 0; i < locationsCount; i++) {
            Location location;
            try {
                location = Location.read(deserializationStream);
            } catch (IOException e) {
                Log.e(TAG, "Exception thrown while reading locations byte array!");
                e.printStackTrace();
                return null;
            }
            locations.add(location);
        }

        return locations;
    }

    /**
     * The row gets no locations column, so a later findPagination sees a null blob and leaves the
     * list empty until updatePagination writes one. Returns the new row id, which
     * SQLiteDatabase.insert gives as -1 on failure.
     */
    long insertPagination(LayoutPagination pagination) {
        ContentValues values = new ContentValues();
        values.put("layout_fk", pagination.getLayoutId());
        values.put("pagination_settings", pagination.getSettingsKey());
        values.put("paginated", pagination.isPaginated());

        synchronized (lock) {
            database.beginTransaction();
            long result = 0L;
            try {
                result = database.insert("book_layout_pagination", null, values);
                // The id is set inside the transaction and again after it, so the pagination
                // carries the returned id either way.
                pagination.setId(result);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            pagination.setId(result);
            return result;
        }
    }

	/**
	 * The selection is built by concatenating the numbers and escaping only the layout type with
	 * sqlEscapeString. The doubles must match the stored values exactly. The returned Layout is a
	 * new object with an empty pagination cache.
	 */
	public Layout findLayout(long bookDescId, double width, double height, double dip, LayoutType layoutType) {
		
		StringBuilder selection = new StringBuilder();
		selection.append("book_desc_fk").append(" = ").append(bookDescId).append(" and ");
		selection.append("width").append(" = ").append(width).append(" and ");
		selection.append("height").append(" = ").append(height).append(" and ");
		selection.append("dip").append(" = ").append(dip).append(" and ");
		selection.append("layout_type").append(" = ").append(DatabaseUtils.sqlEscapeString(layoutType.toString()));

		Cursor cursor = database.query("book_layout", null, selection.toString(), null, null, null, null);
		Layout result = null;
		try {
            // More than one matching row is treated the same as none, so the method returns null.
            if(cursor.getCount() == 1) {
                cursor.moveToFirst();

                result = new Layout(width, height, dip, layoutType);
                result.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            }
		} finally {
			cursor.close();
		}
		return result;
	}

    /**
     * Sets the new row id (-1 if the insert fails) on the layout passed in, and returns that same
     * object.
     */
    public Layout insertLayout(long bookDescId, Layout layout) {
        ContentValues values = new ContentValues();
        values.put("book_desc_fk", bookDescId);
        values.put("width", layout.getWidth());
        values.put("height", layout.getHeight());
        values.put("dip", layout.getDpi());
        values.put("layout_type", layout.getLayoutType().toString());

        synchronized (lock) {
            database.beginTransaction();
            try {
                long id = database.insert("book_layout", null, values);
                database.setTransactionSuccessful();
                layout.setId(id);
            } finally {
                database.endTransaction();
            }

            return layout;
        }
    }

    /**
     * Replaces the locations blob and the paginated flag of the row with the given id. If
     * serialization throws IOException, the error is logged and nothing is written.
     */
    public void updatePagination(long paginationId, List<Location> locations, boolean paginated) {
        try {
            byte[] serializedLocations = serializeLocations(locations);

            ContentValues values = new ContentValues();
            values.put("locations", serializedLocations);
            values.put("paginated", paginated);

            synchronized (lock) {
                database.beginTransaction();
                try {
                    database.update("book_layout_pagination", values, "_id = ?", new String[]{ Long.toString(paginationId) });
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception thrown while creating locations byte array!");
            e.printStackTrace();
        }
    }

    /**
     * Matches on the layout id and the escaped settings key, and returns null unless exactly one
     * row matches. The result holds copies of the given settings and margins.
     */
    LayoutPagination findPagination(long layoutId, TextSettings textSettings, Margins margins) {
        StringBuilder selection = new StringBuilder();
        selection.append("layout_fk").append(" = ").append(layoutId).append(" and ");
        selection.append("pagination_settings").append(" = ").append(DatabaseUtils.sqlEscapeString(LayoutPagination.createSettingsKey(textSettings, margins)));

        Cursor cursor = database.query("book_layout_pagination", null, selection.toString(), null, null, null, null);

        LayoutPagination result = null;
        try {
            if(cursor.getCount() == 1) {
                cursor.moveToFirst();

                result = new LayoutPagination(textSettings, margins);
                // The flag is stored as an integer, and any positive value counts as paginated.
                boolean paginated = cursor.getInt(cursor.getColumnIndex("paginated")) > 0;
                byte[] locationBytes = cursor.getBlob(cursor.getColumnIndex("locations"));
                // A null blob, as left by insertPagination, keeps the empty list from the
                // constructor.
                if(locationBytes != null) {
                    result.setLocations(parseLocations(locationBytes));
                }

                if(paginated)
                    result.markPaginated();

                result.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            }
        } finally {
            cursor.close();
        }

        return result;
    }
}
