/*
 * Keeps an SQLite index of directories and the files inside them, and serves it as search
 * suggestion cursors. Directory rows hold a path, an optional base path and a last-modified stamp.
 * File rows point at a directory by pathId and carry a name, file id, icon, access time and
 * missing flag. saveFiles drives the writes: saveDirectory uses the stored stamp to decide whether
 * the listing changed. If it did, files are either upserted one by one, or, for a fresh listing,
 * all marked missing, reinserted to clear the flag, and the leftovers purged. Reads start from
 * baseQuery, which renames columns to SearchManager suggestion names. Most methods lock the
 * instance because they share scratch ContentValues, argument arrays and the pathId field.
 */
package com.fenlerel.office.search;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.fenlerel.office.AccountFileHelper;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.util.LongHolder;
import com.fenlerel.office.util.StringUtils;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.Pair2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchDatabase {

	/**
	 * Counts non-folder files per directory base path and keeps the two largest groups, so
	 * findTopPath can fall back to the second when the first ends in /Android. Rows with a null
	 * basePath are excluded, so column 0 is never null.
	 */
	private static final String TOP_PATH_QUERY = "SELECT " 
        + SearchDbHelper.DIRECTORY_TABLE_NAME + "." + SearchDbHelper.DIRECTORY_BASE_PATH_COLUMN 
        + ", COUNT(1) AS c, " + SearchDbHelper.FILES_TABLE_NAME + "." + SearchDbHelper.FILE_ICON_RES_COLUMN 
        + " FROM directories JOIN files_data ON files_data." 
        + SearchDbHelper.FILE_PATHID_COLUMN 
        + "=directories." + SearchDbHelper.ROW_ID_COLUMN 
        + " WHERE " + SearchDbHelper.DIRECTORY_BASE_PATH_COLUMN 
        + " is not null AND " + SearchDbHelper.FILES_TABLE_NAME + "." + SearchDbHelper.FILE_ICON_RES_COLUMN 
        + "<>" + AppResources.AppDrawables.folderIcon + " GROUP BY directories." 
        + SearchDbHelper.DIRECTORY_BASE_PATH_COLUMN + " ORDER BY c DESC LIMIT 2";

	protected static final String[] ID_PROJECTION = { SearchDbHelper.ROW_ID_COLUMN };

	/**
	 * Read by index in getDirectoryMap and saveDirectory: 0 row id, 1 last modified, 2 base path,
	 * 3 path.
	 */
	protected static final String[] DIRECTORY_PROJECTION = { SearchDbHelper.ROW_ID_COLUMN, 
        SearchDbHelper.DIRECTORY_LAST_MODIFIED_COLUMN, SearchDbHelper.DIRECTORY_BASE_PATH_COLUMN, 
        SearchDbHelper.DIRECTORY_PATH_COLUMN };

    /**
     * Snapshot of one directory row; getDirectoryMap keys it by the row's path, which is why the
     * path itself is not stored here.
     */
    public static class DirectoryRecord {

		public long _id;
		public long lastModified;
		public String basePath;

		public DirectoryRecord(long id, long lastMod, String basePath) {
			_id = id;
			lastModified = lastMod;
			this.basePath = basePath;
		}

	}

	/**
	 * saveFile reads index 0 as the row id to update and index 1 as the stored access time.
	 */
	protected static final String[] FILE_PROJECTION = { 
        SearchDbHelper.ROW_ID_COLUMN, 
        SearchDbHelper.FILE_ACCESSED_COLUMN, };

	protected SearchDbHelper dbHelper;

	protected String packageName;

	/**
	 * Reusable selection-argument arrays; they are filled inside synchronized methods so two
	 * callers cannot overwrite each other's values.
	 */
	protected final String[] singleArg = new String[1];

	protected final String[] queryArgs = new String[2];
	/**
	 * Scratch values shared by every write method; each one clears it before filling.
	 */
	protected ContentValues values = new ContentValues(5);
	/**
	 * In/out stamp that saveFiles hands to saveDirectory; see saveDirectory for what it holds
	 * afterwards.
	 */
	private LongHolder modifiedHolder = new LongHolder();
	/**
	 * Directory id of the listing being rebuilt, set by setPathId and read by insertFile and
	 * removeMissingEntries.
	 */
	private long pathId;

	protected String baseQuery;
	/**
	 * Prepared insert on files_data, bound by the column positions cached in the constructor.
	 */
	private DatabaseUtils.InsertHelper insertHelper;
	private int fileNameIndex;
	private int fileIdIndex;
	private int pathIdIndex;
	private int iconResIndex;
	private int missingIndex;
	private int accessedIndex;

	protected SearchDatabase(Context context) {
		PackageManager packageManager = context.getPackageManager();
		// The app's versionCode becomes the schema version, so an app update runs onUpgrade and a
		// lower code runs onDowngrade; 9 is used only if the package lookup fails.
		int versionCode = 9;
		try {
			versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		dbHelper = new SearchDbHelper(context, versionCode);
		packageName = context.getPackageName();
		// The file row id is selected twice, as _id and as the suggestion intent data, so a chosen
		// suggestion carries the row id that getFileCursor accepts. The join uses directories.id,
		// which SQLite treats as the same value as directories.rowid because it is an INTEGER
		// PRIMARY KEY.
		baseQuery = "SELECT " + SearchDbHelper.FILES_TABLE_NAME + "." 
            + SearchDbHelper.ROW_ID_COLUMN + " AS " + BaseColumns._ID + ", " 
            + SearchDbHelper.FILE_NAME_COLUMN + " AS " 
            + SearchManager.SUGGEST_COLUMN_TEXT_1 + ", " 
            + SearchDbHelper.DIRECTORY_TABLE_NAME + "." 
            + SearchDbHelper.DIRECTORY_PATH_COLUMN + " AS " 
            + SearchManager.SUGGEST_COLUMN_TEXT_2 + ", " 
            + SearchDbHelper.FILES_TABLE_NAME + "." 
            + SearchDbHelper.FILE_ICON_RES_COLUMN + " AS " 
            + SearchManager.SUGGEST_COLUMN_ICON_1 + ", " 
            + SearchDbHelper.FILES_TABLE_NAME + "." 
            + SearchDbHelper.ROW_ID_COLUMN + " AS " 
            + SearchManager.SUGGEST_COLUMN_INTENT_DATA
            + ", " + SearchDbHelper.FILES_TABLE_NAME + "." + SearchDbHelper.FILE_ID_COLUMN
            + " FROM " + SearchDbHelper.FILES_TABLE_NAME 
            + " JOIN " + SearchDbHelper.DIRECTORY_TABLE_NAME + " ON "
            + SearchDbHelper.FILES_TABLE_NAME + "." + SearchDbHelper.FILE_PATHID_COLUMN 
            + "=" + SearchDbHelper.DIRECTORY_TABLE_NAME + "." 
            + SearchDbHelper.DIRECTORY_ID_COLUMN;

		// Opening the writable database here runs onCreate or onUpgrade first, so the InsertHelper
		// sees the final files_data columns.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		insertHelper = new DatabaseUtils.InsertHelper(db, SearchDbHelper.FILES_TABLE_NAME);
		fileNameIndex = insertHelper.getColumnIndex(SearchDbHelper.FILE_NAME_COLUMN);
		fileIdIndex = insertHelper.getColumnIndex(SearchDbHelper.FILE_ID_COLUMN);
		pathIdIndex = insertHelper.getColumnIndex(SearchDbHelper.FILE_PATHID_COLUMN);
		iconResIndex = insertHelper.getColumnIndex(SearchDbHelper.FILE_ICON_RES_COLUMN);
		missingIndex = insertHelper.getColumnIndex(SearchDbHelper.FILE_MISSING_COLUMN);
		accessedIndex = insertHelper.getColumnIndex(SearchDbHelper.FILE_ACCESSED_COLUMN);
	}

	/**
	 * Sets the flag on every file row of one directory in a single transaction.
	 */
	private synchronized void updateMissing(long pathId, int missing) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.beginTransaction();
		try {
			ContentValues cv = values;
			cv.clear();
			cv.put(SearchDbHelper.FILE_MISSING_COLUMN, missing);
			singleArg[0] = String.valueOf(pathId);
			db.update(SearchDbHelper.FILES_TABLE_NAME, cv, SearchDbHelper.FILE_PATHID_COLUMN + " = ?", 
                singleArg);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void markMissing(long pathId) {
		updateMissing(pathId, 1);
	}

	/**
	 * Removes only rows of this directory whose flag is still 1, that is, rows not reinserted or
	 * saved since markMissing.
	 */
	public synchronized void deleteMissing(long pathId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.beginTransaction();
		try {
			singleArg[0] = String.valueOf(pathId);
			db.delete(SearchDbHelper.FILES_TABLE_NAME, SearchDbHelper.FILE_MISSING_COLUMN + " = 1 AND " + 
                SearchDbHelper.FILE_PATHID_COLUMN + " = ?", singleArg);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Only rows whose path starts with '/' are returned. Each value holds the id, stamp and base
	 * path in DIRECTORY_PROJECTION order.
	 */
	public synchronized Map<String, DirectoryRecord> getDirectoryMap() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Map<String, DirectoryRecord> mapping = new HashMap<String, 
            DirectoryRecord>();
		Cursor cursor = db.query(SearchDbHelper.DIRECTORY_TABLE_NAME, DIRECTORY_PROJECTION, 
            SearchDbHelper.DIRECTORY_PATH_COLUMN + " LIKE ?", new String[] { "/%" }, 
            null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				DirectoryRecord rec = new DirectoryRecord(cursor.getLong(0), 
                    cursor.getLong(1), cursor.getString(2));
				mapping.put(cursor.getString(3), rec);
			}
		} finally {
			cursor.close();
		}
		return mapping;
	}

	/**
	 * An empty fileId is the schema default when no id was stored, so this purges flagged rows
	 * without an id across all directories.
	 */
	public synchronized void deleteMissingWithoutId() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(SearchDbHelper.FILES_TABLE_NAME, SearchDbHelper.FILE_MISSING_COLUMN + " = 1 " + 
                "AND " + SearchDbHelper.FILE_ID_COLUMN + " = ''", null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized String findTopPath() {
		String topPath = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(TOP_PATH_QUERY, null);
		try {
			if (cursor.moveToFirst()) {
				topPath = cursor.getString(0);
				// Example: groups /sdcard/Android with 40 files and /sdcard with 12 give /sdcard;
				// a lone /sdcard/Android group gives null.
				if (topPath.endsWith("/Android")) {
					if (cursor.moveToNext())
						topPath = cursor.getString(0);
					else
						topPath = null;
				}
			}
		} finally {
			cursor.close();
		}
		return topPath;
	}

	/**
	 * Runs after insertFile has cleared the flag of every entry still listed. Flagged rows with
	 * the folder icon are subdirectories that disappeared. Each one's directory subtree is deleted
	 * first, which cascades to its files, and then deleteMissing drops the remaining flagged rows.
	 * Called from saveFiles, which holds the instance lock while queryArgs and pathId are used.
	 */
	void removeMissingEntries() {
		queryArgs[0] = Integer.toString(AppResources.AppDrawables.folderIcon);
		queryArgs[1] = Long.toString(pathId);
		SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
		Cursor cursor = writableDatabase.rawQuery(
			"SELECT d." + 
			SearchDbHelper.DIRECTORY_PATH_COLUMN + ", " + 
			"f." + SearchDbHelper.FILE_ID_COLUMN + ", " +
            "f." + SearchDbHelper.FILE_NAME_COLUMN +
			" FROM " + SearchDbHelper.FILES_TABLE_NAME + " f " + 
			"INNER JOIN " + 
			SearchDbHelper.DIRECTORY_TABLE_NAME + " d " + 
			"ON f." + SearchDbHelper.FILE_PATHID_COLUMN + " = d." + SearchDbHelper.DIRECTORY_ID_COLUMN +
			" WHERE f." + SearchDbHelper.FILE_MISSING_COLUMN + " = 1 AND " +
			"f." + SearchDbHelper.FILE_ICON_RES_COLUMN + " = ? AND " +
			"f." + SearchDbHelper.FILE_PATHID_COLUMN + " = ?;", queryArgs);
		try {
			while (cursor.moveToNext()) {
				String accountFileId = cursor.getString(1);
                String filePath;
				// With an empty file id the path is the parent directory path plus '/' plus the
				// name, e.g. /sdcard/Docs and Old give /sdcard/Docs/Old; otherwise it is derived
				// from the stored file id.
				if ("".equals(accountFileId))
					filePath = cursor.getString(0) + "/" + cursor.getString(2);
				else
					filePath = AccountFileHelper.getAccountPathFromString(accountFileId);
				deleteDirectory(filePath);
			}
		} finally {
			cursor.close();
		}

		deleteMissing(pathId);
	}

    public synchronized Cursor getFileCursor(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The id is a long, so only digits are concatenated into the SQL. The caller owns the
		// returned cursor and must close it.
		String query = baseQuery + " WHERE "
			+ SearchDbHelper.FILES_TABLE_NAME + "." + SearchDbHelper.ROW_ID_COLUMN
			+ " = " + id;
		
        return db.rawQuery(query, null);
    }

	/**
	 * Must precede the insertFile calls of a rebuild: it flags all the directory's files missing
	 * so that reinsertion can clear the flag on those still present.
	 */
	public void setPathId(long pathId) {
		this.pathId = pathId;
		markMissing(pathId);
	}

	/**
	 * Inserts or updates the directory row for path, returns its id, and reports through holder
	 * whether the stamp changed. If the row exists, holder gets its stored stamp, and the row is
	 * updated when that stamp or a given basePath differs. A new row is stored with the given
	 * stamp and holder is lowered by one. Example with 1000 passed: stored 1000 leaves 1000,
	 * stored 900 gives 900, no row gives 999. A basePath change alone updates the row but leaves
	 * holder unchanged.
	 */
	public synchronized long saveDirectory(String path, String basePath, LongHolder holder) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The path is embedded as a quoted SQL literal by sqlEscapeString; the lookup runs before
		// the transaction and the cursor is closed in the finally block.
		Cursor cursor = db.query(SearchDbHelper.DIRECTORY_TABLE_NAME, 
            DIRECTORY_PROJECTION, SearchDbHelper.DIRECTORY_PATH_COLUMN + " = " + 
            DatabaseUtils.sqlEscapeString(path), null, null, null, null, "1");
		db.beginTransaction();
		long id;
		try {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
				long lastModified = cursor.getLong(1);
				String storedBasePath = cursor.getString(2);
				if (lastModified != holder.value || 
                        (basePath != null && !basePath.equals(storedBasePath))) {
					ContentValues cv = values;
					cv.clear();
					if (basePath != null)
						cv.put(SearchDbHelper.DIRECTORY_BASE_PATH_COLUMN, basePath);
					cv.put(SearchDbHelper.DIRECTORY_LAST_MODIFIED_COLUMN, holder.value);
                    singleArg[0] = cursor.getString(0);
					db.update(SearchDbHelper.DIRECTORY_TABLE_NAME, cv, 
                        SearchDbHelper.ROW_ID_COLUMN + " = ?", singleArg);
				}
				holder.value = lastModified;
			} else {
				ContentValues cv = values;
				cv.clear();
				cv.put(SearchDbHelper.DIRECTORY_PATH_COLUMN, path);
				cv.put(SearchDbHelper.DIRECTORY_BASE_PATH_COLUMN, basePath);
				cv.put(SearchDbHelper.DIRECTORY_LAST_MODIFIED_COLUMN, holder.value);
				id = db.insert(SearchDbHelper.DIRECTORY_TABLE_NAME, null, cv);
				holder.value -= 1;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			cursor.close();
		}
        
		return id;
	}

	/**
	 * Writes without a transaction; a null basePath keeps the stored one, while the stamp is
	 * always overwritten.
	 */
	public synchronized void updateDirectoryById(long id, String basePath, long lastModified) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = values;
		cv.clear();
		if (basePath != null)
			cv.put(SearchDbHelper.DIRECTORY_BASE_PATH_COLUMN, basePath);
		cv.put(SearchDbHelper.DIRECTORY_LAST_MODIFIED_COLUMN, lastModified);
        singleArg[0] = String.valueOf(id);
		db.update(SearchDbHelper.DIRECTORY_TABLE_NAME, cv, SearchDbHelper.ROW_ID_COLUMN + " = ?", singleArg);
	}

	/**
	 * Upserts one file row. The match uses name and directory, and adds the file id only when one
	 * is given, so a null id matches a row with any id. An existing row gets its flag cleared and
	 * the new icon, and its access time only rises: stored 50 with 40 passed stays 50. A new row
	 * omits fileId when id is null, so the schema default '' applies.
	 */
	public synchronized void saveFile(String name, String id, long pathId, boolean missing, int iconRes, long accessed) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String selection = SearchDbHelper.FILE_NAME_COLUMN + " = " + DatabaseUtils.sqlEscapeString(name)
                + " AND " + SearchDbHelper.FILE_PATHID_COLUMN + " = " + pathId;
		if (id != null)
			selection += " AND " + SearchDbHelper.FILE_ID_COLUMN + " = " + DatabaseUtils.sqlEscapeString(id);
        
		Cursor cursor = db.query(SearchDbHelper.FILES_TABLE_NAME, FILE_PROJECTION, 
            selection, null, null, null, null, "1");
		db.beginTransaction();
		try {
			if (cursor.moveToFirst()) {
				long storedAccessed = cursor.getLong(1);
				ContentValues cv = values;
				cv.clear();
				cv.put(SearchDbHelper.FILE_MISSING_COLUMN, 0);
				cv.put(SearchDbHelper.FILE_ICON_RES_COLUMN, iconRes);
				if (storedAccessed < accessed)
					cv.put(SearchDbHelper.FILE_ACCESSED_COLUMN, accessed);
                singleArg[0] = cursor.getString(0);
				db.update(SearchDbHelper.FILES_TABLE_NAME, cv, 
                    SearchDbHelper.ROW_ID_COLUMN + " = ?", singleArg);
			} else {
				ContentValues cv = values;
				cv.clear();
				cv.put(SearchDbHelper.FILE_NAME_COLUMN, name);
				if (id != null)
					cv.put(SearchDbHelper.FILE_ID_COLUMN, id);
				cv.put(SearchDbHelper.FILE_PATHID_COLUMN, pathId);
				cv.put(SearchDbHelper.FILE_ICON_RES_COLUMN, iconRes);
				cv.put(SearchDbHelper.FILE_MISSING_COLUMN, 0);
				cv.put(SearchDbHelper.FILE_ACCESSED_COLUMN, accessed);
				db.insert(SearchDbHelper.FILES_TABLE_NAME, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			cursor.close();
		}
	}

	/**
	 * Prepared INSERT OR REPLACE into the directory set by setPathId. Through the UNIQUE (pathId,
	 * fileName, fileId) ON CONFLICT REPLACE rule, an existing entry is replaced by a fresh row
	 * with missing 0. Unlike saveFile, the access time then becomes the passed value even when it
	 * is older.
	 */
	public synchronized void insertFile(String name, String id, boolean missing, 
        int iconRes, long accessed) {
		insertHelper.prepareForReplace();
		insertHelper.bind(fileNameIndex, name);
		if (id != null)
			insertHelper.bind(fileIdIndex, id);
		else
			insertHelper.bindNull(fileIdIndex);
		insertHelper.bind(pathIdIndex, pathId);
		insertHelper.bind(iconResIndex, iconRes);
		insertHelper.bind(missingIndex, 0);
		insertHelper.bind(accessedIndex, accessed);
		insertHelper.execute();
	}

	public synchronized void saveFiles(List<Parcelable> files, String directoryPath, 
        long modification, boolean isNew) {
		// modifiedHolder starts at the new stamp and saveDirectory rewrites it; an unchanged value
		// means the stored stamp already matched, and no file is written.
		long lastMod = this.modifiedHolder.value = modification;
		long pathId = saveDirectory(directoryPath, null, this.modifiedHolder);
		if (lastMod != this.modifiedHolder.value) {
			boolean writable = FileUtils.isWritable(directoryPath);
			// An update listing only upserts and leaves unlisted rows alone; a new listing is a
			// full rebuild that removes them.
			if (!isNew) {
				// Each element must be a SearchItem; any other Parcelable throws
				// ClassCastException at the cast.
				for (Parcelable parcelable : files) {
					SearchItem file = (SearchItem) parcelable;
					saveFile(file.fileName, file.fileId, pathId, writable, file.iconRes, 
                        file.accessed);
				}
			} else {
				setPathId(pathId);
				for (Parcelable parcelable : files) {
					SearchItem file = (SearchItem) parcelable;
					insertFile(file.fileName, file.fileId, writable, file.iconRes, file.accessed);
				}
				removeMissingEntries();
			}
		}
	}

	/**
	 * After this, insertHelper and dbHelper are null, so methods that use them can no longer run
	 * on this instance.
	 */
	public void close() {
		insertHelper.close();
		insertHelper = null;
		dbHelper.close();
		dbHelper = null;
	}

	public synchronized Cursor searchFiles(String query) {
		// Substring match on the file name: the query goes through StringUtils.escapeLikePattern,
		// with '/' declared as the ESCAPE character, and is wrapped in % on both sides. The most
		// recently accessed files come first.
		String selection = " WHERE " + 
            SearchDbHelper.FILES_TABLE_NAME + "." 
            + SearchDbHelper.FILE_NAME_COLUMN + " LIKE '%"
			+ StringUtils.escapeLikePattern(query, '/') + "%' ESCAPE '/'"
			+ " ORDER BY " + SearchDbHelper.FILES_TABLE_NAME + "." +
            SearchDbHelper.FILE_ACCESSED_COLUMN + " DESC";
        
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		return db.rawQuery(baseQuery + selection, null);
	}

	public synchronized void deleteDirectory(String path) {
		// Trailing slashes are stripped first, e.g. /sdcard/Docs// becomes /sdcard/Docs. The path
		// must contain a character other than '/': for an empty or all-slash path the loop reads
		// below index 0 and throws.
		int end = path.length() - 1;
		while (path.charAt(end) == '/')
			end--;
		end++;
		String cleanPath = path.substring(0, end);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes the directory itself and every path below it. In the LIKE pattern a backslash
		// escapes backslash, % and _ so they match literally, and the appended /% keeps
		// /sdcard/Docs from matching /sdcard/Docs2. File rows go too through ON DELETE CASCADE
		// while foreign keys are on.
		db.delete(SearchDbHelper.DIRECTORY_TABLE_NAME, SearchDbHelper.DIRECTORY_PATH_COLUMN
            + " = ? OR " + SearchDbHelper.DIRECTORY_PATH_COLUMN + " LIKE ? ESCAPE '\\'", 
            new String[] { cleanPath, cleanPath.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%" });
	}

	/**
	 * Owns the schema: directories keyed by an INTEGER PRIMARY KEY id, and files_data, whose
	 * pathId references that id with ON DELETE CASCADE.
	 */
	public static class SearchDbHelper extends SQLiteOpenHelper {
        
        public static final String DIRECTORY_TABLE_NAME = 
            "directories";
        public static final String FILES_TABLE_NAME = 
            "files_data";
        
        /**
         * In directories rowid is the same value as id; in files_data it is the implicit row id.
         */
        public static final String ROW_ID_COLUMN = 
            "rowid";
        
        // Directories columns constants
        public static final String DIRECTORY_PATH_COLUMN = 
            "path";
        public static final String DIRECTORY_BASE_PATH_COLUMN = 
            "basePath";
        public static final String DIRECTORY_LAST_MODIFIED_COLUMN = 
            "lastModified";
        public static final String DIRECTORY_ID_COLUMN = 
            "id";
        // Files columns constants
        public static final String FILE_PATHID_COLUMN = 
            "pathId";
        public static final String FILE_ID_COLUMN = 
            "fileId";
        public static final String FILE_MISSING_COLUMN = 
            "missing";
        public static final String FILE_ICON_RES_COLUMN = 
            "iconRes";
        public static final String FILE_ACCESSED_COLUMN = 
            "accessed";
        public static final String FILE_NAME_COLUMN = 
            "fileName";
        
		private static final String DATABASE_NAME = "search.db";

		private Context context;

		public SearchDbHelper(Context context, int version) {
			super(context, DATABASE_NAME, null, version);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(
				"CREATE TABLE " + DIRECTORY_TABLE_NAME + " (" + 
					DIRECTORY_ID_COLUMN + " INTEGER PRIMARY KEY, " + 
					DIRECTORY_PATH_COLUMN + " TEXT, " + 
					DIRECTORY_BASE_PATH_COLUMN + " TEXT, " + 
					DIRECTORY_LAST_MODIFIED_COLUMN + " INTEGER " + 
				");");
			
            // fileId is NOT NULL with default '', so a row inserted without it stores the empty
            // string that deleteMissingWithoutId and removeMissingEntries test for. The UNIQUE
            // triple with ON CONFLICT REPLACE makes a second insert of the same (pathId, fileName,
            // fileId) replace the first.
            db.execSQL(
				"CREATE TABLE " + FILES_TABLE_NAME + " (" + 
					FILE_NAME_COLUMN + " TEXT," + 
					FILE_ID_COLUMN + " TEXT NOT NULL ON CONFLICT IGNORE DEFAULT ('')," + 
					FILE_PATHID_COLUMN + " INTEGER REFERENCES " + 
                        DIRECTORY_TABLE_NAME + "(" + DIRECTORY_ID_COLUMN + ") " + 
                        "ON DELETE CASCADE, " + 
					FILE_ICON_RES_COLUMN + " INTEGER, " + 
					FILE_ACCESSED_COLUMN + " INTEGER, " + 
					FILE_MISSING_COLUMN + " INTEGER, " +
					"UNIQUE ("+ FILE_PATHID_COLUMN + ", " + FILE_NAME_COLUMN + ", " + 
                        FILE_ID_COLUMN + ") ON CONFLICT REPLACE" +
				");");        
			
            db.execSQL("CREATE INDEX directories_path_idx ON directories (path);");
			db.execSQL("CREATE INDEX files_name_path_idx ON files_data (fileName, pathId);");
		}

		/**
		 * Drops and rebuilds the schema, losing all indexed data; SQLiteOpenHelper's own
		 * onDowngrade throws, so a lower versionCode would otherwise fail to open.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP INDEX IF EXISTS directories_path_idx;");
			db.execSQL("DROP INDEX IF EXISTS files_name_path_idx;");
			db.execSQL("DROP TABLE IF EXISTS directories;");
			db.execSQL("DROP TABLE IF EXISTS files_data;");
			onCreate(db);
		}

		/**
		 * SQLite leaves foreign keys off by default; turning them on is what makes deleting a
		 * directory row cascade to its files. Read-only connections skip it.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			if (!db.isReadOnly())
				db.execSQL("PRAGMA foreign_keys=ON;");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Old schemas are recreated; newer ones only get their icon resources remapped
			if (oldVersion < context.getResources().getInteger(AppResources.AppIntegers.searchDbResetVersion)) {
				db.execSQL("DROP INDEX IF EXISTS directories_path_idx;");
				db.execSQL("DROP INDEX IF EXISTS files_name_path_idx;");
				db.execSQL("DROP TABLE IF EXISTS directories;");
				db.execSQL("DROP TABLE IF EXISTS files_data;");
				onCreate(db);
			} else {
				// Grouping by icon yields one row per distinct stored icon, with the name of one
				// of its files. The icon recomputed from that name's extension is then applied to
				// every row sharing the old icon.
				Cursor cursor = db.query(FILES_TABLE_NAME, new String[] { FILE_ICON_RES_COLUMN, 
                    FILE_NAME_COLUMN }, null, null, FILE_ICON_RES_COLUMN, null, null);
				ArrayList<Pair2<Integer, Integer>> updateValues;
				try {
					updateValues = new ArrayList<Pair2<Integer, Integer>>();
					while (cursor.moveToNext()) {
						int oldRes = cursor.getInt(0);
						int newRes = LocalFileItem.getSmallIconForExtension(
                            LocalFileItem.extractExtension(cursor.getString(1)));
						updateValues.add(new Pair2<Integer, Integer>(oldRes, newRes));
					}
				} finally {
					cursor.close();
				}

				ContentValues values = new ContentValues();
				for (Pair2<Integer, Integer> integerPair2 : updateValues) {
					if (!integerPair2.first.equals(integerPair2.second)) {
						// Stored negated first so that no row is remapped twice.
						values.put(FILE_ICON_RES_COLUMN, -integerPair2.second);
						db.update(FILES_TABLE_NAME, values, 
                            FILE_ICON_RES_COLUMN + "=" + integerPair2.first, null);
						values.clear();
					}
				}
				// Example: mappings 5 to 7 and 7 to 9 first write -7 and -9, so the second update
				// cannot touch former 5 rows; this pass flips both signs back.
				db.execSQL("UPDATE " + FILES_TABLE_NAME + " SET " + FILE_ICON_RES_COLUMN + " = -" 
                    + FILE_ICON_RES_COLUMN + " WHERE " + FILE_ICON_RES_COLUMN + " < 0;");
			}
		}
	}

}
