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
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * SQLite store behind the recent files service. It keeps at most one row per uri.
 */
final class RecentFilesDb
{
  private static final String[] ID_COLUMNS = new String[1];
  private static final String[] ID_URI_COLUMNS = { "_id", "uri" };
  /**
   * A single selection-argument slot shared by every method and instance. It is filled immediately
   * before each query that uses it.
   */
  private static String[] argBuffer = new String[1];
  private static final String[] NAME_URI_COLUMNS = { "name", "uri" };
  /**
   * The column order is relied on by addThumbnails: 1 uri, 2 thumb, 3 width, 4 height.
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

  public RecentFilesDb(Context paramContext)
  {
    this.dbHelper = new DbHelper(paramContext);
    this.paint = new Paint();
    this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
  }

  /**
   * An existing uri only has its access time refreshed, and its stored name is kept. A new uri
   * gets a fresh row.
   */
  private static void insertOrUpdate(SQLiteDatabase paramSQLiteDatabase, String paramString1, String paramString2)
  {
    long l = System.currentTimeMillis();
    // The lookup runs before the transaction starts. sqlEscapeString quotes the uri for the
    // literal comparison.
    Cursor localCursor = paramSQLiteDatabase.query("recent_files", ID_URI_COLUMNS, "uri = " + DatabaseUtils.sqlEscapeString(paramString2), null, null, null, null, null);
    paramSQLiteDatabase.beginTransaction();
    try
    {
      if (localCursor.moveToFirst())
      {
        ContentValues localContentValues = new ContentValues(1);
        localContentValues.put("accessed", Long.valueOf(l));
        argBuffer[0] = localCursor.getString(0);
        paramSQLiteDatabase.update("recent_files", localContentValues, "_id = ?", argBuffer);
      }
      else
      {
        ContentValues localContentValues2 = new ContentValues(3);
        localContentValues2.put("name", paramString1);
        localContentValues2.put("uri", paramString2);
        localContentValues2.put("accessed", Long.valueOf(l));
        paramSQLiteDatabase.insert("recent_files", null, localContentValues2);
      }
      // Trimming inside the same transaction means the insert and the trim commit together.
      trimHistory(paramSQLiteDatabase);
      paramSQLiteDatabase.setTransactionSuccessful();
    }
    finally
    {
      paramSQLiteDatabase.endTransaction();
      localCursor.close();
    }
  }

  /**
   * Matches by uri. If no row exists, nothing is stored. Failures are only logged.
   */
  private static void updateThumbnail(SQLiteDatabase paramSQLiteDatabase, String paramString, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    try
    {
      ContentValues localContentValues = new ContentValues(3);
      localContentValues.put("thumb", paramArrayOfByte);
      localContentValues.put("thumb_width", Integer.valueOf(paramInt1));
      localContentValues.put("thumb_height", Integer.valueOf(paramInt2));
      argBuffer[0] = paramString;
      paramSQLiteDatabase.update("recent_files", localContentValues, "uri = ?", argBuffer);
      return;
    }
    catch (Throwable localThrowable)
    {
      localThrowable.printStackTrace();
    }
  }

  // Removes the least recently accessed entry once there are more than 20
  private static void trimHistory(SQLiteDatabase paramSQLiteDatabase)
  {
    Cursor localCursor = paramSQLiteDatabase.query("recent_files", ID_COLUMNS, null, null, null, null, "accessed ASC", null);
    try
    {
      if (localCursor.getCount() > 20)
      {
        localCursor.moveToFirst();
        argBuffer[0] = localCursor.getString(0);
        paramSQLiteDatabase.delete("recent_files", "_id = ?", argBuffer);
      }
      return;
    }
    finally
    {
      localCursor.close();
    }
  }

  // Draws the bitmap on a white background and recycles the source
  private static Bitmap copyOpaque(Bitmap paramBitmap)
  {
    Bitmap localBitmap = null;

    if (paramBitmap != null)
    {
      boolean copied = false;
      try
      {
        localBitmap = Bitmap.createBitmap(paramBitmap.getWidth(), paramBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        localBitmap.setDensity(0);
        Canvas localCanvas = new Canvas(localBitmap);
        localCanvas.drawColor(-1);
        localCanvas.drawBitmap(paramBitmap, 0.0F, 0.0F, null);
        paramBitmap.recycle();
        copied = true;
      }
      finally
      {
        if (!copied && localBitmap != null)
          localBitmap.recycle();
      }
    }
    return localBitmap;
  }

  public void saveThumbnail(String paramString, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    SQLiteDatabase localSQLiteDatabase = this.dbHelper.getWritableDatabase();
    updateThumbnail(localSQLiteDatabase, paramString, paramArrayOfByte, paramInt1, paramInt2);
  }

  public void addRecent(String paramString1, String paramString2)
  {
    insertOrUpdate(this.dbHelper.getWritableDatabase(), paramString1, paramString2);
  }

  /**
   * Matches by uri. If the uri was never added, nothing is saved.
   */
  public void saveState(String paramString, byte[] paramArrayOfByte)
  {
    try
    {
      ContentValues localContentValues = new ContentValues(1);
      localContentValues.put("state", paramArrayOfByte);
      argBuffer[0] = paramString;
      this.dbHelper.getWritableDatabase().update("recent_files", localContentValues, "uri = ?", argBuffer);
      return;
    }
    catch (Throwable localThrowable)
    {
      localThrowable.printStackTrace();
    }
  }

  /**
   * Newest first. The caller owns and closes the cursor.
   */
  public Cursor queryRecent(boolean paramBoolean)
  {
    return this.dbHelper.getReadableDatabase().query("recent_files", paramBoolean ? THUMB_COLUMNS : NAME_URI_COLUMNS, null, null, null, null, "accessed DESC");
  }

  /**
   * The instance cannot be used after this, because dbHelper is null.
   */
  public void close()
  {
    this.dbHelper.close();
    this.dbHelper = null;
  }

  public Cursor queryState(String paramString)
  {
    SQLiteDatabase localSQLiteDatabase = this.dbHelper.getReadableDatabase();
    argBuffer[0] = paramString;
    return localSQLiteDatabase.query("recent_files", STATE_COLUMNS, "uri = ?", argBuffer, null, null, null);
  }

  public void removeByUri(String paramString)
  {
    this.dbHelper.getWritableDatabase().delete("recent_files", "uri = " + DatabaseUtils.sqlEscapeString(paramString), null);
  }

  static class DbHelper extends SQLiteOpenHelper
  {
    Context context;

    public DbHelper(Context paramContext)
    {
      // Version 7. Each upgrade step in onUpgrade is keyed to this number.
      super(paramContext, "recent_files.db", null, 7);
      this.context = paramContext;
    }

    // Adds a bundled sample file, with its thumbnail, if it exists in the assets
    private void insertSample(SQLiteDatabase paramSQLiteDatabase, String paramString)
    {
      AssetManager localAssetManager = this.context.getAssets();
      String str = "samples/" + paramString;
      int i = 0;
      try
      {
        InputStream localInputStream = localAssetManager.open(str);

        if (localInputStream != null)
        {
          localInputStream.close();
          i = 1;
        }
      }
      catch (Throwable localThrowable)
      {
      }

      if (i != 0)
      {
        String localObject = "assets://" + str;
        RecentFilesDb.insertOrUpdate(paramSQLiteDatabase, paramString, localObject);
        try
        {
          InputStream localInputStream2 = localAssetManager.open(str + ".png");
          Bitmap localBitmap2 = BitmapFactory.decodeStream(localInputStream2);
          localInputStream2.close();
          byte[] arrayOfByte2 = RecentFilesClient.compressBitmap(localBitmap2);
          RecentFilesDb.updateThumbnail(paramSQLiteDatabase, localObject, arrayOfByte2, localBitmap2.getWidth(), localBitmap2.getHeight());
          localBitmap2.recycle();
        }
        catch (Throwable localThrowable2)
        {
        }
      }
    }

    /**
     * Renames sample rows stored under older file names so they match the uris insertSamples now
     * uses.
     */
    private void fixSampleUris(SQLiteDatabase paramSQLiteDatabase)
    {
      renameSample(paramSQLiteDatabase, "UserManual.pdf", "OfficeSuite_Professional_Users_Guide.pdf");
      renameSample(paramSQLiteDatabase, "OfficeSuitePro_7.0.ppsx", "OfficeSuite_Pro7_New_Features.ppsx");
      renameSample(paramSQLiteDatabase, "Budget Overview.xlsx", "Budget_Overview.xlsx");
      renameSample(paramSQLiteDatabase, "OfficeSuite Professional.docx", "OfficeSuite Professional_Overview.docx");
    }

    private void renameSample(SQLiteDatabase paramSQLiteDatabase, String paramString1, String paramString2)
    {
      String str = "assets://samples/" + paramString2;
      ContentValues localContentValues = new ContentValues(2);
      localContentValues.put("name", paramString2);
      localContentValues.put("uri", str);
      String[] arrayOfString = RecentFilesDb.argBuffer;
      arrayOfString[0] = ("assets://samples/" + paramString1);
      paramSQLiteDatabase.update("recent_files", localContentValues, "uri = ?", arrayOfString);
    }

    private void insertSamples(SQLiteDatabase paramSQLiteDatabase)
    {
      insertSample(paramSQLiteDatabase, "OfficeSuite_Professional_Users_Guide.pdf");
      insertSample(paramSQLiteDatabase, "OfficeSuite_Pro7_New_Features.ppsx");
      insertSample(paramSQLiteDatabase, "Budget_Overview.xlsx");
      insertSample(paramSQLiteDatabase, "OfficeSuite Professional_Overview.docx");
    }

    // Converts stored raw pixel thumbnails into compressed images
    private void addThumbnails(SQLiteDatabase paramSQLiteDatabase)
    {
      // Older rows hold raw ARGB_8888 pixels. A 100x120 thumbnail needs at least 48000 bytes; a
      // shorter blob fails and is stored as null.
      Cursor localCursor = paramSQLiteDatabase.query("recent_files", RecentFilesDb.THUMB_COLUMNS, null, null, null, null, null);

      try
      {
        // Reused for every row; "thumb" is overwritten each time.
        ContentValues localContentValues = new ContentValues(1);
        while (true)
        {
          String[] arrayOfString = new String[1];
          if (!localCursor.moveToNext())
            break;
          int i = localCursor.getInt(3);
          int j = localCursor.getInt(4);
          byte[] arrayOfByte1 = localCursor.getBlob(2);
          if (arrayOfByte1 == null)
            continue;
          byte[] arrayOfByte2 = makeThumbnail(arrayOfByte1, i, j);
          String str = localCursor.getString(1);
          localContentValues.put("thumb", arrayOfByte2);
          arrayOfString[0] = str;
          paramSQLiteDatabase.update("recent_files", localContentValues, "uri = ?", arrayOfString);
        }
      }
      finally
      {
        localCursor.close();
      }
    }

    private byte[] makeThumbnail(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    {
      byte[] arrayOfByte;
      Bitmap localBitmap;
      try
      {
        localBitmap = Bitmap.createBitmap(paramInt1, paramInt2, Bitmap.Config.ARGB_8888);
        localBitmap.setDensity(0);
        localBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(paramArrayOfByte));
        // copyOpaque recycles the raw bitmap, so only the compressed bytes survive.
        arrayOfByte = RecentFilesClient.compressBitmap(RecentFilesDb.copyOpaque(localBitmap));
      }
      catch (Throwable localThrowable)
      {
        localThrowable.printStackTrace();
        arrayOfByte = null;
      }
      return arrayOfByte;
    }

    @Override
    public void onCreate(SQLiteDatabase paramSQLiteDatabase)
    {
      paramSQLiteDatabase.execSQL("CREATE TABLE recent_files (_id INTEGER PRIMARY KEY,name TEXT,uri TEXT,accessed INTEGER,thumb BLOB,thumb_width INTEGER,thumb_height INTEGER,state BLOB);");
      insertSamples(paramSQLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2)
    {
      // Downgrading discards all history and samples.
      paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS recent_files;");
      onCreate(paramSQLiteDatabase);
    }

    /**
     * The steps fall through, so each one runs for every older version. From 3, it converts
     * thumbnails, adds state, inserts samples and renames samples. Version 1 recreates the table
     * and stops, because onCreate already builds the latest schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2)
    {
      if (paramInt1 <= 1)
      {
        paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS recent_files;");
        onCreate(paramSQLiteDatabase);
        return;
      }
      if (paramInt1 <= 2)
      {
        paramSQLiteDatabase.execSQL("ALTER TABLE recent_files ADD thumb BLOB ;");
        paramSQLiteDatabase.execSQL("ALTER TABLE recent_files ADD thumb_width INTEGER ;");
        paramSQLiteDatabase.execSQL("ALTER TABLE recent_files ADD thumb_height INTEGER ;");
      }
      if (paramInt1 <= 3)
        addThumbnails(paramSQLiteDatabase);
      if (paramInt1 <= 4)
        paramSQLiteDatabase.execSQL("ALTER TABLE recent_files ADD state BLOB ;");
      if (paramInt1 <= 5)
        insertSamples(paramSQLiteDatabase);
      if (paramInt1 <= 6)
        fixSampleUris(paramSQLiteDatabase);
    }
  }
}
