/*
 * Static helpers that read and write long and string values in private SharedPreferences files,
 * using the Activity held by the Mediation singleton as the Context. Each method returns quietly
 * when that Activity is null. The readers fall back to -1 or an empty string when data is missing
 * or an exception is thrown, and any exception is also reported to Analytics.
 */
package in.mellavo.admon.src.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

public class FileManager {
    /**
     * Returns -1 for a missing key, a null Activity and a thrown exception alike, so a caller
     * cannot tell these apart. A value actually stored as -1 also reads as not found.
     */
    public static long getLongDataFromSharedPref(String file, String label) {
        try {
            Context mActivity = Mediation.getInstance().getMActivity();
            if (mActivity == null) {
                return -1;
            }
            long data = mActivity.getSharedPreferences(file, Context.MODE_PRIVATE).getLong(label, -1);
            if (data == -1) {
                Log.d("DTC", "mediation log: file: No data found in local storage for " + label);
                return -1;
            } else {
                Log.d("DTC", "mediation log: file: data loaded from local storage for " + label + " " + data);
                return data;
            }
        } catch (Exception e) {
            Log.d("DTC", "mediation log: file: exception while reading " + e.getMessage());
            Analytics.logException(e);
        }
        return -1;
    }

    public static String getStringDataFromSharedPref(String file, String label) {
        try {
            Context mActivity = Mediation.getInstance().getMActivity();
            if (mActivity == null) {
                return "";
            }
            // The stored value is returned even when isStringValid rejects it; that check only
            // chooses the log message.
            String data = mActivity.getSharedPreferences(file, Context.MODE_PRIVATE).getString(label, "");
            if (!MediationUtil.isStringValid(data)) {
                Log.d("DTC", "mediation log: file: No data found in local storage for " + label);
            } else {
                Log.d("DTC", "mediation log: file: data loaded from local storage for " + label + " " + data);
            }
            return data;
        } catch (Exception e) {
            Log.d("DTC", "mediation log: file: exception while reading " + e.getMessage());
            Analytics.logException(e);
        }
        return "";
    }

    /**
     * With no Activity yet, the value is dropped without a log line or error, so saves made before
     * Mediation has an Activity are lost.
     */
    public static void saveLongDataInSharedPref(String file, String label, long data) {
        try {
            Context mActivity = Mediation.getInstance().getMActivity();
            if (mActivity == null) {
                return;
            }
            SharedPreferences.Editor editor = mActivity.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
            editor.putLong(label, data);
            // apply commits to the in-memory preferences at once and writes to disk in the
            // background, so a read right after sees the new value.
            editor.apply();
            Log.d("DTC", "mediation log: file: data saved successfully " + file + " " + label + " " + data);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void saveStringDataInSharedPref(String file, String label, String data) {
        try {
            Context mActivity = Mediation.getInstance().getMActivity();
            if (mActivity == null) {
                return;
            }
            SharedPreferences.Editor editor = mActivity.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
            editor.putString(label, data);
            editor.apply();
            Log.d("DTC", "mediation log: file: data saved successfully " + file + " " + label + " " + data);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }
}
