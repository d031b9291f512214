package in.crossy.daily_crossword.pspn;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * Singleton exposing the quest flag stored as JSON in Cocos2dx local storage.
 */
public class Quests {

    private static Quests quests;
    private static Context context;

    private boolean shouldShowDailyQuestNotif = false;

    /**
     * Private constructor to ensure singleton class behaviour.
     */
    private Quests(){

    }

    /**
     * Fetch singleton instance of this class.
     * @return singleton instance of Quests.
     * @throws Exception Throws exception if context is null.
     */
    public static Quests get() throws Exception {
        // Cannot initialize quests without context.
        if (context == null){
            // setContext must be called first. Until then every get() throws.
            throw new Exception("Quest context must be initialized before asking for game object.");
        }

        // Initialize quests if not initialized already.
        if (quests == null){
            quests = new Quests();
        }

        // Reloads on every get(), so the flag follows the latest stored JSON. If loading fails,
        // the previous value is kept, which is false before any successful load.
        quests.load();

        return quests;
    }

    /**
     * Set context for quests.
     * @param top_activity context to use
     */
    public static void setContext(Context top_activity){
        context = top_activity;
    }

    public static boolean isContextSet(){
        return context != null;
    }

    private boolean load() {
        try {
            // Read the local storage item that contains the quests data.
            String data = Cocos2dxLocalStorage.getItem("wc_quests.json");

            // If data is null, return false;
            if (data == null) return false;

            // Parse data into JSON object.
            JSONObject root = new JSONObject(data);
            // Throws when the key is missing or not a boolean. The catch below logs it and leaves
            // the flag unchanged.
            shouldShowDailyQuestNotif = root.getBoolean("shouldShowDailyQuestNotif");
            return true;
        }
        catch (Exception e){
            Crashlytics.logException(e);
            Log.i("DTC", "No data for quest yet.");
            return false;
        }
    }

    public boolean getShouldShowDailyQuestNotif(){
        return shouldShowDailyQuestNotif;
    }
}
