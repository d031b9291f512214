/*
 * Stand-in for the Cocos2d-x engine's local storage: the engine's key-value table in a real SQLite
 * database file, opened through the context given to setContext, else the engine activity's.
 */
package org.cocos2dx.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Cocos2dxLocalStorage {
    private static Context context = null;
    private static SQLiteDatabase database = null;
    private static String table = null;

    public static void setContext(Context c) {
        context = c;
    }

    public static synchronized boolean init(String dbName, String tableName) {
        Context c = context != null ? context : Cocos2dxActivity.getContext();
        if (c == null) {
            return false;
        }
        if (database != null) {
            database.close();
        }
        database = c.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        table = tableName;
        database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (key TEXT PRIMARY KEY, value TEXT)");
        return true;
    }

    /** The stored value, or null when the key has none. */
    public static synchronized String getItem(String key) {
        try (Cursor cursor = database.query(table, new String[]{"value"}, "key = ?", new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static synchronized void setItem(String key, String value) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", value);
        database.replace(table, null, row);
    }
}
