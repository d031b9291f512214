package in.mellavo.pspn;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void sharedDataKeepsOneRowWithTheNewestWrite() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.insertContact("{\"a\":1}", 10L, "p1");
        db.insertContact("{\"a\":2}", 20L, "p2");

        assertEquals(1, db.numberOfRows());
        try (Cursor c = db.getData(8)) {
            c.moveToFirst();
            assertEquals("{\"a\":2}", c.getString(c.getColumnIndexOrThrow(DBHelper.CONTACTS_COLUMN_ALL_GAMES_DATA)));
            assertEquals(20L, c.getLong(c.getColumnIndexOrThrow(DBHelper.CONTACTS_COLUMN_LAST_UPDATE)));
        }
    }
}
