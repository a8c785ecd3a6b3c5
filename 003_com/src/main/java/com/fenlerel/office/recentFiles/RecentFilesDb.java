/*
 * SQLite store behind the recent-files service, with one table holding name, URI, last-access
 * time, compressed thumbnail with its size, and a saved state blob per file. Adding a file either
 * refreshes the access time of an existing row or inserts a new one, then trims the table to 20
 * rows within the same transaction. Reads return cursors (newest first for the list) that the
 * caller must close. `DbHelper` creates the schema with bundled sample files and migrates older
 * versions step by step; selection arguments pass through the shared one-element `argBuffer`.
 */
package com.fenlerel.office.recentFiles;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.InputStream;
import java.nio.ByteBuffer;

final class RecentFilesDb
{
  private static final String[] ID_COLUMNS = new String[1];
  private static final String[] ID_URI_COLUMNS = { "_id", "uri" };
  /**
   * Shared selection-argument array that is overwritten before each query; because it is static,
   * calls on different threads must not overlap.
   */
  private static String[] argBuffer = new String[1];
  private static final String[] NAME_URI_COLUMNS = { "name", "uri" };
  /**
   * The column order matters: `addThumbnails` reads uri, thumb, width and height by the positions
   * 1 to 4.
   */
  private static final String[] THUMB_COLUMNS;
  private static final String[] STATE_COLUMNS;
  DbHelper dbHelper;
  private Paint paint;

  static
  {
    THUMB_COLUMNS = new String[5];
    STATE_COLUMNS = new String[1];
    THUMB_COLUMNS[0] = "name";
    THUMB_COLUMNS[1] = "uri";
    THUMB_COLUMNS[2] = "thumb";
    THUMB_COLUMNS[3] = "thumb_width";
    THUMB_COLUMNS[4] = "thumb_height";
    STATE_COLUMNS[0] = "state";
    ID_COLUMNS[0] = "_id";
  }

  public RecentFilesDb(Context context)
  {
    // `SQLiteOpenHelper` opens the database only on the first `getReadableDatabase` or
    // `getWritableDatabase` call.
    this.dbHelper = new DbHelper(context);
    this.paint = new Paint();
    this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
  }

  /**
   * A URI is matched exactly, so the same file opened twice keeps one row and moves to the top of
   * the list.
   */
  private static void insertOrUpdate(SQLiteDatabase db, String name, String uri)
  {
    long now = System.currentTimeMillis();
    // The URI is escaped as a SQL string literal before it is placed in the WHERE clause.
    Cursor cursor = db.query("recent_files", ID_URI_COLUMNS, "uri = " + DatabaseUtils.sqlEscapeString(uri), null, null, null, null, null);
    db.beginTransaction();
    try
    {
      // For an existing row only `accessed` changes; the stored name is kept even when a new name
      // is passed in.
      if (cursor.moveToFirst())
      {
        ContentValues values = new ContentValues(1);
        values.put("accessed", Long.valueOf(now));
        argBuffer[0] = cursor.getString(0);
        db.update("recent_files", values, "_id = ?", argBuffer);
      }
      else
      {
        ContentValues newValues = new ContentValues(3);
        newValues.put("name", name);
        newValues.put("uri", uri);
        newValues.put("accessed", Long.valueOf(now));
        db.insert("recent_files", null, newValues);
      }
      // Trimming inside the transaction means an insert and the removal of the oldest row are
      // committed together.
      trimHistory(db);
      db.setTransactionSuccessful();
    }
    finally
    {
      db.endTransaction();
      cursor.close();
    }
  }

  /**
   * When no row has this URI, the update changes nothing and no error is raised.
   */
  private static void updateThumbnail(SQLiteDatabase db, String uri, byte[] thumb, int width, int height)
  {
    try
    {
      ContentValues values = new ContentValues(3);
      values.put("thumb", thumb);
      values.put("thumb_width", Integer.valueOf(width));
      values.put("thumb_height", Integer.valueOf(height));
      argBuffer[0] = uri;
      db.update("recent_files", values, "uri = ?", argBuffer);
      return;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  // Removes the least recently accessed entry once there are more than 20
  private static void trimHistory(SQLiteDatabase db)
  {
    // Sorted oldest first, so the first row is the least recently accessed.
    Cursor cursor = db.query("recent_files", ID_COLUMNS, null, null, null, null, "accessed ASC", null);
    try
    {
      // Only one row is deleted per call. Example: 21 rows after an insert become 20; since each
      // insert adds at most one row, the table stays at 20.
      if (cursor.getCount() > 20)
      {
        cursor.moveToFirst();
        argBuffer[0] = cursor.getString(0);
        db.delete("recent_files", "_id = ?", argBuffer);
      }
      return;
    }
    finally
    {
      cursor.close();
    }
  }

  // Draws the bitmap on a white background and recycles the source
  private static Bitmap copyOpaque(Bitmap source)
  {
    Bitmap result = null;

    if (source != null)
    {
      boolean copied = false;
      try
      {
        result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        result.setDensity(Bitmap.DENSITY_NONE);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, 0.0F, 0.0F, null);
        // The source is recycled only after it has been drawn.
        source.recycle();
        copied = true;
      }
      finally
      {
        if (!copied && result != null)
          result.recycle();
      }
    }
    return result;
  }

  public void saveThumbnail(String uri, byte[] thumb, int width, int height)
  {
    updateThumbnail(this.dbHelper.getWritableDatabase(), uri, thumb, width, height);
  }

  public void addRecent(String name, String uri)
  {
    insertOrUpdate(this.dbHelper.getWritableDatabase(), name, uri);
  }

  /**
   * Like `saveThumbnail`, this only updates an existing row; state for a URI not in the history is
   * dropped.
   */
  public void saveState(String uri, byte[] state)
  {
    try
    {
      ContentValues values = new ContentValues(1);
      values.put("state", state);
      argBuffer[0] = uri;
      this.dbHelper.getWritableDatabase().update("recent_files", values, "uri = ?", argBuffer);
      return;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  public Cursor queryRecent(boolean withThumbnails)
  {
    // The cursor's columns are `THUMB_COLUMNS` or `NAME_URI_COLUMNS`, in that order, and the
    // caller closes it.
    return this.dbHelper.getReadableDatabase().query("recent_files", withThumbnails ? THUMB_COLUMNS : NAME_URI_COLUMNS, null, null, null, null, "accessed DESC");
  }

  public void close()
  {
    this.dbHelper.close();
    // After this the instance can no longer be used, because every query goes through `dbHelper`.
    this.dbHelper = null;
  }

  public Cursor queryState(String uri)
  {
    SQLiteDatabase db = this.dbHelper.getReadableDatabase();
    argBuffer[0] = uri;
    // The cursor has the single column "state"; it is empty when the URI has no row.
    return db.query("recent_files", STATE_COLUMNS, "uri = ?", argBuffer, null, null, null);
  }

  public void removeByUri(String uri)
  {
    this.dbHelper.getWritableDatabase().delete("recent_files", "uri = " + DatabaseUtils.sqlEscapeString(uri), null);
  }

  /**
   * Schema version 7; a change to the table needs a new version and a matching step in
   * `onUpgrade`.
   */
  static class DbHelper extends SQLiteOpenHelper
  {
    Context context;

    public DbHelper(Context context)
    {
      super(context, "recent_files.db", null, 7);
      this.context = context;
    }

    // Adds a bundled sample file, with its thumbnail, if it exists in the assets
    private void insertSample(SQLiteDatabase db, String fileName)
    {
      AssetManager assets = this.context.getAssets();
      String assetPath = "samples/" + fileName;
      int found = 0;
      try
      {
        // Opening the asset only confirms it exists; the stream is closed at once.
        InputStream in = assets.open(assetPath);

        if (in != null)
        {
          in.close();
          found = 1;
        }
      }
      catch (Throwable ignored)
      {
      }

      if (found != 0)
      {
        String uri = "assets://" + assetPath;
        // Going through `insertOrUpdate` keeps a single row per sample and applies the 20-row
        // limit.
        RecentFilesDb.insertOrUpdate(db, fileName, uri);
        try
        {
          // The thumbnail is read from the asset with ".png" appended to the sample's path.
          InputStream thumbIn = assets.open(assetPath + ".png");
          Bitmap thumbBitmap = BitmapFactory.decodeStream(thumbIn);
          thumbIn.close();
          byte[] thumb = RecentFilesClient.compressBitmap(thumbBitmap);
          RecentFilesDb.updateThumbnail(db, uri, thumb, thumbBitmap.getWidth(), thumbBitmap.getHeight());
          thumbBitmap.recycle();
        }
        catch (Throwable ignored2)
        {
        }
      }
    }

    private void fixSampleUris(SQLiteDatabase db)
    {
      // Rewrites rows stored under earlier sample names so they point at the current asset paths.
      renameSample(db, "UserManual.pdf", "OfficeSuite_Professional_Users_Guide.pdf");
      renameSample(db, "OfficeSuitePro_7.0.ppsx", "OfficeSuite_Pro7_New_Features.ppsx");
      renameSample(db, "Budget Overview.xlsx", "Budget_Overview.xlsx");
      renameSample(db, "OfficeSuite Professional.docx", "OfficeSuite Professional_Overview.docx");
    }

    /**
     * Changes both the display name and the URI of the row whose URI matches the old asset path.
     */
    private void renameSample(SQLiteDatabase db, String oldName, String newName)
    {
      String newUri = "assets://samples/" + newName;
      ContentValues values = new ContentValues(2);
      values.put("name", newName);
      values.put("uri", newUri);
      String[] args = RecentFilesDb.argBuffer;
      args[0] = ("assets://samples/" + oldName);
      db.update("recent_files", values, "uri = ?", args);
    }

    private void insertSamples(SQLiteDatabase db)
    {
      insertSample(db, "OfficeSuite_Professional_Users_Guide.pdf");
      insertSample(db, "OfficeSuite_Pro7_New_Features.ppsx");
      insertSample(db, "Budget_Overview.xlsx");
      insertSample(db, "OfficeSuite Professional_Overview.docx");
    }

    // Converts stored raw pixel thumbnails into compressed images
    private void addThumbnails(SQLiteDatabase db)
    {
      Cursor cursor = db.query("recent_files", RecentFilesDb.THUMB_COLUMNS, null, null, null, null, null);

      try
      {
        ContentValues values = new ContentValues(1);
        while (true)
        {
          // A new argument array is made per row instead of using the shared `argBuffer`.
          String[] args = new String[1];
          if (!cursor.moveToNext())
            break;
          int width = cursor.getInt(3);
          int height = cursor.getInt(4);
          byte[] pixels = cursor.getBlob(2);
          if (pixels == null)
            continue;
          byte[] thumb = makeThumbnail(pixels, width, height);
          String uri = cursor.getString(1);
          values.put("thumb", thumb);
          args[0] = uri;
          db.update("recent_files", values, "uri = ?", args);
        }
      }
      finally
      {
        cursor.close();
      }
    }

    /**
     * Expects raw ARGB_8888 pixels of 4 bytes each. Example: 100 × 50 needs 20 000 bytes; a
     * shorter buffer makes `copyPixelsFromBuffer` throw, and the method then returns null.
     */
    private byte[] makeThumbnail(byte[] pixels, int width, int height)
    {
      byte[] thumb;
      Bitmap bitmap;
      try
      {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        // `copyOpaque` recycles the intermediate bitmap once it has been flattened onto white.
        thumb = RecentFilesClient.compressBitmap(RecentFilesDb.copyOpaque(bitmap));
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        thumb = null;
      }
      return thumb;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      // Creates the full current schema, so a fresh install needs no upgrade steps.
      db.execSQL("CREATE TABLE recent_files (_id INTEGER PRIMARY KEY,name TEXT,uri TEXT,accessed INTEGER,thumb BLOB,thumb_width INTEGER,thumb_height INTEGER,state BLOB);");
      insertSamples(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      // Moving to a lower version discards all history and rebuilds the table with the samples.
      db.execSQL("DROP TABLE IF EXISTS recent_files;");
      onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      // The steps fall through in sequence. Example: from version 3 it converts thumbnails, adds
      // `state`, inserts samples and renames old sample URIs; version 1 or lower is simply
      // rebuilt.
      if (oldVersion <= 1)
      {
        db.execSQL("DROP TABLE IF EXISTS recent_files;");
        onCreate(db);
        return;
      }
      if (oldVersion <= 2)
      {
        db.execSQL("ALTER TABLE recent_files ADD thumb BLOB ;");
        db.execSQL("ALTER TABLE recent_files ADD thumb_width INTEGER ;");
        db.execSQL("ALTER TABLE recent_files ADD thumb_height INTEGER ;");
      }
      if (oldVersion <= 3)
        addThumbnails(db);
      if (oldVersion <= 4)
        db.execSQL("ALTER TABLE recent_files ADD state BLOB ;");
      if (oldVersion <= 5)
        insertSamples(db);
      if (oldVersion <= 6)
        fixSampleUris(db);
    }
  }
}
