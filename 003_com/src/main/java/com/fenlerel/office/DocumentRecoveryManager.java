/*
 * Keeps a private SQLite table, temp_dirs, that maps each editor's temporary working directory to
 * its source document, editor class, loaded flag, new-file flag and owning task id. Editors
 * register a directory with addTempDir, take it for their task with claimTempDirTask, update or
 * mark it, then release or remove it. getRecoveryData lists rows not held by another running task
 * so they can be offered for recovery. The database handle is opened lazily into one static field
 * shared by every method, and it is rebuilt empty whenever its stored version differs from the app
 * version code. After a reboot, onBootCompleted clears every task id and deletes temp entries that
 * have no row.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.fenlerel.office.util.ConnectivityUtils;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.TaskLauncher;
import com.fenlerel.office.util.TextUtils2;
import com.fenlerel.office.util.UriUtils;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class DocumentRecoveryManager
{
	/**
	 * Unchecked signal that addTempDirWithRetry catches; it then removes the row and tries again.
	 */
	public static class TempDirInUseException extends RuntimeException
	{
		private static final long serialVersionUID = -4023649599730198395L;
	}

	/**
	 * Snapshot of one temp_dirs row, built only by getTempDirInfo from a cursor already placed on
	 * that row.
	 */
	public static class TempDirInfo
	{
		private boolean loaded;
		private boolean newFile;
		// temp_path column
		private String tempPath;
		// original_path column
		private android.net.Uri originalUri;
		private Class<?> activityClass; 
		private int taskId;
		
		/**
		 * Columns are read by name, so the query must return all of them. If the stored class
		 * can't be loaded, activityClass stays null, because the assert only acts when assertions
		 * are enabled. Any nonzero integer counts as true for the flags.
		 */
		private TempDirInfo(Cursor cursor)
		{
			this.tempPath = cursor.getString(cursor.getColumnIndexOrThrow("temp_path"));
			this.originalUri = TextUtils2.parseUri(cursor.getString(cursor.getColumnIndexOrThrow("original_path")));
			String fullClassName = cursor.getString(cursor.getColumnIndexOrThrow("activity_class"));
			try
			{
				this.activityClass = Class.forName(fullClassName);
			}
			catch (ClassNotFoundException e)
			{
				assert false;
			}
			this.loaded = cursor.getInt(cursor.getColumnIndexOrThrow("loaded_flag")) != 0;
			this.taskId = cursor.getInt(cursor.getColumnIndexOrThrow("task_id"));
			this.newFile = cursor.getInt(cursor.getColumnIndexOrThrow("new_file")) != 0;
		}

		public boolean isLoaded ()
		{
			return this.loaded;
		}
		/**
		 * @return the tempPath
		 */
		public String getTempPath()
		{
			return this.tempPath;
		}

		/**
		 * @return the originalUri
		 */
		public android.net.Uri getOriginalUri()
		{
			return this.originalUri;
		}

		/**
		 * @return the activityClass
		 */
		public Class<?> getActivityClass()
		{
			return this.activityClass;
		}
		
		public boolean isNewFile()
		{
			return this.newFile;
		}
	}
	
	/**
	 * Display name and temp path of one recoverable row. toString returns the name, so a list can
	 * show the object directly.
	 */
	public static class RecoveryData implements Serializable
	{
		private static final long serialVersionUID = 5012878742277125922L;

		private static ArrayList<RecoveryData> fromCursor(Context context, Cursor cursor)
		{
			int count = cursor.getCount();
			ArrayList<RecoveryData> result = new ArrayList<RecoveryData>(count);
			int tempPathIndex = cursor.getColumnIndexOrThrow("temp_path");
			int originalUriIndex = cursor.getColumnIndexOrThrow("original_path");
			int activityClassIndex = cursor.getColumnIndexOrThrow("activity_class");
			int newFileIndex = cursor.getColumnIndexOrThrow("new_file");
			for (int i = 0; i < count; ++i)
			{
				cursor.moveToPosition(i);
				RecoveryData recoveryData = new RecoveryData();
				recoveryData._tempPath = cursor.getString(tempPathIndex);
				if (0 != cursor.getInt(newFileIndex))
					recoveryData._docName = getDocName(context, cursor.getString(activityClassIndex));
				else
					recoveryData._docName = TextUtils2.parseUri(cursor.getString(originalUriIndex)).getPath();
				result.add(recoveryData);
			}
			return result;
		}
		
		/**
		 * Maps the three known editor class names to localized default names; any other class gets
		 * the fixed fallback.
		 */
		private static String getDocName(Context context, String className)
		{
			String result = "Untitled doc";
			
			if ("com.fenlerel.office.word.WordEditor".equals(className))
				result = context.getString(R.string.word_document_default_name);
			else if ("com.fenlerel.office.excel.ExcelViewer".equals(className))
				result = context.getString(R.string.excel_document_default_name);
			else if ("com.fenlerel.office.powerpoint.PowerPointViewer".equals(className))
				result = context.getString(R.string.powerpoint_document_default_name);
			
			return result;
		}
		
		@Override
		public String toString()
		{
			return this._docName;
		}
		
		public String _docName; 
		public String _tempPath; 
	}
	
	/**
	 * Opened lazily by getDatabase and shared by every static method. It is closed only during the
	 * version reset.
	 */
	private static SQLiteDatabase database;
	
	private static final String[] pathColumns = new String[] { "temp_path", "original_path", };
	private static final String[] taskIdColumns = new String[] { "task_id", };
	/**
	 * A null projection makes query return every column, which TempDirInfo reads.
	 */
	private static final String[] allColumns = null;
	
	private DocumentRecoveryManager() { }
	
	/**
	 * On a version mismatch the whole file is deleted and reopened, so any upgrade or downgrade
	 * drops all recovery records. For example, a fresh file reports 0, and an app code of 42 then
	 * causes one reset and stores 42. The table itself is created only by addTempDir.
	 */
	private static SQLiteDatabase getDatabase(Context context)
	{
		if (database == null)
		{
			database = context.openOrCreateDatabase("recovery.db", Context.MODE_PRIVATE, null);
	
			int appVersion = ConnectivityUtils.getVersionCode(context);
			int dbVersion = database.getVersion();
			Log.d("DocumentRecoveryManager", "openOrCreateDatabase dbVersion-" + dbVersion + " appVersion-" + appVersion); 
			if (appVersion != dbVersion)
			{
				database.close();
				context.deleteDatabase("recovery.db");
				database = context.openOrCreateDatabase("recovery.db", Context.MODE_PRIVATE, null);
				database.setVersion(appVersion);
			}
		}
		
		return database;
	}

	/**
	 * These act on the shared handle. Each beginTransaction needs a matching endTransaction, and
	 * markTransactionSuccessful must be called between them for the changes to commit.
	 */
	public static void beginTransaction(Context context)
	{
		getDatabase(context).beginTransaction();
	}
	
	public static void endTransaction(Context context)
	{
		getDatabase(context).endTransaction();
	}
	
	public static void markTransactionSuccessful(Context context)
	{
		getDatabase(context).setTransactionSuccessful();
	}
	
	/**
	 * Task ids don't survive a reboot, so every row is released with the same -1 that
	 * releaseTempDir writes. Then the temp dir and the temp root are each scanned for entries that
	 * have no row.
	 */
	static void onBootCompleted(Context context)
	{
		Log.d("DocumentRecoveryManager", "onBootCompleted start");
		if (true)
		{
			// After device reboot all tasks are lost -> all records must have its task id set to -1
			final ContentValues values = new ContentValues();
			values.put("task_id", -1);
			
			try
			{
				getDatabase(context).update("temp_dirs", values, null, null);
			}
			catch (SQLiteException ex)
			{
				if (DebugFlags.DEBUG)
					ex.printStackTrace();
			}
		}
		if (true)
		{
			deleteUnrecordedFiles(context, TempFileFactory.getTempDir(context, false));
			deleteUnrecordedFiles(context, TempFileFactory.getTempRootDir(context));
		}
		Log.d("DocumentRecoveryManager", "onBootCompleted end");
	}
	
	/**
	 * i starts at 2 and is decremented before each try, and success sets it to 0. After a first
	 * TempDirInUseException the row is removed and one more try follows; if that one also fails,
	 * the exception is caught and the loop ends with no row added. The new-file flag is always
	 * true here.
	 */
	public static void addTempDirWithRetry(android.app.Activity activity, String tempPath, android.net.Uri originalUri, Class<?> activityClass)
	{
		int i = 2;
		
		do
		{
			--i;
			try
			{
				addTempDir(activity, tempPath, originalUri, activityClass, true);
				i = 0;
			}
			catch (TempDirInUseException ex)
			{
				removeTempDir(activity, tempPath);
			}
		}
		while (i > 0);
	}
	
	/**
	 * Creates the table on first use. Inside one transaction it deletes any row with the same temp
	 * path and inserts the new one, so paths stay unique and the fresh row starts unloaded and
	 * owned by the calling activity's task. original_path stays null when no URI is given.
	 */
	public static void addTempDir(android.app.Activity activity, String tempPath, android.net.Uri originalUri, Class<?> activityClass, boolean newFile)
	{
		assert null != tempPath;
		
		final ContentValues values = new ContentValues();
		values.put("temp_path", tempPath);
		if (null != originalUri)
			values.put("original_path", originalUri.toString());
		values.put("activity_class", activityClass.getName());
		values.put("loaded_flag", 0);
		values.put("task_id", activity.getTaskId());
		values.put("new_file", newFile ? 1 : 0);
		
		final SQLiteDatabase db = getDatabase(activity);
		db.beginTransaction();
		try
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS temp_dirs ("
				+ "temp_path TEXT PRIMARY KEY,"
				+ "original_path TEXT,"
				+ "activity_class TEXT,"
				+ "loaded_flag INTEGER,"
				+ "new_file INTEGER,"
				+ "task_id INTEGER"
			+ ")");

			// sqlEscapeString quotes the path and doubles any single quotes, so it's becomes
			// 'it''s'.
			String where = "temp_path = " + DatabaseUtils.sqlEscapeString(tempPath);
			try
			{
				db.delete("temp_dirs", where, null);
			}
			catch (SQLiteException ex)
			{
				if (DebugFlags.DEBUG)
					ex.printStackTrace();
			}
			db.insert("temp_dirs", null, values);
			
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}
	
	/**
	 * Each direct child of dir whose full path has no row is removed through TempFileFactory. A
	 * null listing, from a missing or unreadable dir, is skipped.
	 */
	private static void deleteUnrecordedFiles(Context context, File dir)
	{
		File[] fileList = dir.listFiles();
		if (null != fileList)
		{
			for (File f : fileList)
			{
				String path = f.getPath();
				TempDirInfo tdi = getTempDirInfo(context, path);
				if (null == tdi)
				{
					TempFileFactory.getTempFiles(path).remove();
				}
			}
		}
	}
	
	/**
	 * Writes whichever columns values holds to the row that matches tempPath. A missing row
	 * changes nothing, and an SQLiteException reaches the caller.
	 */
	private static void updateTempDir(Context context, String tempPath, ContentValues values)
	{
		assert null != tempPath;
		String where = "temp_path = " + DatabaseUtils.sqlEscapeString(tempPath);
		getDatabase(context).update("temp_dirs", values, where, null);
	}

	public static void updateOriginalPath(Context context, String tempPath, android.net.Uri originalUri)
	{
		
		ContentValues cv = new ContentValues ();
		cv.put ("original_path", originalUri.toString ());
		updateTempDir(context, tempPath, cv);
	}
	
	public static boolean hasRecoveryFor(Context context, android.net.Uri uri)
	{
		return findTempPath(context, uri) != null ? true : false;
	}

	/**
	 * Returns the task that now owns the dir. When the recorded task is not running, the caller's
	 * task takes over and the change is committed. When the recorded task is still running,
	 * nothing changes and that id comes back: recorded 7 running with caller 12 returns 7. When
	 * there isn't exactly one row for the path, the result is -1.
	 */
	public static int claimTempDirTask(android.app.Activity activity, String tempPath)
	{
		assert null != tempPath;
		int result = activity.getTaskId();
		
		final ContentValues values = new ContentValues();
		values.put("task_id", result);

		final SQLiteDatabase db = getDatabase(activity);
		db.beginTransaction();
		try
		{
			String where = "temp_path = " + DatabaseUtils.sqlEscapeString(tempPath);
			Cursor cursor = db.query("temp_dirs", taskIdColumns, where, null, null, null, null);
			try
			{
				if (1 == cursor.getCount())
				{
					cursor.moveToFirst();
					int t = cursor.getInt(0);
					// if the task is running
					if (TaskLauncher.isTaskRunning(activity, t))
					{
						result = t; 
					}
					else
					{
						db.update("temp_dirs", values, where, null);
						db.setTransactionSuccessful();
					}
				}
				else
				{
					result = -1;
				}
			}
			finally
			{
				cursor.close();
			}
		}
		finally
		{
			db.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * The SQL compares the whole URI string without regard to case to pick candidates, and
	 * UriUtils.areEqual decides which one matches. The first match wins, and a query failure such
	 * as a missing table gives null.
	 */
	public static String findTempPath(Context context, android.net.Uri originalUri)
	{
		assert null != originalUri;
		String tempPath = null;
		
		try
		{
			final SQLiteDatabase db = getDatabase(context);
			String where = "UPPER(original_path) = UPPER(" + DatabaseUtils.sqlEscapeString(originalUri.toString()) + ")";
			Cursor cursor = db.query("temp_dirs", pathColumns, where, null, null, null, null);
			try
			{
				for (int i=0, count = cursor.getCount(); i < count; ++i)
				{
					cursor.moveToPosition(i);
					// original_path column
					if (UriUtils.areEqual(originalUri, TextUtils2.parseUri(cursor.getString(1))))
					{
						// temp_path column
						tempPath = cursor.getString(0);
						break;
					}
				}
			}
			finally
			{
				cursor.close();
			}
		}
		catch (SQLiteException ex)
		{
			if (DebugFlags.DEBUG)
				ex.printStackTrace();
		}
		
		return tempPath;
	}
	
	/**
	 * Setting -1 lets another task claim the row; the row and its files stay.
	 */
	public static void releaseTempDir(Context context, String tempPath)
	{
		assert null != tempPath;
		
		final ContentValues values = new ContentValues();
		values.put("task_id", -1);

		try
		{
			updateTempDir(context, tempPath, values);
		}
		catch (SQLiteException ex)
		{
			if (DebugFlags.DEBUG)
				ex.printStackTrace();
		}
	}

	/**
	 * Unlike release and remove, this lets database errors reach the caller.
	 */
	public static void markLoaded(Context context, String tempPath)
	{
		ContentValues values = new ContentValues();
		values.put("loaded_flag", 1);
		updateTempDir(context, tempPath, values);
	}
	
	public static void removeTempDir(Context context, String tempPath)
	{
		assert null != tempPath;
		try
		{
			String where = "temp_path = " + DatabaseUtils.sqlEscapeString(tempPath);
			getDatabase(context).delete("temp_dirs", where, null);
		}
		catch (SQLiteException ex)
		{
			if (DebugFlags.DEBUG)
				ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null when no row exists or the query fails; a NullPointerException is caught as well
	 * and also yields null.
	 */
	public static TempDirInfo getTempDirInfo(Context context, String tempPath)
	{
		assert null != tempPath;
		TempDirInfo result = null;
		
		try
		{
			String selection = "temp_path = " + DatabaseUtils.sqlEscapeString(tempPath);
			Cursor cursor = getDatabase(context).query("temp_dirs", allColumns, selection, null, null, null, null);
			try
			{
				if (0 < cursor.getCount())
				{
					assert 1 == cursor.getCount();
					cursor.moveToFirst();
					result = new TempDirInfo(cursor);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		catch (SQLiteException ex)
		{
			if (DebugFlags.DEBUG)
				ex.printStackTrace();
		}
		catch (NullPointerException ex)
		{
			if (DebugFlags.DEBUG)
				ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * @return Returns the recorded temp dirs which are not held by another
	 * running task. Returns null if none found or in case of exception.
	 */
	public static ArrayList<RecoveryData> getRecoveryData(Activity activity)
	{
		String[] columns = new String[] { "temp_path", "original_path", "activity_class", "new_file" };
		
		try
		{
			// Rows held by other running tasks are excluded. Rows owned by the caller's task,
			// released rows (-1) and rows of dead tasks remain.
			String selection = "task_id NOT IN " + buildOtherTaskIdList(activity);
			Cursor cursor = getDatabase(activity).query("temp_dirs", columns, selection, null, null, null, null);
			try
			{
				if (0 < cursor.getCount())
				{
					return RecoveryData.fromCursor(activity, cursor);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		catch (SQLiteException ex)
		{
			if (DebugFlags.DEBUG)
				ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * @return '(&lt;taskId_1&gt;,&lt;taskId2&gt;)'
	 */
	private static String buildOtherTaskIdList(Activity activity)
	{
		// Each other task id is appended with a leading comma, and then the first comma becomes
		// the opening parenthesis: ids 3 and 9 give ",3,9" and then "(3,9)". With no other tasks
		// the result is "()", which SQLite accepts as an empty list, so NOT IN matches every row.
		StringBuilder sb = new StringBuilder();
		
		int thisTId = activity.getTaskId();
		for (ActivityManager.RunningTaskInfo i : TaskLauncher.getRunningTasks(activity))
		{
			if (i.id != thisTId)
			{
				sb.append(',');
				sb.append(i.id);
			}
		}
		
		if (0 < sb.length())
			sb.setCharAt(0, '(');
		else
			sb.append('(');
		
		sb.append(')');
		
		return sb.toString();
	}
}
