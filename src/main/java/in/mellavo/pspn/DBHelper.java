/*
 * Keeps one row of shared cross-game data in a local SQLite table. insertContact uses numberOfRows
 * to choose between inserting when the table is empty and updating the row with id 8, while
 * updateContact only updates that row. getData and deleteContact read or remove rows by id.
 * Raising the schema version drops and recreates the table, so stored data does not survive an
 * upgrade.
 */
package in.mellavo.pspn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper
{

  public static final String CONTACTS_COLUMN_ID = "id";
  public static final String CONTACTS_COLUMN_ALL_GAMES_DATA = "allGamesData";
  public static final String CONTACTS_COLUMN_LAST_UPDATE = "lastUpdate";
  public static final String CONTACTS_CROSS_GAME_PROGRESS = "crossGameProgress";
  public static final String CONTACTS_TABLE_NAME = "sharedData";
  public static final String DATABASE_NAME = "PSShareData.db";
  private HashMap hp;

  public DBHelper(Context context)
  {
    // The last argument is the schema version; opening a database created with a lower version
    // runs onUpgrade.
    super(context, DATABASE_NAME, null, 2);
  }

  public Integer deleteContact(Integer id)
  {
    SQLiteDatabase db = this.getWritableDatabase();
    // Returns the number of rows removed, which is 0 when no row has that id.
    return db.delete(CONTACTS_TABLE_NAME,
        "id = ? ",
        new String[]{Integer.toString(id)});
  }

  public Cursor getData(int id)
  {
    SQLiteDatabase db = this.getReadableDatabase();
    String selectQuery = "select * from " + CONTACTS_TABLE_NAME + " where id=" + Integer.toString(id);
    // The caller owns the returned Cursor and must close it.
    return db.rawQuery(selectQuery, null);
  }

  public boolean insertContact(String allGamesData, long lastUpdate, String crossGameProgress)
  {
    Log.i("DTC", "this is sql insert");
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    // The id is fixed at 8, so every write targets the same row and this method leaves at most one
    // row in the table.
    contentValues.put(CONTACTS_COLUMN_ID, 8);
    contentValues.put(CONTACTS_COLUMN_ALL_GAMES_DATA, allGamesData);
    contentValues.put(CONTACTS_COLUMN_LAST_UPDATE, lastUpdate);
    contentValues.put(CONTACTS_CROSS_GAME_PROGRESS, crossGameProgress);
    if (numberOfRows() == 0) {
      db.insert(CONTACTS_TABLE_NAME, null, contentValues);
    }
    else {
      db.update(CONTACTS_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(8)});
    }
    return true;
  }

  public int numberOfRows()
  {
    SQLiteDatabase db = this.getReadableDatabase();
    // queryNumEntries returns a long, which is narrowed to int here.
    int numRows = (int) DatabaseUtils.queryNumEntries(db, CONTACTS_TABLE_NAME);
    return numRows;
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    db.execSQL(
        "create table " + CONTACTS_TABLE_NAME +
            " (id int, allGamesData text, lastUpdate int8, crossGameProgress text)"
    );
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TABLE_NAME);
    onCreate(db);
  }

  public boolean updateContact(String allGamesData, long lastUpdate, String crossGameProgress)
  {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put(CONTACTS_COLUMN_ID, 8);
    contentValues.put(CONTACTS_COLUMN_ALL_GAMES_DATA, allGamesData);
    contentValues.put(CONTACTS_COLUMN_LAST_UPDATE, lastUpdate);
    contentValues.put(CONTACTS_CROSS_GAME_PROGRESS, crossGameProgress);
    // Unlike insertContact, this never inserts: on an empty table no row matches id 8 and nothing
    // is written.
    db.update(CONTACTS_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(8)});

    return true;
  }

}
