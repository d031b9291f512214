/*
 * Holds key/value runtime settings read from a locally stored JSON file and answers typed lookups
 * on them. init stores the context and calls load, which swaps the empty default object for the
 * file's "rawRuntime" section, so lookups see only defaults until a load succeeds.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;

import org.json.JSONObject;

public class PSRuntime {
    private static Context context;

    private static JSONObject rawRuntime = new JSONObject();

    /**
     * Defaults to 0, or 1 for "psciMaxRv2", and a stored value overrides either; with nothing
     * loaded, "psciMaxRv2" gives 1 and any other key 0. A stored value that isn't an int is
     * reported to Analytics and the default is returned.
     */
    public static int getRawRuntimeInt(String key) {
        Log.d("DTC", "calling getRawRuntime PSRuntime" + key);
        int value = 0;

        if("psciMaxRv2".equals(key)) {
            value = 1;
        }

        if (rawRuntime == null) return value;
        try {
            if (rawRuntime.has(key)) {
                value = rawRuntime.getInt(key);
            }
            Log.d("DTC", "value getRawRuntime PSRuntime" + value);
        } catch(Exception e) {
            Analytics.logException(e);
        }

        return value;
    }

    /**
     * Returns null when the key is absent or its value can't be read as a string.
     */
    public static String getRawRuntimeString(String key) {
        Log.d("DTC", "calling getRawRuntime PSRuntime " + key);
        if (rawRuntime == null) return null;
        String value = null;
        try {
            if (rawRuntime.has(key)) {
                value = rawRuntime.getString(key);
            }
            Log.d("DTC", "value getRawRuntime PSRuntime " + value);
        } catch(Exception e) {
            Analytics.logException(e);
        }

        return value;
    }

    public static void init(Context context) {
        setContext(context);
        load();
    }

    public static void setContext(Context context) {
        PSRuntime.context = context;
    }

    /**
     * Returns true even when the file has no "rawRuntime", keeping the previous object, and false
     * when the file can't be read or parsed.
     */
    public static boolean load() {
        try {
            String runtime = GameSpecific.loadFromLocalStorage("wc_runtime.json");
            JSONObject res = new JSONObject(runtime);
            if (res.has("rawRuntime")) {
                rawRuntime = res.getJSONObject("rawRuntime");
                Log.d("DTC", "PSRuntime: " + rawRuntime.toString());
            }
            return true;
        }
        catch (Exception ex) {
            Log.i("DTC", "No data for PSRuntime yet.");
            return false;
        }
    }

}
