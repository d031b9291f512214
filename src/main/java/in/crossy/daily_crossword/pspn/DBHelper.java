/*
 * Keeps the data shared between games in a local SQLite table, `sharedData`. Each row holds a
 * games-data text, a last-update number and a progress text. `insertContact` and `updateContact`
 * always write the row with id 8. `insertContact` inserts only when the table is empty and updates
 * otherwise, so writing through it leaves a single row. The schema is version 1.
 */
package in.crossy.daily_crossword.pspn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "PSShareData.db";
    public static final String CONTACTS_TABLE_NAME = "sharedData";
    public static final String CONTACTS_COLUMN_ID = "id";
    public static final String CONTACTS_COLUMN_ALL_GAMES_DATA = "allGamesData";
    public static final String CONTACTS_COLUMN_LAST_UPDATE = "lastUpdate";
    public static final String CONTACTS_CROSS_GAME_PROGRESS = "crossGameProgress";
    private HashMap hp;

    public DBHelper(Context context) {
        // `onUpgrade` runs only when this version number is raised above the one stored on the
        // device.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table sharedData (id int, allGamesData text, lastUpdate int8, crossGameProgress text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped before `onCreate` recreates it, so an upgrade discards every stored
        // row.
        db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TABLE_NAME);
        onCreate(db);
    }

    public boolean insertContact (String allGamesData, long lastUpdate, String crossGameProgress) {
        Log.i("DTC", "this is sql insert");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", 8);
        contentValues.put("allGamesData", allGamesData);
        contentValues.put("lastUpdate", lastUpdate);
        contentValues.put("crossGameProgress", crossGameProgress);
        // With an empty table the row is inserted. Otherwise the row with id 8 is overwritten, so
        // repeated calls never add a second row.
        if(numberOfRows()==0){
            db.insert(CONTACTS_TABLE_NAME, null, contentValues);
        }else{
            db.update(CONTACTS_TABLE_NAME, contentValues, "id = ? ", new String[] { Integer.toString(8) });
        }
        // Returns `true` whatever `insert` or `update` reported.
        return true;
    }

    public Cursor getData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from sharedData where id="+Integer.toString(id), null );
        return res;
    }

    public int numberOfRows(){
        SQLiteDatabase db = this.getReadableDatabase();
        // `queryNumEntries` returns a `long`, which is narrowed to `int` here.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, CONTACTS_TABLE_NAME);
        return numRows;
    }

    public boolean updateContact (String allGamesData, long lastUpdate, String crossGameProgress) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", 8);
        contentValues.put("allGamesData", allGamesData);
        contentValues.put("lastUpdate", lastUpdate);
        contentValues.put("crossGameProgress", crossGameProgress);
        db.update("sharedData", contentValues, "id = ? ", new String[] { Integer.toString(8) } );
        return true;
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row has that id.
     */
    public Integer deleteContact (Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("sharedData",
                "id = ? ",
                new String[] { Integer.toString(id) });
    }
}
