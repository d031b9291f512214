/*
 * Keeps a single shared-data record in a local SQLite table, holding a games-data string, a
 * daily-quest string and a last-update timestamp. insertContact writes that record under the fixed
 * id 8. It checks numberOfRows first to choose between insert and update, while updateContact only
 * updates. getData and deleteContact read or remove rows by a caller-given id. Any schema upgrade
 * drops the table and recreates it empty.
 */
package in.mellavo.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

    public static final String CONTACTS_COLUMN_ID = "id";
    public static final String CONTACTS_COLUMN_ALL_GAMES_DATA = "allGamesData";
    public static final String CONTACTS_COLUMN_DAILY_QUEST_DATA = "dqData";
    public static final String CONTACTS_COLUMN_LAST_UPDATE = "lastUpdate";

    public static final String DATABASE_NAME = "PSShareData.db";
    public static final String CONTACTS_TABLE_NAME = "sharedData";
    private HashMap hp;

    public DBHelper(Context context) {
        // The schema version is 1 here; raising it makes SQLiteOpenHelper call onUpgrade, which
        // discards all stored data.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns have no primary key or unique constraint, so the single row with id 8 rests
        // on insertContact's row-count check.
        db.execSQL(
                "create table sharedData " +
                        "(id int, allGamesData text,dqData text,lastUpdate int8)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored data is not migrated; the table is rebuilt with no rows.
        db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TABLE_NAME);
        onCreate(db);
    }

    public boolean insertContact  (String allGamesData, String dailyQuests, long lastUpdate)
    {
        Log.i("DTC", "this is sql insert");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id",                         8);
        contentValues.put("allGamesData",               allGamesData);
        contentValues.put("dqData",                     dailyQuests);
        contentValues.put("lastUpdate",                 lastUpdate);

        // Any row at all, whatever its id, selects the update branch. A table holding rows but
        // none with id 8 therefore gets no write. The results of insert and update are not
        // checked, and the method returns true either way.
        if( numberOfRows() == 0) // first insert
        {
            db.insert(CONTACTS_TABLE_NAME, null, contentValues);
        }
        else
        {
            db.update(CONTACTS_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(8)});
        }

        return true;
    }

    public Cursor getData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The caller receives an open Cursor and is responsible for closing it.
        Cursor res =  db.rawQuery( "select * from sharedData where id="+Integer.toString(id), null );
        return res;
    }

    public int numberOfRows(){
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts every row in the table regardless of id.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, CONTACTS_TABLE_NAME);
        return numRows;
    }

    public boolean updateContact (String allGamesData, String dailyQuests, long lastUpdate)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id",                            8);
        contentValues.put("allGamesData",               allGamesData);
        contentValues.put("dqData",                     dailyQuests);
        contentValues.put("lastUpdate",                 lastUpdate);

        // If no row with id 8 exists yet, this matches nothing; insertContact is the call that
        // creates the row.
        db.update(CONTACTS_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(8)});
        return true;
    }

    public Integer deleteContact (Integer id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows removed, which is 0 when no row has that id.
        return db.delete(CONTACTS_TABLE_NAME,
                "id = ? ",
                new String[]{ Integer.toString(id) });
    }
}
