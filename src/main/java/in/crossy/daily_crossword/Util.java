/*
 * Static helper layer between the Cocos2d-x game and Android: it answers device, network and build
 * queries, shows toasts and dialogs, starts share and mail intents, schedules notification alarms,
 * and keeps a cache of which downloaded files exist. Nearly every method reads the shared activity
 * or context, so setActivity or setContext must run first; many methods return an empty or zero
 * default when it has not. Alarms are PendingIntent broadcasts to AlarmReceiver carrying an "info"
 * JSON with a numeric "type", and the type doubles as the request code. Messages back to the game
 * go through sendJSCallBack, which drops them until initJSComplete() has run. Downloads share one
 * Volley queue and record each saved file in the filesStored map, which is mirrored into Cocos2dx
 * local storage.
 */
package in.crossy.daily_crossword;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.facebook.ads.RewardedVideoAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * Set only by setActivity, which also sets context. Methods that need a window, a dialog,
     * runOnUiThread or startActivity read this field, and several of them do not check it for null
     * first.
     */
    private static Activity activity  = null;
    /**
     * Set by setActivity or setContext. Used for system services, preferences, private files and
     * alarms. A later setContext replaces it but leaves activity unchanged, so the two can then
     * refer to different objects.
     */
    private static Context context    = null;

    private static long lastPingCheck = 0;
    static boolean isPingWorking      = true;

    /**
     * Time in seconds of the last real query made by hasNetworkConnectivity. It starts at 0, so
     * the first call always queries.
     */
    private static long lastNetworkCheck = 0;
    /**
     * Cached answer that hasNetworkConnectivity returns while the cache is under 5 seconds old.
     */
    private static boolean userIsNetworkConnected = true;

    /**
     * Map from file name to true for files known to be in private storage. It stays null until
     * getFileList builds it, and while it is null fileExists checks the disk instead. saveFileAs,
     * downloadFile and deleteFile keep it in step with the disk.
     */
    private static JSONObject filesStored = null;
    /**
     * Time in milliseconds of the last throttled write of filesStored to local storage.
     * updateFileListFile reads it to allow at most one write per 5 seconds.
     */
    private static long fileListUpdateTime = 0;

    /**
     * Gate for the private sendJSCallBack. Until it is true every callback is silently dropped,
     * because the script side is not ready to receive them.
     */
    public static boolean initJSComplete = false;

    /**
     * The one screen trace that is running, or null. screenTraceStart ignores new starts while it
     * is set, and screenTraceStop clears it.
     */
    private static Trace myTrace = null;

    private static String pushNotifType = "";
    private static String notifString = "";

    private static boolean isNotifClicked = false;
    private static RewardedVideoAd rewardedVideoAd = null;

    public static String screenName = "";

    public static long app_start_time = 0;
    static String appIndexingInfo = "";
   /**
    * Upper bound on how many missing files a single downloadImages call queues.
    */
   static int maxAtOneTime           = 21;
    static boolean downloadImageInProgress = false;
    /**
     * lastDownloadTime (ms) and lastDownloadCount throttle downloadImages, which skips a call when
     * the previous batch was under 90 seconds ago and queued more than 2 files.
     */
    static long lastDownloadTime = 0;
    static int lastDownloadCount = 0;
    static boolean check = false;
    private RewardedVideoAd mAd;
    /**
     * Built on first use in downloadFile and then reused for every later download.
     */
    private static RequestQueue downloadRequestQueue = null;

    /**
     * Called once the script side has loaded. From then on sendJSCallBack queues evaluations
     * instead of dropping them.
     */
    public static void initJSComplete() {
        initJSComplete = true;
    }

    /**
     * Sets both activity and context. This must be called before any method that shows UI or
     * starts an activity.
     */
    public static void setActivity(Activity act) {
        activity = act;
        context = act;
    }

    public static void setContext(Context con) {
        context = con;
    }

    /**
     * Returns Settings.Secure.ANDROID_ID. When context is unset it logs and returns an empty
     * string.
     */
    public static String getDeviceId() {
        if (context == null) {
            Log.i("DTC", "Context not set in getDeviceId");
            return "";
        }

        String deviceId = android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        return deviceId;
    }

    /**
     * Returns 0 both when context is unset and when the package lookup throws, because the
     * exception is swallowed.
     */
    public static int getVersionCode() {
        if (context == null) {
            Log.i("DTC", "Context not set in getVersionCode");
            return 0;
        }
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        }
        catch (Exception e) {
        }
        return versionCode;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getOsCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Width in pixels of the default display, from its DisplayMetrics. Returns 0 when activity is
     * unset.
     */
    public static int getDeviceWidth() {
        if (activity == null) {
            Log.i("DTC", "Activity not set in getDeviceWidth");
            return 0;
        }
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Height in pixels of the default display. Returns 0 when activity is unset.
     */
    public static int getDeviceHeight() {
        if (activity == null) {
            Log.i("DTC", "Activity not set in getDeviceHeight");
            return 0;
        }

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Returns the SIM country ISO code from TelephonyManager. Returns an empty string when
     * activity is unset; any exception is logged to Crashlytics and the empty string is returned.
     */
    public static String getCountry() {
        String country = "";
        if (activity == null) {
            Log.i("DTC", "Activity not set in getCountry");
            return country;
        }

        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager)activity.getSystemService(
                            Context.TELEPHONY_SERVICE);
            country = telephonyManager.getSimCountryIso();
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }
        return country;
    }

    /**
     * Decides tablet by physical diagonal in inches rather than by layout class, unlike
     * isTabletLayout. It dereferences activity without a check, so setActivity must have run.
     */
    public static boolean isTablet() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Each side is divided as a double, so part inches count: 1080×2340 px at 420 dpi gives
        // 2.57 and 5.57, a diagonal of about 6.13, which is at least 5.7, so true.
        double width = (double) displayMetrics.widthPixels/displayMetrics.densityDpi;
        double height = (double) displayMetrics.heightPixels/displayMetrics.densityDpi;

        // Find diagonal
        double diagonal = Math.sqrt(width*width + height*height);

        // Diagonal in inches that counts as a tablet, inclusive.
        double threshold = 5.7;

        return diagonal >= threshold;

    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getCpuArch() {
        return Build.CPU_ABI;
    }

    /**
     * Throttled check for any active network. Within 5 seconds of the last query it returns the
     * cached value without touching context. For example, a query at t=100 s followed by a call at
     * t=104 returns the cache, and a call at t=105 queries again. When the cache has expired and
     * context is null it returns false without updating the cache.
     */
    public static boolean hasNetworkConnectivity() {
        long curTimestamp = getCurrentTimestamp();

        if (curTimestamp - lastNetworkCheck < 5) {
            return userIsNetworkConnected;
        }
        if(context == null){
            Log.i("DTC", "Context not set in hasNetworkConnectivity");
            return false;
        }
        lastNetworkCheck = curTimestamp;

        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A non-null NetworkInfo only means some network is active. It does not prove the internet
        // is reachable.
        NetworkInfo ni = cm.getActiveNetworkInfo();
		
        if (ni == null) {
            userIsNetworkConnected =  false;
            // There are no active networks.
        } else {
            userIsNetworkConnected =  true;

        }
        return userIsNetworkConnected;
    }

    /**
     * Same answer as hasNetworkConnectivity, including its 5-second cache.
     */
    public static boolean isOnline() {
        if(!hasNetworkConnectivity())return false;
        return true;
    }

    /**
     * True for anything Double.parseDouble accepts, such as "1e3", " 12 " (surrounding whitespace
     * is trimmed), "NaN" and "Infinity". A null argument throws NullPointerException, which this
     * catch does not handle.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch(NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public static void setAppIndexingInfo(String info) {
        appIndexingInfo = info;
    }

    public static String getAppIndexingInfo() {
        return appIndexingInfo;
    }

    /**
     * Shows a dialog on the UI thread. The dialog is built on Cocos2dxHelper.getActivity() while
     * the Runnable is posted through the activity field. The positive button tells the script side
     * to force a sync, and the negative button only closes the dialog.
     */
    public static void showNativeMagicPopup(final String msg) {

        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxHelper.getActivity());
                builder.setMessage(msg)
                        .setTitle(R.string.magic_popup);

                builder.setPositiveButton(R.string.force_sync, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendJSCallBack("utilObj.forceSync", "Force sync button clicked");
                    }
                });
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

                // Create the AlertDialog object and show it
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Starts a Firebase Performance trace named after the screen, with a "_tablet" suffix when
     * isTablet is true, so both device kinds report under separate names. While a trace is already
     * running the call does nothing, so a nested start never replaces the running trace.
     */
    public static void screenTraceStart(String screen) {
        Log.i("DTC", "screen trace is started" + screen);
        if(myTrace == null) {
            if(isTablet()){
                myTrace = FirebasePerformance.getInstance().newTrace(screen + "_tablet");
            }else {
                myTrace = FirebasePerformance.getInstance().newTrace(screen);
            }
            myTrace.start();
        }

    }

    /**
     * Must follow a screenTraceStart. Clearing myTrace lets the next start create a new trace.
     */
    public static void screenTraceStop() {
        Log.i("DTC","screen trace is stopped");
        myTrace.stop();
        myTrace = null;
    }

    /**
     * Returns true unconditionally, so the guard at the top of downloadImages never stops a
     * download.
     */
    public static boolean isPingWorking() {
        return true;
    }

    public static boolean didCrashOnLastLoad() {
        return false;
    }

    public static void log(String msg) {
        Log.i("DTC", msg);
    }

    /**
     * Shows a long toast centred on screen. The AlignmentSpan spans the whole message so every
     * line of a multi-line text is centred, while setGravity centres the toast itself. It runs on
     * the UI thread because toasts must be created there.
     */
    public static void showMessage(final String msg) {
        if (activity == null) {
            Log.i("DTC", "Activity not set in showMessage");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Spannable centeredText = new SpannableString(msg);
                centeredText.setSpan(
                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                    0, msg.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                Toast toast =
                        Toast.makeText(activity, centeredText,
                                Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Shows an alert dialog with an OK button on the UI thread. The back key can dismiss it
     * because it is cancelable, but setCanceledOnTouchOutside(false) keeps a tap outside from
     * closing it.
     */
    public static void showAlert(final String title, final String msg) {
        if (activity == null) {
            Log.i("DTC", "Activity not set in showAlert");
            return;
        }
        Log.i("DTC", "Showing Alert " + title + msg);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(msg)
                        .setTitle(title)
                        .setCancelable(true)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

            }
        });
    }

    public static int getRandomIntInRange(int min, int max) {
        // Math.random() is below 1 and the cast truncates, so min is inclusive and max exclusive:
        // (0, 60) yields 0 to 59. When max equals min the result is always min.
        int rand = (int) ((Math.random() * (max-min)) + min);
        return rand;
    }

    /**
     * Records the launch time in epoch milliseconds. getAppStartTime returns it as a decimal
     * string, or "0" if this was never called.
     */
    public static void setAppStartTime () {
        app_start_time = getCurrentTimestampMs();
    }

    public static String getAppStartTime() {
        return "" + app_start_time;
    }

    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }

    public static long getCurrentTimestamp() {
        // Integer division drops the milliseconds, so 1,700,000,999 ms gives 1,700,000 s.
        return getCurrentTimestampMs() / 1000;
    }

    public static int getSystemUpTime() {
        // Seconds since boot, including time spent in deep sleep, narrowed to int.
        return (int)(SystemClock.elapsedRealtime() / 1000);
    }

    /**
     * Starts from true and keeps true for the three ringer modes handled in the switch. If reading
     * the ringer mode fails, the error is logged and true is still returned.
     */
    public static boolean isSoundPlayable() {
        boolean isSoundPlayable = true;
        try{
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    isSoundPlayable = true;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    isSoundPlayable = true;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    isSoundPlayable = true;
                    break;
            }

        }
        catch (Exception err) {
            Crashlytics.logException(err);
        }

        return isSoundPlayable;
    }

    /**
     * ACTION_SENDTO with a bare "mailto:" URI makes only email apps match. The text is passed as
     * the body, and a chooser with no title is shown. Returns false only when activity is unset.
     */
    public static boolean shareOnMail(String message) {
        if (activity == null) {
            Log.i("DTC", "Activity not set in contactUs");
            return false;
        }
		
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String body = "";
        body =  body+""+message;
        String subject = "Let's go on a WordTrip!";
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.setData(Uri.parse("mailto:"));
        Intent mailer = Intent.createChooser(intent, null);
        activity.startActivity(mailer);
        return true;
    }

    /**
     * Returns the versionName, or "0" when activity is unset or the lookup throws.
     */
    public static String getBuildVersion() {

        String version = "0";

        if (activity == null) {
            Log.i("DTC", "Activity not set in contactUs");
            return version;
        }

        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (Exception e) {
        }

        return version;
    }
    /**
     * Opens an email composer pre-filled with diagnostics for support: app name and version in the
     * subject, and user, device, advertising ID, OS, language, country, connectivity and issue tag
     * in the body. A failure in Game.get() is tolerated and only drops the payer field.
     */
    public static void contactUs(String refId, String issueTag, String subjectIssue, String pv) {
        if (activity == null) {
            Log.i("DTC", "Activity not set in contactUs");
            return;
        }

        String version = "0";

        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (Exception e) {
        }

        Game game = null;

        try{
            game = Game.get();
        }
        catch (Exception e){
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT,activity.getString(R.string.app_name)+" Android "+"v"+version + " - " +
                subjectIssue);
        String body = "";

        body += "UserId: " + refId +
                ", Version: " + version +
                ", GameId: 8\n";

        // getAdvertiserId and getCountry return empty strings on failure, so those fields can be
        // blank in the mail.
        body += "DeviceId: "+getDeviceId() +
                ",AdvID: "+getAdvertiserId() +
                ",OS:" + Build.VERSION.RELEASE +
                ",ClientId: " + "0" +
                ", Language:" + Locale.getDefault().getDisplayLanguage() +
                ", Country:" + getCountry() +
                ", PV:" + pv;

        activity.getSystemService(Context.TELEPHONY_SERVICE);

        body +=  ", Internet: " + isOnline();

        body +=  ", Issue: " + issueTag + "\n";

        // The Issue line already ends in a newline, so when the game is available the payer field
        // starts a new line beginning with ", PNP:".
        if (game != null) {
            body += ", PNP: " + game.getIsPayer();
        }

        // Divider that separates the generated diagnostics from the text the user types.
        body +=  "-----------------------\n" +
                 "Please write below this line\n" +
                 "-----------------------\n";

        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});
        Intent mailer = Intent.createChooser(intent, null);
        activity.startActivity(mailer);
    }

    public static void closeApp() {
        // Ends the process at once with exit status 1, skipping the activity lifecycle callbacks.
        System.exit(1);
    }

    /**
     * Day of year in the default time zone, from 1 to 365 or 366.
     */
    public static int getDayOfYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Calendar.add rolls across the year boundary, so on January 1 this returns 365, or 366 after
     * a leap year.
     */
    public static int getYesterdaysDayOfYear() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        return c.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when the configuration's screen size class is LARGE or XLARGE. This is a layout class,
     * so it can disagree with the diagonal test in isTablet.
     */
    public static boolean isTabletLayout(Context context) {
        boolean isXlarge =
                ((context.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean isLarge =
                ((context.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (isXlarge || isLarge);
    }

    /**
     * Estimates total CPU load by sampling the aggregate line of /proc/stat twice, 360 ms apart,
     * and dividing the busy delta by the total delta. For example, busy 1000 then 1036 and idle
     * 9000 then 9324 give 36 / 360 = 0.1. An IOException returns 0. If no ticks pass between the
     * samples the float division yields NaN.
     */
    public static float readCpuUsage() {
        long idle1 = 0;
        long cpu1 = 0;
        long idle2 = 0;
        long cpu2 = 0;
        try {

            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            // The first /proc/stat line is the "cpu" label followed by counters. Splitting on runs
            // of spaces makes toks[0] the label. toks[4] is taken as idle, and toks[1] to toks[3]
            // and toks[5] to toks[8] as busy.
            String[] toks = load.split(" +");
            idle1 = Long.parseLong(toks[4]);
            cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            Log.i("DTC", "CPU 1:" + cpu1 + ";" + idle1);

            try {
                // Blocks the calling thread for the sampling window. An interruption is ignored,
                // which can shorten the window.
                Thread.sleep(360);
            } catch (Exception e) {
            }

            // Rewinding and reading again gets fresh counters, because the kernel regenerates
            // /proc/stat on each read.
            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" +");

            idle2 = Long.parseLong(toks[4]);
            cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            Log.i("DTC", "CPU 2:" + cpu2 + ";" + idle2);

        } catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }

        return (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

    }

    /**
     * Schedules a one-shot broadcast of type 1 about 2 seconds from now. The days and curPlayer
     * arguments are only logged. Request code 1 matches the type, and the cancel before setExact
     * makes a repeat call replace the earlier alarm instead of adding a second one.
     */
    public static void setupManualAlarm(int days, boolean curPlayer) {
        Log.i("DTC", "Setting up manual alarm: Days = " + days + " CurPlayer = " + curPlayer);

        Intent intent = new Intent(context, AlarmReceiver.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        JSONObject info = new JSONObject();
        try {
            info.put("type", 1);
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }

        Bundle b = new Bundle();
        b.putString("info", info.toString());
        intent.putExtras(b);

        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code carry the
        // new extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);

        // setExact needs API 19. Older devices get only a log line and no alarm.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC, calendar.getTimeInMillis() + 2 * 1000, pendingIntent);
        }
        else {
            Log.i("DTC", "Error in Trigger notifs - API version too low for alarm:" +
                    Build.VERSION.SDK_INT);
        }

    }

    /**
     * Schedules up to three daily repeating broadcasts from times held by Game: type 5 at the
     * notification time, type 2 two hours before it, and type 6 two hours after the last play.
     * Each request code equals its type, so the three alarms do not replace each other. When the
     * Game reports a nonzero revamp experiment, the whole job is handed to
     * setupDailyAlarmLocalNotif instead.
     */
    public static void setupDailyAlarm() {
        if(context == null){
            Log.i("DTC", "Context not set in setupDailyAlarm");
            return;
        }
        Log.i("DTC", "Setting up daily alarm");

        Game game;
        long notifTime = 0;

        try {
            Game.setContext(context);
            game = Game.get();
            // Game holds the time in seconds. The 1000L factor makes the product a long so
            // milliseconds cannot overflow int.
            notifTime = game.getNotifTime() * 1000L;
            if(game.getNotifRevampExp() != 0){setupDailyAlarmLocalNotif(); //call local notif
            return;}


        }
        catch (Exception e){
            e.printStackTrace();
            return;
        }
        // A zero notification time means none is configured, so nothing is scheduled.
        if(notifTime == 0) {
            return;
        }

        Calendar calendar = Calendar.getInstance();

        long curTime = calendar.getTimeInMillis();
        // Moves the time forward one whole day at a time until it is not in the past, keeping the
        // clock time. For example, with yesterday 09:00 and now today 15:00, one step gives today
        // 09:00, which is still past, and a second step gives tomorrow 09:00. 24*3600*1000 is
        // 86,400,000, which fits in an int.
        while (notifTime != 0 && notifTime < curTime) {
            notifTime += 24 * 3600 * 1000;
        }

        Date d = new Date(notifTime);

        calendar.setTime(d);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        JSONObject info = new JSONObject();
        try {
            info.put("type", 5);
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Records in "CrossPrefs" the day of week of the first firing. commit() writes
        // synchronously, so the value is on disk before the alarm is set.
        SharedPreferences sharedPref = context.getSharedPreferences("CrossPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("day", calendar.get(Calendar.DAY_OF_WEEK));
        editor.commit();
        Log.i("DTC", "Setting up Daily alarm for "+ notifTime +
                " date " + calendar.get(Calendar.DATE) + " day " +
                calendar.get(Calendar.DAY_OF_WEEK));

        Bundle b = new Bundle();
        b.putString("info", info.toString());
        intent.putExtras(b);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 5, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Removes any earlier alarm of this type before scheduling, so re-running this method
        // replaces rather than adds alarms.
        alarmManager.cancel(pendingIntent);

        // Inexact repeating lets the system batch the wake-up, so delivery can drift from the set
        // time. The interval is one day in milliseconds.
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                24*3600*1000, pendingIntent);

        // The same JSONObject, Bundle and Intent are reused: putting "type" 2 overwrites the key,
        // and putExtras replaces the "info" extra. Request code 2 gives this a PendingIntent
        // separate from the type-5 one.
        try {
            info.put("type", 2);
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }
        b.putString("info", info.toString());
        intent.putExtras(b);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            // Two hours (7200 s) before the configured time. If this throws, notifTime keeps the
            // already rolled-forward type-5 time. game is always assigned here because the earlier
            // failure path returned.
            notifTime = (game.getNotifTime() - 2*3600)*1000L;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        calendar = Calendar.getInstance();
        curTime = calendar.getTimeInMillis();
        while (notifTime != 0 && notifTime < curTime) {
            notifTime += (24 * 3600 * 1000);
        }
        d = new Date(notifTime);
        calendar.setTime(d);

        // The roll-forward loop never runs for zero, so a zero time reaches this check unchanged
        // and ends scheduling here.
        if(notifTime == 0) {
            return;
        }

        alarmManager.cancel(pendingIntent2);
        alarmManager
                .setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                        (24 * 60 * 1000 * 60), pendingIntent2);

        try {
            info.put("type", 6);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        b.putString("info", info.toString());
        intent.putExtras(b);

        PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, 6, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            // Two hours after the last play, in milliseconds, then rolled forward by whole days
            // like the other alarms.
            notifTime = (game.getLastPlayedTimeStamp() + 2*3600)*1000L;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        calendar = Calendar.getInstance();
        curTime = calendar.getTimeInMillis();
        while (notifTime != 0 && notifTime < curTime) {
            notifTime += (24 * 3600 * 1000);
        }
        d = new Date(notifTime);
        calendar.setTime(d);
        if (notifTime == 0) {
            return;
        }

        alarmManager.cancel(pendingIntent3);
        alarmManager
                .setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                        (24 * 60 * 1000 * 60), pendingIntent3);

    }

    /**
     * Local-notification schedule used when the revamp experiment is active. The first alarm (type
     * 5) is one day before the configured time plus 10 hours when the experiment value is 1 and
     * plus 13 hours otherwise, so it lands 14 or 11 hours before that time on the clock. It is
     * then rolled forward into the future and shifted by 0 to 59 random minutes. A second alarm
     * (type 2) lands 4 hours before the configured time, with its own random shift.
     */
    public static void setupDailyAlarmLocalNotif() {
        if(context == null){
            Log.i("DTC", "Context not set in setupDailyAlarm local notif");
            return;
        }
        int randomMin = getRandomIntInRange(0,60);

        Log.i("DTC", "Setting up daily alarm local notif");

        Game game;
        long notifTime = 0;

        try {

            game = Game.get();
            Log.i("DTC", "Setting up Daily alarm for local notif 1 getNotifTime " + game.getNotifTime());

            // In milliseconds the base is (T - 86400) * 1000. Adding 36,000,000 for the 10-hour
            // case gives T*1000 - 50,400,000, which is 14 hours before T.
            notifTime = (game.getNotifTime() - 24 * 3600)*1000L;
            int notifRevampExp = game.getNotifRevampExp();
            Log.i("DTC", "Setting up Daily alarm for local notif 1 notifRevampExp " + notifRevampExp + " notif time " + notifTime + " randomMin" + randomMin);

            if(notifRevampExp == 1){
                notifTime += 10*3600*1000;
            }else{
                notifTime += 13*3600*1000;
            }

            Log.i("DTC", "Setting up Daily alarm for local notif 1 random min " + randomMin  + " notif time " + notifTime);


        }
        catch (Exception e){
            e.printStackTrace();
            return;
        }
        if(notifTime == 0) {
            return;
        }

        Calendar calendar = Calendar.getInstance();

        long curTime = calendar.getTimeInMillis();
        while (notifTime != 0 && notifTime < curTime) {
            notifTime += 24 * 3600 * 1000;
        }

        // The random minutes are added after the roll-forward, so the result stays in the future
        // and only spreads firings across the hour.
        notifTime += (randomMin*60*1000);
        Log.i("DTC", "Setting up Daily alarm for local notif 1 " + notifTime + " curTime " + curTime);

        Date d = new Date(notifTime);

        calendar.setTime(d);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        JSONObject info = new JSONObject();
        try {
            info.put("type", 5);
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Stores the day of week of the first type-5 firing, as setupDailyAlarm does, in
        // "CrossPrefs" under "day".
        SharedPreferences sharedPref = context.getSharedPreferences("CrossPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("day", calendar.get(Calendar.DAY_OF_WEEK));
        editor.commit();
        Log.i("DTC", "Setting up Daily alarm for "+ notifTime +
                " date " + calendar.get(Calendar.DATE) + " day " +
                calendar.get(Calendar.DAY_OF_WEEK));

        Bundle b = new Bundle();
        b.putString("info", info.toString());
        intent.putExtras(b);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 5, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancelling first makes repeated calls replace the type-5 alarm rather than stack copies.
        alarmManager.cancel(pendingIntent);
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                24*3600*1000, pendingIntent);

        // Overwrites "type" in the shared JSONObject and refreshes the extra, so the
        // request-code-2 PendingIntent carries type 2.
        try {
            info.put("type", 2);
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }
        b.putString("info", info.toString());
        intent.putExtras(b);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // A fresh random offset, so the two alarms are spread independently.
        randomMin = getRandomIntInRange(0,60);

        try {
            Log.i("DTC", "Setting up Daily alarm for local notif 2 " + game.getNotifTime());

            // One day back plus 20 hours puts this alarm 4 hours before the configured time. For T
            // at 20:00 it falls at 16:00 on the rolled-forward day.
            notifTime = (game.getNotifTime() - 24 * 3600 + 20*3600)*1000L;
            Log.i("DTC", "Setting up Daily alarm for local notif 2 random min " + randomMin  + " notif time " + notifTime);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        calendar = Calendar.getInstance();
        curTime = calendar.getTimeInMillis();
        while (notifTime != 0 && notifTime < curTime) {
            notifTime += (24 * 3600 * 1000);
        }

        notifTime += (randomMin*60*1000);
        Log.i("DTC", "Setting up Daily alarm for local notif 2 " + notifTime + " curTime " + curTime);

        d = new Date(notifTime);
        calendar.setTime(d);

        if(notifTime == 0) {
            return;
        }

        // Replaces any earlier type-2 alarm before scheduling the daily repeat.
        alarmManager.cancel(pendingIntent2);
        alarmManager
                .setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                        (24 * 60 * 1000 * 60), pendingIntent2);

        try {
            info.put("type", 6);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        b.putString("info", info.toString());
        intent.putExtras(b);

    }


    /**
     * Each preference helper opens the preferences file named by prefName, so the same key in two
     * different files holds two separate values. apply() updates memory at once and writes to disk
     * in the background.
     */
    public static void setNotifCount(String prefName, int val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putInt("notif", val);
        editorFlag.apply();
    }

    public static void setTotalNotifCount(String prefName, int val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putInt("totalNotif", val);
        editorFlag.apply();
    }

    /**
     * Returns 0 when the count was never stored.
     */
    public static int getNotifCount(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getInt("notif", 0);
    }

    public static int getTotalNotifCount(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getInt("totalNotif", 0);
    }

    /**
     * Boolean flag under "RetargetedNotif". It is read and cleared by checkNotifTriggered, and
     * cleared by setTodaysNotifTriggered.
     */
    public static void setRetargetedNotifTriggered(String prefName, boolean val, Context c) {
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putBoolean("RetargetedNotif", val);
        editorFlag.apply();
    }

    public static boolean getRetargetedNotifTriggered(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getBoolean("RetargetedNotif", false);
    }

    /**
     * Boolean flag under "Regular". It is read and cleared by checkNotifTriggered after the
     * retargeted flag.
     */
    public static void setOtherNotifTriggered(String prefName, boolean val, Context c) {
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putBoolean("Regular", val);
        editorFlag.apply();
    }

    public static boolean getOtherNotifTriggered(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getBoolean("Regular", false);
    }

    /**
     * Long timestamp under "RegularNotifSendTimeStamp". The getter returns 0 when it was never
     * set.
     */
    public static void setRegularNotifSendTimeStamp(String prefName, long val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putLong("RegularNotifSendTimeStamp", val);
        editorFlag.apply();

    }

    public static long getRegularNotifSendTimeStamp(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getLong("RegularNotifSendTimeStamp", 0);
    }


    /**
     * The two retarget timestamps use separate keys, "RetargetNotifSendTimeStamp" and the one
     * ending in "1", so each can be set and read independently.
     */
    public static void setRetargetNotifSendTimeStamp(String prefName, long val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putLong("RetargetNotifSendTimeStamp", val);
        editorFlag.apply();
    }

    public static void setRetargetNotifSendTimeStamp1(String prefName, long val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putLong("RetargetNotifSendTimeStamp1", val);
        editorFlag.apply();
    }

    public static long getRetargetNotifSendTimeStamp(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getLong("RetargetNotifSendTimeStamp", 0);
    }

    public static long getRetargetNotifSendTimeStamp1(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getLong("RetargetNotifSendTimeStamp1", 0);
    }


    //clicked is 0 if not clicked, else it is the notif type
    public static void setLocalNotifClicked(String prefName, int val, Context c){
        // Stores the clicked notification type as an int under "localNotif".
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putInt("localNotif", val);
        editorFlag.apply();
        // This log reads from the file named "localNotif" through the shared context, not from
        // prefName and c. Because apply() updates memory at once, the value just written is
        // visible when those refer to the same file.
        Log.i("DTC","local notif set clicked " + getLocalNotifClicked("localNotif",context));
    }

    public static int getLocalNotifClicked(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getInt("localNotif", 0);

    }

    /**
     * Read-and-clear: returns the stored type once and resets it to 0, so an immediate second call
     * returns 0. A stored value of zero or less returns 0.
     */
    public static int checkLocalNotifClicked(){
        Log.i("DTC","local notif click check ");
        int val = getLocalNotifClicked("localNotif",context);
        Log.i("DTC","local notif click check1 " + val+ " val " + getLocalNotifClicked("localNotif",context));
        setLocalNotifClicked("localNotif", 0, context);
        Log.i("DTC","local notif click check2 " +  val);
        if(val > 0){
            return val;
        }
        return 0;
    }

    /**
     * Int count stored under "localRetarget1". The matching consecutive value below is a long
     * under its own key, so the two never overwrite each other.
     */
    public static void setNumberOfLocalRetargetOne(String prefName, int val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putInt("localRetarget1", val);
        editorFlag.apply();
    }

    public static int getNumberOfLocalRetargetOne(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getInt("localRetarget1",0);
    }

    /**
     * Long stored under "consecutiveLocalRetarget1", with 0 as the default on read.
     */
    public static void setNumberOfConsecutiveLocalRetargetOne(String prefName, long val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putLong("consecutiveLocalRetarget1", val);
        editorFlag.apply();
    }

    public static long getNumberOfConsecutiveLocalRetargetOne(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getLong("consecutiveLocalRetarget1",0);
    }

    /**
     * The second retarget kind mirrors the first with keys ending in 2.
     */
    public static void setNumberOfLocalRetargetTwo(String prefName, int val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putInt("localRetarget2", val);
        editorFlag.apply();
    }

    public static int getNumberOfLocalRetargetTwo(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getInt("localRetarget2",0);
    }

    public static void setNumberOfConsecutiveLocalRetargetTwo(String prefName, long val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putLong("consecutiveLocalRetarget2", val);
        editorFlag.apply();
    }

    public static long getNumberOfConsecutiveLocalRetargetTwo(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getLong("consecutiveLocalRetarget2",0);
    }

    /**
     * The four daily kinds each keep an int count under "localDailyMiniN" and a long consecutive
     * value under "consecutiveLocalDailyMiniN", with N from 1 to 4. Both read as 0 when never set.
     */
    public static void setNumberOfLocalDailyOne(String prefName, int val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putInt("localDailyMini1", val);
        editorFlag.apply();
    }


    public static int getNumberOfLocalDailyOne(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getInt("localDailyMini1", 0);
    }

    /**
     * Getter for the long counterpart of the first daily count, defaulting to 0.
     */
    public static long getNumberOfConsecutiveLocalDailyOne(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getLong("consecutiveLocalDailyMini1", 0);
    }
    public static void setNumberOfConsecutiveLocalDailyOne(String prefName, long val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putLong("consecutiveLocalDailyMini1", val);
        editorFlag.apply();
    }

    public static void setNumberOfLocalDailyTwo(String prefName, int val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putInt("localDailyMini2", val);
        editorFlag.apply();
    }


    public static int getNumberOfLocalDailyTwo(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getInt("localDailyMini2", 0);
    }
    public static void setNumberOfConsecutiveLocalDailyTwo(String prefName, long val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putLong("consecutiveLocalDailyMini2", val);
        editorFlag.apply();
    }

    public static long getNumberOfConsecutiveLocalDailyTwo(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getLong("consecutiveLocalDailyMini2", 0);
    }

    public static void setNumberOfLocalDailyThree(String prefName, int val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putInt("localDailyMini3", val);
        editorFlag.apply();
    }


    public static int getNumberOfLocalDailyThree(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getInt("localDailyMini3", 0);
    }

    public static void setNumberOfConsecutiveLocalDailyThree(String prefName, long val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putLong("consecutiveLocalDailyMini3", val);
        editorFlag.apply();
    }

    public static long getNumberOfConsecutiveLocalDailyThree(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getLong("consecutiveLocalDailyMini3", 0);
    }

    public static void setNumberOfLocalDailyFour(String prefName, int val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putInt("localDailyMini4", val);
        editorFlag.apply();
    }


    public static int getNumberOfLocalDailyFour(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getInt("localDailyMini4", 0);
    }

    public static void setNumberOfConsecutiveLocalDailyFour(String prefName, long val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putLong("consecutiveLocalDailyMini4", val);
        editorFlag.apply();
    }

    public static long getNumberOfConsecutiveLocalDailyFour(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getLong("consecutiveLocalDailyMini4", 0);
    }


    /**
     * Boolean under "questUnlocked". It reads false until it is set.
     */
    public static void setQuestUnlockedOnce(String prefName, boolean val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putBoolean("questUnlocked", val);
        editorFlag.apply();
    }

    public static boolean getQuestUnlockedOnce(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getBoolean("questUnlocked", false);
    }

    /**
     * Read-and-clear check with the retargeted flag taking priority. When both flags are set, the
     * first call clears only the retargeted flag and returns 2. The regular flag survives, so the
     * next call clears it and returns 1, and a third call returns 0.
     */
    public static int checkNotifTriggered() {
        Log.i("DTC", "check coming here logs 1234");
        boolean val = getRetargetedNotifTriggered("Retargeted", context);
        setRetargetedNotifTriggered("Retargeted", false, context);
        if(val){
            return 2;
        }

        val = getOtherNotifTriggered("Regular", context);
        setOtherNotifTriggered("Regular", false, context);
        if(val){
            return 1;
        }
        return 0;
    }

    /**
     * Boolean under "Any_Notif", consumed by checkAnyNotifTriggered.
     */
    public static void setNotifTriggered(String prefName, boolean val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putBoolean("Any_Notif", val);
        editorFlag.apply();
    }

    public static boolean getNotifTriggered(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getBoolean("Any_Notif", false);
    }

    /**
     * Int under "Regular_Notif", defaulting to 0 on read.
     */
    public static void setRegularNotifTriggered(String prefName, int val, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFlag = spPrefFlag.edit();
        editorFlag.putInt("Regular_Notif", val);
        editorFlag.apply();
    }

    public static int getRegularNotifTriggered(String prefName, Context c){
        SharedPreferences spPrefFlag = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return spPrefFlag.getInt("Regular_Notif", 0);
    }

    /**
     * Clears both flags that checkNotifTriggered reports, so nothing is pending until a receiver
     * sets them again.
     */
    public static void setTodaysNotifTriggered(){
        setRetargetedNotifTriggered("Retargeted", false, context);
        setOtherNotifTriggered("Regular", false, context);
    }

    /**
     * Read-and-clear of "Any_Notif", mapped to 1 or 0 for the script side.
     */
    public static int checkAnyNotifTriggered() {
        boolean val = getNotifTriggered("Any_Notif", context);
        setNotifTriggered("Any_Notif", false, context);
        return val?1:0;
    }

    /**
     * One-shot broadcast min minutes from now carrying the given type. The type is also the
     * request code, so a second call with the same type replaces the first alarm. For example,
     * (30, 3) fires type 3 thirty minutes later. Negative minutes put the time in the past, and
     * AlarmManager fires such alarms promptly.
     */
    public static void setupAlarmAfter(int min, int type) {
        if(context == null){
            Log.i("DTC", "Context not set in setupAlarmAfter");
            return;
        }
        Log.i("DTC", "Setting up alarm after "+min);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        JSONObject info = new JSONObject();
        try {
            info.put("type", type);
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }

        Bundle b = new Bundle();
        b.putString("info", info.toString());
        intent.putExtras(b);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, type, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE,min);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
        // set() is inexact on newer API levels, so delivery may come somewhat after the requested
        // minute.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

    }

    /**
     * True exactly for -1 to -4, the same codes that getFailReason names.
     */
    public static boolean isErrorCode(int res) {
        if (res == -1 ||
                res == -2 ||
                res == -3 ||
                res == -4) {
            return true;
        }

        return false;
    }

    /**
     * True if any of the three package names listed is installed, checked in order by
     * isAppInstalled.
     */
    public static boolean isFbInstalled() {
        boolean check = isAppInstalled("com.facebook.katana")
                || isAppInstalled("com.facebook.lite")
                || isAppInstalled("com.facebook.android");
         return check;
    }

    /**
     * Maps -2 to -4 to their reason keys. -1 and any other value both give "not_defined".
     */
    public static String getFailReason(int res) {
        String key = "not_defined";
        switch (res) {
            case -4:
                key = "no_image";
                break;
            case -3:
                key = "no_invitable";
                break;
            case -2:
                key = "no_fbconnect";
                break;
            case -1:
                key = "not_defined";
                break;
            default:
                break;
        }

        return key;
    }

    /**
     * Bytes this app's UID has received since boot, in kilobytes. Sent bytes are not included. If
     * the device reports UNSUPPORTED (-1), the result is a tiny negative number.
     */
    public static double getTotalDataUsage() {
        int uid = android.os.Process.myUid();
        long bytes = TrafficStats.getUidRxBytes(uid);
        double kb = bytes / 1024.0;
        return kb;
    }

    /**
     * Returns the advertising ID, or an empty string on any failure. The library throws when
     * called on the main thread, so on that thread the result is always empty.
     */
    public static String getAdvertiserId() {
        String advertiserId = "";
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertiserId = adInfo.getId();
        }
        catch (Exception e) {
        }
        return advertiserId;
    }

    public static String getAdjustId() {
        return Adjust.getAdid();
    }

    /**
     * Falls back to true when the info cannot be read, treating an unknown state as limited.
     */
    public static boolean isLimitTracking() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return adInfo.isLimitAdTrackingEnabled();
        }
        catch (Exception e) {
        }

        return true;
    }

    /**
     * Names for ad error codes 0 to 3. Any other code gives an empty string.
     */
    public static String getAdmobBannerError(int error) {
        String key = "";
        switch(error) {
            case 0:
                key = "INTERNAL_ERROR";
                break;
            case 1:
                key = "INVALID_REQUEST";
                break;
            case 2:
                key = "NETWORK_ERROR";
                break;
            case 3:
                key = "NO_FILL";
                break;
        }
        return key;
    }

    /**
     * Wraps msg as a quoted string argument to the named script function and queues it for
     * evaluation. For example, ("utilObj.forceSync", "a\"b") produces utilObj.forceSync("a\"b").
     */
    public static void sendJSCallBack(final String functionName, final String msg) {
        Log.d("DTCcallback", msg);
        String evalString = getEvalString(functionName, msg);
        sendJSCallBack(evalString);

    }

    // Escapes the message so it stays a single JS string literal
    private static String getEvalString(String functionName, String msg){
        // Backslashes are doubled first so the escapes added by the later replaces are not doubled
        // again. A message C:\x"y becomes C:\\x\"y.
        String encodedMsg = msg.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
        String evalString = functionName + "(\"" + encodedMsg + "\")";
        return evalString;
    }


    /**
     * Builds a view intent with the phone number and the URL-encoded text for the package set
     * below. It is started only when some activity resolves it. NEW_TASK is set because it is
     * started from context, which may not be an activity.
     */
    private static void subscribeOnWhatsApp(String message,String phoneNo){
        final String url;
        PackageManager packageManager = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_VIEW);

        try {
            url = "https://api.whatsapp.com/send?phone="+phoneNo+"&text=" + URLEncoder.encode(message, "UTF-8");
            i.setPackage("com.whatsapp");
            i.setData(Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (i.resolveActivity(packageManager) != null) {
                context.startActivity(i);
            }
        } catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Drops the call when initJSComplete is false. Otherwise queueEvent runs the evaluation on the
     * GL thread, where the Cocos2d-x script engine runs, instead of the caller's thread.
     */
    private static void sendJSCallBack(final String msg) {
        if(!initJSComplete)return;
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.d("DTC", "JS callback:" + msg);
                Cocos2dxJavascriptJavaBridge.evalString(msg);
            }
        });
    }

    /**
     * Returns the first non-loopback IPv4 address (4 raw bytes) found on any interface, as dotted
     * text. IPv6 addresses are skipped. Returns an empty string when none exists or the interface
     * list fails.
     */
    public static String getLocalIpAddress(){

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException e) {
            Crashlytics.logException(e);
        }
        return "";

    }

    /**
     * WifiManager reports the address as an int with the first octet in the lowest byte. For
     * example, 0x0100A8C0 formats as 192.168.0.1. Zero means there is no Wi-Fi address, so the
     * interface scan is used instead. Any failure leaves the empty string.
     */
    public static String getIpAddress() {
       String ipAddress = "";
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ip = wm.getConnectionInfo().getIpAddress();
            if (ip == 0) {
                ipAddress = getLocalIpAddress();
            } else {
                ipAddress = String.format("%d.%d.%d.%d",
                        (ip & 0xff),
                        (ip >> 8 & 0xff),
                        (ip >> 16 & 0xff),
                        (ip >> 24 & 0xff));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return ipAddress;
    }

    /**
     * Opens the URL with whatever app handles ACTION_VIEW. Parse errors and missing handlers are
     * only printed.
     */
    public static void openUrl(final String url){

        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Sends available memory in whole megabytes to the script side instead of returning it.
     * 1,610,612,736 bytes becomes 1536.
     */
    public static void getFreeMem() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) Cocos2dxHelper.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long availableMegs = mi.availMem / 1048576L;

        sendJSCallBack("machineLearningDataObj.setAvailableMem",""+availableMegs);

    }

    /**
     * Same as getFreeMem, but sends the device's total memory.
     */
    public static void getTotalMem() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) Cocos2dxHelper.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long totalMegs = mi.totalMem / 1048576L;

        sendJSCallBack("machineLearningDataObj.setTotalMem",""+totalMegs);
    }

    public static void setIsNotifClicked(boolean val) {
        isNotifClicked = val;
    }

    public static boolean getIsNotifClicked() {
        return isNotifClicked;
    }

    /**
     * Shares text to the package set below after a successful User.get(). k is the tracking
     * category. When no activity resolves the intent, it shows a toast, records a "not_installed"
     * counter and returns false.
     */
    public static boolean shareTweet(final String k, final String msg) {
        /*
        try android tweet
        else tell the user install twitter android
        */
        if (activity == null) {
            Log.i("DTC", "Activity not set in shareTwitter");
            return false;
        }
        Track.setContext(activity);

        User.setContext(activity);
        try {
            User.get();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setPackage("com.twitter.android");
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);

        // isCallable checks resolution first, so startActivity is not reached for an intent
        // nothing can handle.
        if (isCallable(sendIntent, activity)) {
            activity.startActivity(sendIntent);
            return true;
        }
        else {
            showMessage(activity.getResources().getString(R.string.not_installed_twtr));
            Track.trackCounter(k, "invite", "twtr", "not_installed", "", "", "", "0", "");
        }

        return false;
    }

    /**
     * Level-up share through shareTweet, with "levelup" as the tracking key.
     */
    public static boolean levelUpShareTwtr(String msg) {
        return shareTweet("levelup", msg);
    }

    /**
     * Takes the first whitespace-separated token, cuts it to 10 characters, then removes ';' and
     * ','. Removal comes after the cut, so the result can be shorter: "Alexandrina, Smith" gives
     * "Alexandrina," then "Alexandrin". A leading space makes the first token empty, so the result
     * is "".
     */
    public static String getFirstName(String fullName){
        String firstName = fullName.split("\\s+")[0];
        if(firstName.length() > 10) {
            firstName = firstName.substring(0,10);
        }
        return firstName.replace(";", "").replace(",", "");
    }

    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY. Returns false for a null
     * context or a null list.
     */
    public static boolean isCallable(Intent intent, Context context) {
        if (context == null) return false;

        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list == null) {
            return false;
        } else {
            return (list.size() > 0);
        }
    }

    /**
     * Linear scan of the installed-application list for an exact package name match. It reads
     * context without a null check.
     */
    public static boolean isAppInstalled(String pkgName) {
        List<ApplicationInfo> packages;
        PackageManager pm;

        pm = context.getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(pkgName))
                return true;
        }

        return false;
    }

    public static boolean shareOnWhatsapp(String message) {
        /*
        try android whatsapp package
        else tell the user install whatsapp android
        */
        if (activity == null) {
            Log.i("DTC", "Activity not set in shareOnWhatsapp");
            return false;
        }

        Track.setContext(activity);
        User.setContext(activity);
        try {
            User.get();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try{
            Uri bmpUri = createBitmap();

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setPackage("com.whatsapp");

            sendIntent.setType("*/*");
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            if (isCallable(sendIntent, activity)) {
                activity.startActivity(sendIntent);
                return true;
            } else {
                showMessage(activity.getResources().getString(R.string.not_installed_whatsapp));
                Track.trackCounter("dialog", "", "", "fail", "wa", "", "", "0", "");
            }
            return false;
        }  catch (Exception e) {
            showMessage(activity.getResources().getString(R.string.error_generic));
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Text-only share to the package set below, after a successful User.get(). When that package
     * cannot handle the intent, only a toast is shown; no tracking counter is recorded.
     */
    public static  boolean shareOnGooglePlus(String message){
        /*
        try android google plus package
        else tell the user install google plus android
        */
        if (activity == null) {
            Log.i("DTC", "Activity not set in shareOnTumblr");
            return false;
        }

        Track.setContext(activity);
        User.setContext(activity);
        try {
            User.get();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        Intent gpIntent = new Intent(Intent.ACTION_SEND);
        gpIntent.setType("text/plain");
        gpIntent.putExtra(Intent.EXTRA_TEXT, message);
        gpIntent.setPackage("com.google.android.apps.plus");

        if (isCallable(gpIntent, activity)) {
            activity.startActivity(gpIntent);
            return true;
        }
        else {
            showMessage(activity.getResources().getString(R.string.not_installed_googleplus));
        }

        return false;

    }

    /**
     * Text-only share to the package set below. Unlike most share helpers it skips the User.get()
     * check.
     */
    public static boolean shareOnMessenger(String message) {
        /*
        try android facebook messenger package
        else tell the user install messenger android
        */
        if (activity == null) {
            Log.i("DTC", "Activity not set in shareOnMessenger");
            return false;
        }

        Track.setContext(activity);

        Intent fmIntent = new Intent(Intent.ACTION_SEND);
        fmIntent.setType("text/plain");
        fmIntent.putExtra(Intent.EXTRA_TEXT, message);
        fmIntent.setPackage("com.facebook.orca");

        if (isCallable(fmIntent, activity)) {
            activity.startActivity(fmIntent);
            return true;
        }
        else {
            showMessage(activity.getResources().getString(R.string.not_installed_messenger));
            Track.trackCounter("dialog", "", "", "fail", "msg", "", "", "0", "");
        }

        return false;

    }

    /**
     * Image-plus-text share to the package set below, with no User.get() check. A tracking counter
     * with "tw" is recorded when it cannot be handled.
     */
    public static boolean shareTwtr(String message){
        //try android twitter package
        //else tell the user install twitter android
        if (activity == null) {
            Log.i("DTC", "Activity not set in shareOnTwtr");
            return false;
        }
        Track.setContext(activity);

        try{
            Uri bmpUri = createBitmap();

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setPackage("com.twitter.android");
            Log.i("DTC", "Activity not set in shareTextAnywhere5");

            sendIntent.setType("*/*");
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            if (isCallable(sendIntent, activity)) {
                activity.startActivity(sendIntent);
                return true;
            } else {
                showMessage(activity.getResources().getString(R.string.not_installed_twitter));
                Track.trackCounter("dialog", "", "", "fail", "tw", "", "", "0", "");
            }
            return false;
        }  catch (Exception e) {
            showMessage(activity.getResources().getString(R.string.error_generic));
            e.printStackTrace();
            return false;
        }

    }

    public static void sharePhotoAndUrlAnywhere(String message){
        Uri bmpUri;
        if (activity == null) {
            Log.i("DTC", "Activity not set in shareTextAnywhere");
            return;
        }
        Track.setContext(activity);

        User.setContext(activity);
        try {
            User.get();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try{
            bmpUri = createBitmap();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "DTC!");
            sendIntent.setType("*/*");//looking for anything
            activity.startActivity(Intent.createChooser(sendIntent, "Share with"));
            return;
        } catch (Exception e) {
            showMessage(activity.getResources().getString(R.string.error_generic));
            return;
        }
    }

    /**
     * Sets the same target package as shareOnWhatsapp and differs from it only in the counter
     * recorded when that package cannot handle the intent.
     */
    public static boolean shareOnSms(String message){
        /*
        try android whatsapp package
        else tell the user install whatsapp android
        */
        if (activity == null) {
            Log.i("DTC", "Activity not set in shareTextAnywhere");
            return false;
        }

        Track.setContext(activity);
        User.setContext(activity);
        try {
            User.get();

        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try{
            Uri bmpUri = createBitmap();

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setPackage("com.whatsapp");
            Log.i("DTC", "Activity not set in shareTextAnywhere5");

            sendIntent.setType("*/*");
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            if (isCallable(sendIntent, activity)) {
                activity.startActivity(sendIntent);
                return true;
            } else {
                showMessage(activity.getResources().getString(R.string.not_installed_whatsapp));
                Track.trackCounter("free_cash", "invite", "whatsapp", "not_installed", "", "", "", "0", "");
            }
            return false;
        }  catch (Exception e) {
            showMessage(activity.getResources().getString(R.string.error_generic));
            e.printStackTrace();
            return false;
        }
    }

    public static Uri createBitmap() {

        Bitmap bitmap = BitmapFactory.decodeFile(getFilesDirPath() + "/share_photo111.png");
        Log.i("DTC", "Activity not set in shareTextAnywhere1");
        String path = activity.getExternalCacheDir() + "/game_screenshot.png";
        Log.i("DTC", "Activity not set in shareTextAnywhere2");

        File file = new File(path);
        Uri bmpUri = null;
        // try-with-resources closes the stream even if compress throws.
        try (OutputStream out = new FileOutputStream(file)) {
            Log.i("DTC", "Activity not set in shareTextAnywhere3");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("DTC", "Activity not set in shareTextAnywhere4");
        path = file.getPath();
        bmpUri =  Uri.parse("file://" + path);

        return bmpUri;
    }
    /**
     * Starts the other app's launcher activity if the package manager can give one. Returns false
     * when it cannot, so the caller can fall back.
     */
    public static boolean launchAnotherGame(String pkgName) {
        //launch if present
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);//null pointer check in case package name was not found
            return true;
        }
        return false;
    }

    /**
     * Plain-text share through a chooser. The "others" invite counter is recorded before the
     * chooser opens, so it counts attempts rather than completed shares.
     */
    public static boolean shareAnywhere(String message) {
        if (activity == null) {
            Log.i("DTC", "Activity not set in shareAnywhere");
            return false;
        }

        Track.setContext(activity);
        User.setContext(activity);
        try {
            User.get();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            Track.trackCounter("free_cash", "invite", "others", "", "", "", "", "1", "");

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);

            activity.startActivity(Intent.createChooser(sendIntent, "Share with"));

            return true;
        } catch (Exception e) {
            showMessage(activity.getResources().getString(R.string.error_generic));

            return false;
        }
    }

    /**
     * Same chooser share as shareAnywhere but records no counter and returns nothing.
     */
    public static void shareTextAnywhere(String message) {
        if (activity == null) {
            Log.i("DTC", "Activity not set in shareTextAnywhere");
            return;
        }

        Track.setContext(activity);
        User.setContext(activity);
        try {
            User.get();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            activity.startActivity(Intent.createChooser(sendIntent, "Share with"));
            return;
        } catch (Exception e) {
            showMessage(activity.getResources().getString(R.string.error_generic));

            return;
        }
    }

    /**
     * Once filesStored exists, the answer comes only from that map and the disk is not touched, so
     * a file missing from the map reads as absent even if it is on disk. Before that, it opens the
     * file and closes it at once, and any failure means absent.
     */
    public static boolean fileExists(String fileName) throws JSONException {
        if (filesStored != null) {
            if (filesStored.has(fileName)) {
                // Values are always stored as true in this class. The cast assumes nothing else
                // writes to this map.
                Boolean found = (Boolean) filesStored.get(fileName);
                if (found != null)
                    return found;
            }
            return false;

        } else {
            try {
                context.openFileInput(fileName).close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Reads "screen_val" from the "pushNotifPrefFlag" file with -1 as the default. getScreenVal
     * reads the same key from "pushNotifPref", a different file.
     */
    public static int getshowScreenVal() {

        SharedPreferences spPrefFlag = activity.getSharedPreferences("pushNotifPrefFlag", Context.MODE_PRIVATE);
        int screenVal = spPrefFlag.getInt("screen_val", -1);

        return screenVal;
    }

    /**
     * Returns "nil" when no quest id was stored.
     */
    public static String getScreenQuestId() {

        SharedPreferences spPrefFlag = activity.getSharedPreferences("pushNotifPrefFlag", Context.MODE_PRIVATE);
        String screenVal = spPrefFlag.getString("show_screen_quest_id", "nil");
        return screenVal;
    }

    public static void setPushNotifType(String type) { //sets the type of push notif directly
        pushNotifType = type;
        Log.i("DTC","this is val 11 " + type);
    }

    public static String getPushNotifTypeV1() { //returns the type of push notif

        Log.i("DTC","this is val get " + pushNotifType);
        return pushNotifType;
    }

    public static void setNotifString(String val) {
        notifString = val;
        Log.i("DTC","this is val "+ val);
    }

    public static String getNotifString() {
        Log.i("DTC","this is val notif " + notifString);
        return notifString;
    }

    /**
     * Opens a private file for overwrite. Returns null on failure, after logging the exception.
     */
    private static FileOutputStream getOutputStream(String fileName) {
        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            return fos;
        } catch (Exception e) {
            Crashlytics.logException(e);
            return null;
        }
    }

    /**
     * Returns the Firebase instance token, or "" while none is available yet.
     */
    public static String getParseId() {
        String parseId = FirebaseInstanceId.getInstance().getToken();
        if (parseId == null)
            parseId = "";

        return parseId;
    }

    public static boolean isTriggeredFromPushNotif() {
        return AppActivity.checkIfTriggerFromPushNotif();
    }

    public static int getScreenVal() {

        // Reads from "pushNotifPref" with -1 when unset.
        SharedPreferences spPrefFlag = activity.getSharedPreferences("pushNotifPref", Context.MODE_PRIVATE);
        int screenVal = spPrefFlag.getInt("screen_val", -1);

        return screenVal;
    }

    public static String getShowScreenQuestId() {

        SharedPreferences spPrefFlag = activity.getSharedPreferences("pushNotifPref", Context.MODE_PRIVATE);
        String val = spPrefFlag.getString("showScreenQuestId", "");

        return val;
    }


    /**
     * Overwrites the named private file with data. The stream is closed in finally even if the
     * write fails. A null stream from getOutputStream throws, and the outer catch logs it. The map
     * entry is added only after a successful write, and it is persisted subject to the 5-second
     * throttle.
     */
    public static void saveFileAs(String fileName, byte[] data) {
        try {
            FileOutputStream fos = getOutputStream(fileName);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            if (filesStored != null) {
                filesStored.put(fileName, true);
                updateFileListFile();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("DTC", "Failed to save fileName:" + fileName);

        }
    }

    /**
     * Rebuilds filesStored from the files now in private storage, replacing any earlier map, and
     * saves it to local storage at once without the throttle. After this, fileExists answers from
     * the map.
     */
    public static String[] getFileList() throws JSONException {
        String[] fileList = context.fileList();
        filesStored = new JSONObject();
        for (int i = 0; i < fileList.length; i++) {
            String fileName = fileList[i];
            filesStored.put(fileName, true);
        }
        Cocos2dxLocalStorage.setItem("wc_file_list.json", filesStored.toString());
        return fileList;
    }

    public static String getFilesDirPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Parent of the cache directory, which is the app's private data directory.
     */
    public static String getBaseDirPath() {
        return context.getCacheDir().getParent();
    }

    public static String getCacheDirPath() {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * Returns null when external storage is unavailable, because getExternalCacheDir() then
     * returns null and the exception is swallowed.
     */
    public static String getExternalBaseDirPath() {
        String dir = null;
        try {
            dir = context.getExternalCacheDir().getParent();
        }
        catch (Exception e) {
        }
        return dir;
    }

    /**
     * Drops the name from the map and saves the map at once. Returns whether the platform actually
     * deleted the file.
     */
    public static boolean deleteFile(String fileName) {
        if(filesStored != null) {
            filesStored.remove(fileName);
            Cocos2dxLocalStorage.setItem("wc_file_list.json", filesStored.toString());
        }
		   
        return context.deleteFile(fileName);
    }

    /**
     * Reads a local-storage item of the form "url,name;url,name" and queues downloads for names
     * not yet present, at most maxAtOneTime per call. Files already present are skipped without
     * counting. A call is refused when the last batch was under 90 seconds ago and queued more
     * than 2 files. For example, 3 files queued at t=0 block a call at t=60 s, while 2 files
     * queued would not.
     */
    public static void downloadImages(final String urlFileName) {
        if(!isPingWorking())return;
        String urlImgNameInfo = Cocos2dxLocalStorage.getItem(urlFileName);
        if (downloadImageInProgress) {
            log("Download already in progress");
            return;
        }

        long curTime = Util.getCurrentTimestampMs();

        if ((curTime - lastDownloadTime) < (90 * 1000) && lastDownloadCount > 2) {
            log("Last download was less than 90 seconds ago");
            return;
        }
        // The time is recorded before the loop, so even a batch that queues nothing restarts the
        // 90-second window.
        lastDownloadTime = curTime;
        Log.d("DTC", "download image started " + urlImgNameInfo);
         String[] pairs = urlImgNameInfo.split(";");
        String[] pair = null;
        lastDownloadCount = 0;
        for (int i = 0, chosen = 0; i < pairs.length && chosen < maxAtOneTime; i++) {
            // Each entry is split as url at index 0 and file name at index 1. An entry without a
            // comma throws inside the try, and only that entry is skipped.
            pair = pairs[i].split(",");
            try {
                if(!fileExists(pair[1])){
                    chosen++;
                    downloadFile(pair[1], pair[0],"", "", "");
                    Log.d("DTC", "Downloading " + i + "th image :: " + pair[1]);
                    lastDownloadCount++;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    public static void showVideoWithPlacementId(final String screen) {
        Log.d("SJ", "Reached video");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Fetches url + postProcessing through the shared Volley queue. When postProcessing is ".gz",
     * the body is gunzipped into saveAs; otherwise the raw bytes are saved. For example,
     * ("a.json", "base/a.json", ".gz", ...) requests base/a.json.gz and writes the unzipped
     * content to a.json. A non-empty callback is sent after either path, even if saving failed.
     */
    public static void downloadFile(final String saveAs,final String url,final String postProcessing,
                                    final String callback,final String callbackMsg){

        Request request = new VolleyFileRequest(url + postProcessing, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(final byte[] response) {
                Log.i("DTC","Response success for byte resp:"+saveAs+"in "+ getFilesDirPath());
                if (postProcessing.equals(".gz")) {
                    try {
                        GZIPInputStream zis = new GZIPInputStream(new ByteArrayInputStream(response));
                        FileOutputStream fos = getOutputStream(saveAs);

                        // writeToStream closes both streams. The map is updated only when the copy
                        // succeeded and the map has been built.
                        if (writeToStream(zis, fos) && filesStored != null) {
                            filesStored.put(saveAs, true);
                            updateFileListFile();
                        }
                    }
                    catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                }else {
                    saveFileAs(saveAs, response);
                }
                if(!callback.equals("")){
                    sendJSCallBack(callback,callbackMsg);
                }

            }
        }, new Response.ErrorListener() {
            // Errors are only printed. No script callback is sent, so the game gets no signal for
            // a failed download.
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }, null);
        Log.i("DTC","Volley request: "+saveAs);


        // One request queue is built on first use and shared by all downloads.
        if (downloadRequestQueue == null) {
            // Built on the application context so the queue does not hold the activity. It
            // requires activity to be set the first time.
            downloadRequestQueue = Volley.newRequestQueue(activity.getApplicationContext(), new HurlStack());
        }
        RequestQueue mRequestQueue = downloadRequestQueue;
        mRequestQueue.add(request);

    }
    /**
     * Saves the file map at most once per 5 seconds. A change made within 5 seconds of the last
     * save stays only in memory until a later call falls outside the window. For example, a save
     * at t=0 blocks calls until after t=5000 ms.
     */
    public static void updateFileListFile() {
        if (filesStored == null)
            return;

        if (getCurrentTimestampMs() - fileListUpdateTime > 5000) {
            Cocos2dxLocalStorage.setItem("wc_file_list.json", filesStored.toString());
            fileListUpdateTime = getCurrentTimestampMs();
        }
    }

    /**
     * Reads the stream to the end in 30,000-byte chunks. On an error it returns whatever was read
     * so far. The stream is not closed here.
     */
    private static byte[] getByteArrayFromInputStream(InputStream is) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            int nRead;
            byte[] data = new byte[30000];

            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }
        return buffer.toByteArray();
    }

    /**
     * Copies is to os in 30,000-byte chunks until end of stream. Returns true only if the whole
     * copy finished. Both streams are closed in finally whether or not the copy succeeded, so
     * callers must not reuse them.
     */
    public static boolean writeToStream(InputStream is, OutputStream os) {
        try {
            final int bufferSize = 30000;
            byte[] buffer = new byte[bufferSize];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return true;
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    Crashlytics.logException(e);
                }
            }
            if (os != null) {
                try {
                    os.close();
                }
                catch (IOException e) {
                    Crashlytics.logException(e);
                }
            }

        }
    }

    public static void logFreeMemory() {
        try {
            Runtime info = Runtime.getRuntime();
            info.freeMemory();
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
