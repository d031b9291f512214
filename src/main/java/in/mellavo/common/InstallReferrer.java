/*
 * Reads the Play install referrer once per install and reports it. startConnection skips the work
 * when the "install_referrer" flag in "prefs_misc" is set; otherwise it connects with this object
 * as listener. On an OK result, handleReferrer splits the referrer into UTM fields, pulls an
 * optional JSON payload out of utm_content, reports the install to Analytics at once, and
 * schedules timer tasks. One task tries a referral code from utm_content; the other, after 30
 * seconds, sends two tracking counters and sets the flag. The static Context and u fields are
 * shared between these methods and the timer threads.
 */
package in.mellavo.common;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallReferrer implements InstallReferrerStateListener {
    /**
     * Built in startConnection and read only in the OK branch of the setup callback, which ends
     * the connection afterwards.
     */
    InstallReferrerClient referrerClient;
    /**
     * Static so the timer tasks see it; handleReferrer and the 30 second task each reassign it
     * from User.get.
     */
    private static User u;
    /**
     * Named like its type, so within this class Context.getSharedPreferences and
     * Context.MODE_PRIVATE resolve through this field, since Java looks up a variable before a
     * type. startConnection must set it before the timer tasks run.
     */
    private static Context Context;

    /**
     * Only reports a counter, with the utm_content value as referrer: "missing" while no ref id
     * exists yet, "validating" otherwise.
     */
    private void tryRefCode(String sessionRefId, final String referrer) {
        if (sessionRefId.equals("")) {
            Track.trackCounter("install", "code", "missing", "refid", referrer, "", "", "0", "");
        } else {
            Track.trackCounter("install", "code", "validating", "server", referrer, "auto", "", "0", "");
            Log.i("DTC", "Trying refcode:" + referrer);
        }
    }

    /**
     * True only for the two listed installer packages; a null installer or any exception gives
     * false.
     */
    public static boolean verifyInstallerId(Context context) {
        // A list with valid installers package name
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        try {
            // The package name of the app that has installed your app
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // true if your app has been downloaded from Play Store
            return installer != null && validInstallers.contains(installer);
            
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * Decodes one referrer key or value; a malformed escape leaves it as is.
     */
    private static String decodeComponent(String s) throws UnsupportedEncodingException {
        try {
            // The charset-name overload declares UnsupportedEncodingException, which is why this
            // method and handleReferrer carry it even though UTF-8 is always available.
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    public void handleReferrer(ReferrerDetails response) {
        String referrer = response.getInstallReferrer();
        // Click and install-begin seconds joined by an underscore, so 100 and 160 give "100_160".
        final String timestampTracking = String.valueOf(response.getReferrerClickTimestampSeconds()) + "_" + String.valueOf(response.getInstallBeginTimestampSeconds());
        // Stays "install" unless a user with a non-empty ref id loads below, which turns it into
        // "react".
        String k_final = "install";
        String utm_source = "unknown";
        String utm_medium = "";
        String utm_term = "";
        String utm_content = "";
        String utm_campaign = "";
        String fb_amm_data = "";
        String fb_amm_nonce = "";
        String app_key_str = "";
        String time_str = "";
        try {

            // Contexts are handed on before User.get and Track.get. If any step throws, the trace
            // is only printed and k_final stays "install".
            Controller.setContext(Context);
            User.setContext(Context);
            Track.setContext(Context);
            u = User.get();
            Track.get();

            if (!u.getRefId().equals("")) {
                k_final = "react";
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        try {
            if (referrer != null) {
                // Each key and value is decoded after splitting, so encoded separators stay
                // inside the value: "utm_content=a%3Db" is stored as "a=b". A referrer encoded as
                // a whole, such as "utm_source%3Dx%26utm_medium%3Dy", is decoded once first.
                if (!referrer.contains("=")) {
                    referrer = decodeComponent(referrer);
                }
                Log.d("DTC", "install referrer data: referrer: " + referrer);
                // A pair without "=" leaves one element, so kvpair[1] throws and the pair is
                // skipped. "a=b=c" stores "b" under "a", and a repeated key keeps its last value.
                String[] referrerKvpairs = referrer.split("&");
                Map<String, String> referrerMap = new HashMap<>();
                for (int i = 0; i < referrerKvpairs.length; i++) {
                    String[] kvpair = referrerKvpairs[i].split("=");
                    for (int j = 0; j < kvpair.length; j++) {
                        kvpair[j] = decodeComponent(kvpair[j]);
                    }
                    try {
                        referrerMap.put(kvpair[0], kvpair[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                utm_source = "unknown";

                if (referrerMap.containsKey("utm_source")) {
                    utm_source = referrerMap.get("utm_source");
                }

                if (referrerMap.containsKey("utm_medium")) {
                    utm_medium = referrerMap.get("utm_medium");
                }

                if (referrerMap.containsKey("utm_term")) {
                    utm_term = referrerMap.get("utm_term");
                }

                if (referrerMap.containsKey("utm_content")) {
                    utm_content = referrerMap.get("utm_content");
                }

                if (referrerMap.containsKey("utm_campaign")) {
                    utm_campaign = referrerMap.get("utm_campaign");
                }

                if (utm_term != null && utm_term.equals("ref") && utm_content != null && !(utm_content.equals(""))) {
                    // Delay in milliseconds. The task reads u.getRefId() when it fires, so a ref
                    // id obtained during the wait changes what tryRefCode reports.
                    int wait = 10000;

                    if (u.getRefId().equals("")) {
                        wait = 30000; // longer delay if we don't have a user yet
                    }

                    final String content1 = utm_content;
                    final Timer timer1 = new Timer();
                    timer1.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            tryRefCode(u.getRefId(), content1);
                            // Cancelling its own timer after one run ends that timer's thread.
                            timer1.cancel();
                        }

                    }, wait);

                }
            }
            // Copies are needed because the anonymous TimerTask may capture only final or
            // effectively final locals, and utm_source and the others are reassigned above.
            final String utm_source_final = utm_source;
            final String utm_medium_final = utm_medium;
            final String utm_campaign_final = utm_campaign;
            final String utm_content_final = utm_content;

            if (utm_content != null) {
                try {
                    // utm_content may carry a JSON payload with "app", "t" and "source" holding "data" and "nonce"
                    JSONObject convertedObject = new JSONObject(utm_content);
                    if (convertedObject.has("app")) {
                        app_key_str = convertedObject.optString("app");
                    }
                    if (convertedObject.has("t")) {
                        time_str = convertedObject.optString("t");
                    }
                    // "source" is read as a string and parsed again, so a source string holding
                    // {"data":"d","nonce":"n"} gives data "d" and nonce "n". If it is a nested
                    // object instead, optString returns its JSON text, which parses the same way.
                    if (convertedObject.has("source")) {
                        String source = convertedObject.optString("source");
                        JSONObject jsonObj2 = new JSONObject(source);
                        if (jsonObj2.has("data")) {
                            fb_amm_data = jsonObj2.optString("data");
                        }
                        if (jsonObj2.has("nonce")) {
                            fb_amm_nonce = jsonObj2.optString("nonce");
                        }
                    }

                } catch (JSONException e) {
                    // Plain text in utm_content, such as "abc", throws here and leaves the payload
                    // fields empty. A bad "source" keeps any "app" and "t" already read.
                    e.printStackTrace();
                }
            }
            // Reported right away, while the tracking counters below wait 30 seconds.
            Analytics.install(k_final, utm_source, utm_medium, utm_term, utm_content, utm_campaign);
            Log.i("DTC", "Install info:" + k_final + ";" + utm_source + ";" + utm_medium + ";" + utm_term + ";" + utm_content + ";" + utm_campaign);
            final String k_final1 = k_final;
            final String fb_amm_data_final = fb_amm_data;
            final String fb_amm_nonce_final = fb_amm_nonce;
            final String app_key_str_final = app_key_str;
            final String time_str_final = time_str;
            final Context context1 = Context;
            final Timer timer2 = new Timer();
            // After 30000 ms the user is reloaded, and installType becomes "playstore_dl" only if
            // verifyInstallerId accepts the installer. Whether trackCounter or
            // trackCounterImmediate is used depends on the ref id at that moment.
            timer2.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        u = User.get();
                        Track.setContext(context1);
                        Track.get();

                        String installType = "unknown_dl";
                        if (verifyInstallerId(Context)) {
                            installType = "playstore_dl";
                        }

                        if (u.getRefId().equals("")) {
                            Track.trackCounter(k_final1, utm_source_final, utm_medium_final, "" + installType, utm_content_final, utm_campaign_final,
                                    timestampTracking, "0",
                                    "");
                            Track.trackCounter("fb_amm", utm_source_final, utm_campaign_final,
                                    fb_amm_data_final, fb_amm_nonce_final, time_str_final, app_key_str_final, "0", "");
                        } else {
                            Track.trackCounterImmediate(k_final1, utm_source_final, utm_medium_final, "" + installType, utm_content_final, utm_campaign_final,
                                    timestampTracking, "0",
                                    "");
                            Track.trackCounterImmediate("fb_amm", utm_source_final, utm_campaign_final,
                                    fb_amm_data_final, fb_amm_nonce_final, time_str_final, app_key_str_final, "0", "");
                        }
                        Log.i("DTC", "Install - Attempting pending tracking sync:" + u.getRefId());

                        // The flag is written only after both counters return without throwing. A
                        // failure leaves it unset, so a later startConnection fetches the referrer
                        // again.
                        Context.getSharedPreferences("prefs_misc", Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("install_referrer", true)
                                .apply();
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }
                    timer2.cancel();
                }

            }, 30000);
        } catch (UnsupportedEncodingException e) {
            Analytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Only OK reads details, and endConnection runs in finally even if reading fails; the timers
     * scheduled by handleReferrer use copied values, not the client. Other codes only log and
     * leave the flag unset, so the next startConnection tries again.
     */
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // Connection established.
                try {
                    Log.v("DTC", "InstallReferrer connected");
                    handleReferrer(referrerClient.getInstallReferrer());
                } catch (RemoteException e) {
                    // Remote exception found. Log it.
                    Analytics.logException(e);
                } finally {
                    referrerClient.endConnection();
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app.
                Log.w("DTC", "InstallReferrer not supported");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection could not be established.
                Log.w("DTC", "Unable to connect to the service");
                break;
            default:
                Log.w("DTC", "responseCode not found.");
        }
    }

    public void onInstallReferrerServiceDisconnected() {
    }


    /**
     * this.Context assigns the static field, which handleReferrer and its timer tasks read later.
     * Builder or connection errors are logged, and the flag check skips everything once the 30
     * second task has succeeded.
     */
    public void startConnection(Context context) {
        this.Context = context;
        boolean alreadyFetched = context.getSharedPreferences("prefs_misc", Context.MODE_PRIVATE)
                .getBoolean("install_referrer", false);

        if (alreadyFetched) {
            Log.d("DTC", "install referrer data: details already fetched");
        }
        else {
            try {
                referrerClient = InstallReferrerClient.newBuilder(context).build();
                referrerClient.startConnection(this);
            }
            catch (RuntimeException e) {
                Analytics.logException(e);
            }
        }
    }
}
