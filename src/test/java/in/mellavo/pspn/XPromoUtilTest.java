/*
 * Checks data sharing between games. shareDataBetweenGames stores this game's data in the local
 * DBHelper table. gettingSharedData queries each sister game's content provider and hands the
 * newest row to JavaScript. SisterGame is registered as such a provider under two authorities and
 * answers with a row built from the game id it is asked for.
 */
package in.mellavo.pspn;

import static in.mellavo.common.flutter.Dart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import in.mellavo.Util;
import in.mellavo.common.flutter.Dart;

@RunWith(RobolectricTestRunner.class)
public class XPromoUtilTest {

    /** A sister game's provider: its shared row carries its game id and was updated at id * 100. */
    public static class SisterGame extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The first selection argument is the game id asked for. The row's last update is id *
            // 100, so game 11 gives 1100 and beats game 9's 900.
            int gameId = Integer.parseInt(selectionArgs[0]);
            MatrixCursor row = new MatrixCursor(new String[]{DBHelper.CONTACTS_COLUMN_ALL_GAMES_DATA, DBHelper.CONTACTS_COLUMN_LAST_UPDATE, DBHelper.CONTACTS_CROSS_GAME_PROGRESS});
            row.addRow(new Object[]{"coins" + gameId, gameId * 100L, "progress" + gameId});
            return row;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void sharedDataIsStoredAndTheNewestSisterGameDataIsRead() throws Exception {
        StartApp.launch();
        Util.initJSComplete();
        assertEquals("success null", Dart.call("shareDataBetweenGames", args("allGamesData", "coins5", "crossGameProgress", "progress5")));
        // Reads back the row with id 8 and checks both stored values and a positive update time.
        try (Cursor row = new DBHelper(RuntimeEnvironment.getApplication()).getData(8)) {
            assertTrue(row.moveToFirst());
            assertEquals("coins5", row.getString(row.getColumnIndexOrThrow(DBHelper.CONTACTS_COLUMN_ALL_GAMES_DATA)));
            assertEquals("progress5", row.getString(row.getColumnIndexOrThrow(DBHelper.CONTACTS_CROSS_GAME_PROGRESS)));
            assertTrue(row.getLong(row.getColumnIndexOrThrow(DBHelper.CONTACTS_COLUMN_LAST_UPDATE)) > 0);
        }

        // Authorities are the package name plus ".PROVIDER"; only wordtrip and tripcross get one.
        Robolectric.buildContentProvider(SisterGame.class).create("in.mellavo.wordtrip.PROVIDER");
        Robolectric.buildContentProvider(SisterGame.class).create("in.mellavo.tripcross.PROVIDER");
        int js = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        // in.mellavo.wordbingo is not installed: it has no provider and is skipped.
        assertEquals("success null", Dart.call("gettingSharedData", args("androidBundleIds", "in.mellavo.wordtrip,in.mellavo.tripcross,in.mellavo.wordbingo", "androidGameIds", "9,11,20")));
        // Game ids pair with bundle ids by position, so wordtrip (9) and tripcross (11) answer
        // with last updates 900 and 1100. Only tripcross's data, with game_id 11 and last_update
        // 1100, reaches questsObj, in a single JS call.
        assertEquals(List.of("questsObj.executingFuntionsAfterGettingSharedData(\"{\\\"allGamesData\\\":\\\"coins11\\\",\\\"crossGameProgress\\\":\\\"progress11\\\",\\\"game_id\\\":11,\\\"last_update\\\":1100}\")"), Dart.jsFrom(js));
    }
}
