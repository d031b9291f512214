/*
 * Static helper hub that links the Android host activity with a Cocos2d-x JavaScript layer and a
 * Flutter module: it answers device, network and identity queries, opens share, mail, review and
 * URL flows, downloads and indexes files, and keeps notification state in SharedPreferences.
 * Shared state lives in static fields, so setActivity (or setContext for context-only calls) has
 * to run first, and many methods return "", 0, false or do nothing when it has not. Java reaches
 * the script layer through sendJSCallBack, which escapes the data into a call string and queues it
 * on the GL thread, but only after initJSComplete has been called. Downloads go through a Volley
 * queue and update an in-memory file index that fileExists consults and that is mirrored to local
 * storage under wc_file_list.json. Notification scheduling sends AlarmManager broadcasts to
 * AlarmReceiver whose request codes double as alarm types, so rescheduling a type replaces its
 * earlier alarm.
 */
package in.mellavo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.adjust.sdk.Adjust;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.RewardedVideoAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.safedk.android.utils.Logger;

import in.crossy.daily_crossword.R;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.flutter.FlutterBridge;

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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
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
	 * Filled by GetGoogleAdvertiserId; stays "" until that task finishes, and is left unchanged
	 * when limit-ad-tracking is on.
	 */
	public static String advertiserId = "";
	/**
	 * Set only by setActivity; share, dialog, preference and display helpers read it and mostly
	 * bail out or throw when it is null.
	 */
	private static Activity activity;
	/**
	 * Set by setActivity or setContext; used for files, system services, alarms and preferences
	 * throughout.
	 */
	private static Context context;
	/**
	 * The single running Firebase performance trace; non-null between screenTraceStart and
	 * screenTraceStop.
	 */
	private static Trace myTrace;
	static boolean downloadImageInProgress;
	private static long fileListUpdateTime;
	/**
	 * In-memory index of stored file names (name -> true); null until getFileList runs, and while
	 * null fileExists probes the disk instead.
	 */
	private static JSONObject filesStored;
	/**
	 * Millisecond time of the last downloadImages run that passed its checks; used with
	 * lastDownloadCount for the 90-second throttle.
	 */
	static long lastDownloadTime;
	/**
	 * Set once the advertiser-ID task has delivered, even when it failed and delivered empty
	 * values.
	 */
	public static boolean hasAdvIDDataBeenPopulated = false;
	static boolean check;
	private static long lastPingCheck;
	static boolean isPingWorking = true;
	/**
	 * Number of downloads the last downloadImages run started; the throttle applies only when this
	 * is above 2.
	 */
	static int lastDownloadCount = 0;
	/**
	 * Second-resolution time of the last real connectivity query; hasNetworkConnectivity reuses
	 * its cached answer for under 5 seconds after it.
	 */
	private static long lastNetworkCheck;
	private static RewardedVideoAd rewardedVideoAd;
	private static boolean isNotifClicked = false;
	private static boolean userIsNetworkConnected = true;
	private static String notifString = "";
	public static String screenName = "";
	/**
	 * Gate for sendJSCallBack: until initJSComplete() sets it, callbacks are dropped and return
	 * false.
	 */
	public static boolean initJSComplete = false;
	public static long app_start_time;
	public static boolean islimitAdtrackingEnabled = false;
	public static String parseIDforFirebase = "";
	private static String pushNotifType = "";
	/**
	 * "de" is the default; setShortCutIconType lets "na" replace only this default, while any
	 * other value replaces whatever is set.
	 */
	public static String shortCutIconType = "de";
	static String appIndexingInfo = "";
	public static boolean isNotifClickedBeforeJSInit = false;
	public static int notifClickedTypeBeforeInit = 0;
	public static String notifClickTrackingDetails = "";

	// max images downloaded in one downloadImages call
	static int maxAtOneTime = 21;
	private RewardedVideoAd mAd;

	/**
	 * Runs the advertising-ID lookup off the main thread and publishes the result into the static
	 * fields, then nudges JavaScript to re-read it.
	 */
	static class GetGoogleAdvertiserId extends AsyncTask<String, Void, List<String>> {

		@Override
		protected List<String> doInBackground(String... strings) {
			// Returns a two-item list: the ID and the limit flag as a string, so onPostExecute can
			// compare it with "true".
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				return Arrays.asList(adInfo.getId(), "" + adInfo.isLimitAdTrackingEnabled());
			} catch (Exception e) {
				// Any failure (no Play services, I/O, context unset) yields two empty strings,
				// which onPostExecute reads as tracking allowed and an empty ID.
				return Arrays.asList("", "");
			}
		}

		@Override
		protected void onPostExecute(List<String> params) {
			// Only the exact string "true" enables the limit; the "" from a failed lookup counts
			// as not limited.
			if (params.get(1).equals("true")) {
				islimitAdtrackingEnabled = true;
			} else {
				islimitAdtrackingEnabled = false;
			}
			// With limit tracking on, advertiserId keeps its previous value instead of taking the
			// returned ID.
			if (!islimitAdtrackingEnabled) {
				advertiserId = params.get(0);
			}
			Log.d("DTC", "AdvertiserId populating " + params.toString() + advertiserId + islimitAdtrackingEnabled);
			// Marked populated even after a failed lookup, so getAdvertiserId stops restarting the
			// task from here on.
			hasAdvIDDataBeenPopulated = true;
			// Sent through the gated sendJSCallBack, so if JS init has not finished yet the notice
			// is dropped and JavaScript must ask again.
			Util.sendJSCallBack("advIdCorrectorObj.tryFixAdvertiserIdNative", "");
		}
	}

	public static int getClientBuildVersion() {
		return getVersionCode();
	}

	/**
	 * Non-blocking: when the data is not yet populated it starts another background lookup and
	 * returns the current value at once, often "" on first calls.
	 */
	public static String getAdvertiserId() {
		if (advertiserId == null || hasAdvIDDataBeenPopulated == false) {
			fetchAdvertiserDetails();
		}
		return advertiserId;
	}

	public static boolean getHasAdvIDDataBeenPopulated() {
		return hasAdvIDDataBeenPopulated;
	}

	public static String getAdjustId() {
		return Adjust.getAdid();
	}

	public static String getAppIndexingInfo() {
		return appIndexingInfo;
	}

	/**
	 * Starts the background lookup if needed and returns the flag as it stands now, which is false
	 * until the lookup reports otherwise.
	 */
	public static boolean getIsLimitAdTracking() {
		if (hasAdvIDDataBeenPopulated == false)
			fetchAdvertiserDetails();
		return islimitAdtrackingEnabled;
	}

	/**
	 * Falls back to true (limited) when the lookup throws, e.g. if starting the task fails outside
	 * its own catch.
	 */
	public static boolean isLimitTracking() {
		try {
			return getIsLimitAdTracking();
		} catch (Exception e) {

		}
		return true;
	}

	/**
	 * Returns the SIM's ISO country code from TelephonyManager, or "" when the activity is unset;
	 * an exception is logged and leaves the empty string.
	 */
	public static String getCountry() {
		if (activity == null) {
			Log.i("DTC", "Activity not set in getCountry");
			return "";
		}
		String ret = "";
		try {
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			ret = tm.getSimCountryIso();
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return ret;
	}

	/**
	 * Keeps the first whitespace-separated word, cut to 10 characters, with semicolons and commas
	 * removed; "abcdefghijklm xy" gives "abcdefghij".
	 */
	public static String getFirstName(String name) {
		// A name that starts with whitespace splits into an empty first token, so the result is
		// "".
		String fName = name.split("\\s+")[0];
		if (fName.length() > 10) {
			fName = fName.substring(0, 10);
		}
		// Characters are stripped after the cut, so the result can be shorter than 10, e.g.
		// "ab,cdefghijk" becomes "abcdefghi".
		return fName.replace(";", "").replace(",", "");
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Returns the ANDROID_ID secure setting, or "" when no context has been set.
	 */
	public static String getDeviceId() {
		if (context == null) {
			Log.i("DTC", "Context not set in getDeviceId");
			return "";
		}
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns the installed package's versionCode, or 0 when the context is unset or the lookup
	 * fails.
	 */
	public static int getVersionCode() {
		if (context == null) {
			Log.i("DTC", "Context not set in getVersionCode");
			return 0;
		}
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception ex) {
		}
		return versionCode;
	}

	// tracking parameters for a notification click
	public static void setNotifClickTrackingDetails(String input) {
		notifClickTrackingDetails = input;
	}

	// send the tracking info to javascript
	public static void getNotifClickTrackingDetails() {
		sendJSCallBack("notifInfraObj.getTrackingDetailsFromJava", notifClickTrackingDetails);
	}

	/**
	 * Returns the package versionName, with "0" when the activity is unset or the lookup fails.
	 */
	public static String getBuildVersion() {
		if (activity == null) {
			Log.i("DTC", "Activity not set in contactUs");
			return "0";
		}
		String versionName = "0";
		try {
			versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception ex) {
		}
		return versionName;
	}

	public static String getDeviceManufacturer() {
		String manufacturer = "";
		try {
			manufacturer = Build.MANUFACTURER;
		} catch (Exception ex) {
			Analytics.logException(ex);
		}
		return manufacturer;
	}

	public static int getOsCode() {
		return Build.VERSION.SDK_INT;
	}

	public static String getScreenQuestId() {
		// Uses the "pushNotifPrefFlag" file with default "nil". getShowScreenQuestId reads the
		// same file and key, with default "".
		SharedPreferences pref = activity.getSharedPreferences("pushNotifPrefFlag", 0);
		String id = pref.getString("show_screen_quest_id", "nil");
		return id;
	}

	/**
	 * Same read as getScreenVal: the screen_val int in pushNotifPrefFlag, -1 when it was never
	 * written.
	 */
	public static int getshowScreenVal() {
		SharedPreferences pref = activity.getSharedPreferences("pushNotifPrefFlag", 0);
		int returnVal = pref.getInt("screen_val", -1);
		return returnVal;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;

	}

	public static String getCpuArch() {
		return Build.CPU_ABI;
	}

	/**
	 * Writes "true" with commit(), so the flag is on disk before this returns.
	 */
	public static void setIsGeoLocationDetectedFromCF() {
		try {
			SharedPreferences sharedPref = activity.getSharedPreferences("cfLocationFoundPref", 0);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("cfLocationFound", "true");
			editor.commit();
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}

	/**
	 * Three outcomes: "true" once set, "" when never set (the default of getString), and "false"
	 * only when reading throws.
	 */
	public static String getIsGeoLocationDetectedFromCF() {
		String val = "false";
		try {
			SharedPreferences sharedPref = activity.getSharedPreferences("cfLocationFoundPref", 0);
			val = sharedPref.getString("cfLocationFound", "");
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return val;
	}

	public static boolean isOnline() {
		if (hasNetworkConnectivity() == false) {
			return false;
		}
		return true;
	}

	/**
	 * Caches the answer in userIsNetworkConnected; e.g. a check at second 100 is reused for calls
	 * at 101 to 104, and a call at 105 queries again.
	 */
	public static boolean hasNetworkConnectivity() {
		long time = getCurrentTimestamp();
		// The timestamp is in seconds, so the window is under 5 whole seconds; on first use
		// lastNetworkCheck is 0 and the check always runs.
		if (time - lastNetworkCheck < 5) {
			return userIsNetworkConnected;
		}
		if (context == null) {
			Log.i("DTC", "Context not set in hasNetworkConnectivity");
			return false;
		}
		// The check time is recorded before the query, so a context-less call does not advance it
		// and the next call retries.
		lastNetworkCheck = time;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		// Any active network counts as connected; the code does not test whether it actually
		// reaches the internet.
		if (info == null) {
			userIsNetworkConnected = false;
		} else {
			userIsNetworkConnected = true;
		}
		return userIsNetworkConnected;
	}

	public static String getCacheDirPath() {
		return context.getCacheDir().getAbsolutePath();
	}

	public static String getBaseDirPath() {
		return context.getCacheDir().getParent();
	}

	/**
	 * Returns null when external storage is unavailable, because getExternalCacheDir then returns
	 * null and the NullPointerException is swallowed.
	 */
	public static String getExternalBaseDirPath() {
		String dir = null;
		try {
			dir = context.getExternalCacheDir().getParent();
		} catch (Exception e) {
		}
		return dir;
	}

	public static String getFilesDirPath() {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * Unix time in whole seconds, truncated from getCurrentTimestampMs.
	 */
	public static long getCurrentTimestamp() {
		return getCurrentTimestampMs() / 1000;
	}

	/**
	 * Prefers the Wi-Fi address and falls back to the first non-loopback IPv4 address of any
	 * interface when Wi-Fi reports 0.
	 */
	public static String getIpAddress() {
		String ip;
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			int ipAddress = wm.getConnectionInfo().getIpAddress();
			if (ipAddress == 0) {
				ip = getLocalIpAddress();
			} else {
				// WifiManager packs the address with its first octet in the lowest byte, so
				// 0x04030201 prints as 1.2.3.4.
				ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
						(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
			}
		} catch (Exception e) {
			Analytics.logException(e);
			ip = "";
		}
		return ip;
	}

	/**
	 * Sets only the context; methods that read the activity field still need setActivity.
	 */
	public static void setContext(Context ctx) {
		context = ctx;
	}

	/**
	 * Rebuilds the file index from every file in the app's private files directory and persists it
	 * at once, replacing any earlier index.
	 */
	public static String[] getFileList() throws JSONException {
		String[] fileList = context.fileList();
		filesStored = new JSONObject();

		for (int i = 0; i < fileList.length; i++) {
			String fName = fileList[i];
			filesStored.put(fName, true);
		}
		Cocos2dxLocalStorage.setItem("wc_file_list.json", filesStored.toString());
		return fileList;
	}

	/**
	 * Once getFileList has built the index, the answer comes only from the index; before that, it
	 * opens the private file to test existence.
	 */
	public static boolean fileExists(String fileName) throws JSONException {
		// Entries are only ever stored as true, so a name present in the index reports true and a
		// missing name reports false without touching disk.
		if (filesStored != null) {
			if (filesStored.has(fileName)) {
				Boolean val = (Boolean) filesStored.get(fileName);
				if (val != null) {
					return (val);
				} else
					return false;
			} else
				return false;
		}
		// Opening and closing the stream is the existence test; any exception, not just
		// file-not-found, reports false.
		try {
			context.openFileInput(fileName).close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static boolean handleFlutterAppPause() {
		sendJSCallBack("utilObj.onPauseFromFlutter", "");
		return true;
	}

	/**
	 * Routes through shareTweet with "levelup" as the tracking category.
	 */
	public static boolean levelUpShareTwtr(String s) {
		return shareTweet("levelup", s);
	}

	public static void closeApp() {
		System.exit(1);
	}

	public static Uri createBitmap() {
		Bitmap bitmap = BitmapFactory.decodeFile(getFilesDirPath() + "/share_photo111.png");
		Log.i("DTC", "Activity not set in shareTextAnywhere1");
		String path = activity.getExternalCacheDir() + "/game_screenshot.png";
		Log.i("DTC", "Activity not set in shareTextAnywhere2");
		File file = new File(path);
		try (OutputStream out = new FileOutputStream(file)) {
			Log.i("DTC", "Activity not set in shareTextAnywhere3");
			// If decoding failed, bitmap is null and the exception is caught here, but the Uri for
			// the path is still returned.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("DTC", "Activity not set in shareTextAnywhere4");
		return Uri.parse("file://" + file.getPath());
	}

	/**
	 * Needs User.get() to succeed; it then counts a free_cash/invite event and opens the system
	 * chooser for plain text, returning false with a toast if that fails.
	 */
	public static boolean shareAnywhere(String text) {
		if (activity == null) {
			Log.i("DTC", "Activity not set in shareAnywhere");
			return false;
		}
		Track.setContext(activity);
		User.setContext(activity);
		try {
			User.get();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		try {
			// The counter is sent before the chooser opens, so it records the attempt even if the
			// user cancels.
			Track.trackCounter("free_cash", "invite", "others", "", "", "", "", "1", "");
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, text);
			activityStartActivity(activity, Intent.createChooser(i, "Share with"));
		} catch (Exception ex) {
			showMessage(activity.getResources().getString(R.string.error_generic));
			return false;
		}
		return true;
	}

	/**
	 * Same chooser flow as shareAnywhere without the tracking call or a return value.
	 */
	public static void shareTextAnywhere(String text) {
		if (activity == null) {
			Log.i("DTC", "Activity not set in shareTextAnywhere");
			return;
		}
		Track.setContext(activity);
		User.setContext(activity);
		try {
			User.get();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, text);
			activityStartActivity(activity, Intent.createChooser(i, "Share with"));
		} catch (Exception ex) {
			showMessage(activity.getResources().getString(R.string.error_generic));
		}
	}

	/**
	 * Plain-text chooser with a fixed subject; despite the name, no image is attached.
	 */
	public static void sharePhotoAndUrlAnywhere(String text) {
		if (activity == null) {
			Log.i("DTC", "Activity not set in shareTextAnywhere");
			return;
		}
		Track.setContext(activity);
		User.setContext(activity);
		try {
			User.get();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(Intent.EXTRA_TEXT, text);
			i.putExtra(Intent.EXTRA_SUBJECT, "DTC!");
			i.setType("text/plain");
			activityStartActivity(activity, Intent.createChooser(i, "Share with"));
		} catch (Exception ex) {
			showMessage(activity.getResources().getString(R.string.error_generic));
		}
	}

	/**
	 * The String parameter named context hides the static context field here and is used only as
	 * the tracking category when the target app is missing.
	 */
	public static boolean shareTweet(String context, String text) {
		if (activity == null) {
			Log.i("DTC", "Activity not set in shareTwitter");
			return false;
		}
		Track.setContext(activity);
		User.setContext(activity);
		try {
			User.get();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Targets a single package; isCallable checks that some activity of that package can take
		// ACTION_SEND text before starting it.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setPackage("com.twitter.android");
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, text);
		if (isCallable(i, activity)) {
			activityStartActivity(activity, i);
			return true;
		} else {
			showMessage(activity.getResources().getString(R.string.not_installed_twtr));
			Track.trackCounter(context, "invite", "twtr", "not_installed", "", "", "", "0", "");
			return false;
		}
	}

	public static boolean shareTwtr(String text) {
		if (activity == null) {
			Log.i("DTC", "Activity not set in shareOnTwtr");
			return false;
		}
		Track.setContext(activity);
		try {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setPackage("com.twitter.android");
			Log.i("DTC", "Activity not set in shareTextAnywhere5");
			i.setType("*/*");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(Intent.EXTRA_TEXT, text);
			if (isCallable(i, activity)) {
				activityStartActivity(activity, i);
				return true;
			} else {
				showMessage(activity.getResources().getString(R.string.not_installed_twitter));
				Track.trackCounter("dialog", "", "", "fail", "tw", "", "", "0", "");
				return false;
			}
		} catch (Exception ex) {
			showMessage(activity.getResources().getString(R.string.error_generic));
			ex.printStackTrace();
		}
		return false;
	}

	public static boolean shareOnSms(String text) {
		if (activity == null) {
			Log.i("DTC", "Activity not set in shareTextAnywhere");
			return false;
		}
		Track.setContext(activity);
		User.setContext(activity);
		try {
			User.get();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		try {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setPackage("com.whatsapp");

			Log.i("DTC", "Activity not set in shareTextAnywhere5");
			i.setType("*/*");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(Intent.EXTRA_TEXT, text);

			if (isCallable(i, activity)) {
				activityStartActivity(activity, i);
				return true;
			} else {
				showMessage(activity.getResources().getString(R.string.not_installed_whatsapp));
				Track.trackCounter("free_cash", "invite", "whatsapp", "not_installed", "", "", "", "0", "");
				return false;
			}
		} catch (Exception e) {
			showMessage(activity.getResources().getString(R.string.error_generic));
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Text-only share to a single package; a missing app shows a toast and counts a dialog/fail/wa
	 * event.
	 */
	public static boolean shareOnWhatsapp(String text) {
		if (activity == null) {
			Log.i("DTC", "Activity not set in shareOnWhatsapp");
			return false;
		}
		Track.setContext(activity);
		User.setContext(activity);
		try {
			User.get();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		try {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setPackage("com.whatsapp");
			i.setType("text/plain");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(Intent.EXTRA_TEXT, text);

			if (isCallable(i, activity)) {
				activityStartActivity(activity, i);
				return true;
			} else {
				showMessage(activity.getResources().getString(R.string.not_installed_whatsapp));
				Track.trackCounter("dialog", "", "", "fail", "wa", "", "", "0", "");
				return false;
			}
		} catch (Exception e) {
			showMessage(activity.getResources().getString(R.string.error_generic));
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Skips User.get(), so it works even when user data cannot be loaded.
	 */
	public static boolean shareOnMessenger(String text) {
		if (activity == null) {
			Log.i("DTC", "Activity not set in shareOnMessenger");
			return false;
		}
		Track.setContext(activity);
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, text);
		i.setPackage("com.facebook.orca");
		if (isCallable(i, activity)) {
			activityStartActivity(activity, i);
			return true;
		} else {
			showMessage(activity.getResources().getString(R.string.not_installed_messenger));
			Track.trackCounter("dialog", "", "", "fail", "msg", "", "", "0", "");
			return false;
		}
	}

	/**
	 * Requires User.get() like the other share paths; a missing app only shows a toast, with no
	 * tracking.
	 */
	public static boolean shareOnGooglePlus(String text) {
		if (activity == null) {
			Log.i("DTC", "Activity not set in shareOnTumblr");
			return false;
		}
		Track.setContext(activity);
		User.setContext(activity);
		try {
			User.get();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, text);
		i.setPackage("com.google.android.apps.plus");
		if (isCallable(i, activity)) {
			activityStartActivity(activity, i);
			return true;
		} else {
			showMessage(activity.getResources().getString(R.string.not_installed_googleplus));
			return false;
		}
	}

	/**
	 * Builds a support mail with a block of device and account details and opens an app chooser
	 * for it; once the activity is set it returns true.
	 */
	public static boolean shareOnMail(String userId, String issueText, String recipient, String subject) {
		if (activity == null) {
			Log.i("DTC", "Activity not set in contactUs");
			return false;
		}
		String versionName = "0";
		try {
			versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception ex) {
		}

		Game game = null;
		try {
			// Game data is optional: when it cannot be loaded the payer field is left out of the
			// details.
			game = Game.get();
		} catch (Exception ex) {
		}

		Intent email = new Intent(Intent.ACTION_SENDTO);
		email.setData(Uri.parse("mailto:"));
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The game id "8" and client id "0" are fixed literals, matching the g and c fields sent
		// by contactUs.
		String details = "UserId: " + userId + ", " + "Version: " + versionName + ", " + "GameId: " + "8" + "\n";
		details += "DeviceId: " + getDeviceId() + "," + "AdvID: " + getAdvertiserId() + "," + "OS:"
				+ Build.VERSION.RELEASE + "," + "ClientId: " + "0" + ", " + "Country:" + getCountry();
		TelephonyManager tManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

		details += ", Internet: " + isOnline();
		if (game != null) {
			details += ", PNP: " + game.getIsPayer();
		}

		details += ", Issue: " + issueText + "\n";
		details += "-------------------------------------\n" + "Please don't delete the information above\n"
				+ "-------------------------------------\n";

		// recipient is appended to the mail body, not used as an address; the To field is fixed on
		// the next line.
		email.putExtra(Intent.EXTRA_TEXT, details + recipient);
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@helpdesk.example" });

		String title = null;
		// A null title lets the system chooser use its default heading.
		Intent chooser = Intent.createChooser(email, title);
		activityStartActivity(activity, chooser);
		return true;
	}

	/**
	 * Shows a modal dialog with one OK button on the UI thread; back dismisses it, touches outside
	 * do not.
	 */
	public static void showAlert(final String title, final String message) {
		if (activity == null) {
			Log.i("DTC", "Activity not set in showAlert");
			return;
		}

		Log.i("DTC", "Showing Alert " + title + message);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(message).setTitle(title).setCancelable(true).setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(false);
				alert.show();
			}
		});
	}

	/**
	 * Shows a long toast centred on screen, with the text centred across lines by an
	 * AlignmentSpan.
	 */
	public static void showMessage(final String message) {
		if (activity == null) {
			Log.i("DTC", "Activity not set in showMessage");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Spannable centeredText = new SpannableString(message);
				centeredText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0,
						message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				Toast toast = Toast.makeText(activity, centeredText, Toast.LENGTH_LONG);
				toast.setGravity(android.view.Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * Debug list of three country codes; the tapped index selects which code JavaScript receives
	 * for re-allocation.
	 */
	public static void showNativeGeoPopup() {
		Log.i("DTC", "showNativemagicpopup call received1");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Geo Location Changer");
				builder.setItems(new CharSequence[] { "gb", "in", "ir" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							sendJSCallBack("localizedContentObj.updateCountryAllocationAndResetMapForStaging", "gb");
							break;
						case 1:
							sendJSCallBack("localizedContentObj.updateCountryAllocationAndResetMapForStaging", "in");
							break;
						case 2:
							sendJSCallBack("localizedContentObj.updateCountryAllocationAndResetMapForStaging", "ir");
							break;
						}
					}
				});
				builder.create().show();
			}
		});
	}

	/**
	 * Debug dialog: the neutral button opens the AppLovin mediation debugger, the positive one
	 * asks JavaScript to force a sync.
	 */
	public static void showNativeMagicPopup(final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The builder uses the Cocos2d-x helper's activity rather than the activity field.
				AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxHelper.getActivity());
				builder.setMessage(message).setTitle(R.string.magic_popup);
				builder.setNeutralButton(R.string.mediation, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						AppLovinSdk.getInstance(activity).showMediationDebugger();
					}
				});
				builder.setPositiveButton(R.string.force_sync, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						sendJSCallBack("utilObj.forceSync", "Force sync button clicked");
					}
				});
				builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.create().show();
			}
		});
	}

	private static String getEvalString(String functionName, String data) {
		// escape backslashes, double quotes and line breaks so data can be passed as a JS string argument
		data = data.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
		// Example: functionName "a.b" with data say "hi" yields a.b("say \"hi\""), ready for
		// evalString.
		return functionName + "(\"" + data + "\")";

	}

	/**
	 * Logs, escapes the data into one string argument and hands it to the gated sender; returns
	 * false when JS init has not completed.
	 */
	public static boolean sendJSCallBack(String fName, String data) {
		Log.d("DTC", "callback: " + fName + " - " + data);
		return sendJSCallBack(getEvalString(fName, data));
	}

	/**
	 * Same escaping, but skips the initJSComplete gate, for messages that must reach JavaScript
	 * during start-up.
	 */
	public static boolean sendJSCallbackBeforeJSInit(String fName, String data) {
		return sendJSCallbackBeforeJSInit(getEvalString(fName, data));
	}

	/**
	 * Queues on the GL thread unconditionally, so it relies on the surface view instance already
	 * existing; returns true once queued, not once run.
	 */
	public static boolean sendJSCallbackBeforeJSInit(final String msg) {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				Log.d("DTC", "JS callback:" + msg);
				Cocos2dxJavascriptJavaBridge.evalString(msg);
			}
		});
		return true;
	}

	/**
	 * Evaluation happens later on the GL thread, so callers cannot see the script's result; the
	 * return value only says whether the call was queued.
	 */
	private static boolean sendJSCallBack(final String msg) {
		if (initJSComplete == false) {
			Log.i("DTC", "callback failed:" + msg);
			return false;
		}
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				Log.d("DTC", "JS callback:" + msg);
				Cocos2dxJavascriptJavaBridge.evalString(msg);
			}
		});
		return true;
	}

	/**
	 * Opens a private app file for overwrite; returns null on failure, so callers must check
	 * before writing.
	 */
	private static FileOutputStream getOutputStream(String filename) {
		FileOutputStream fis = null;
		try {
			fis = context.openFileOutput(filename, Context.MODE_PRIVATE);
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return fis;
	}

	private static FileOutputStream getOutputStream(File file) {
		FileOutputStream fis = null;
		try {
			fis = new FileOutputStream(file);
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return fis;
	}

	/**
	 * Reads the whole stream into memory in 30000-byte chunks; on an exception it returns whatever
	 * was read so far and leaves the input open.
	 */
	private static byte[] getByteArrayFromInputStream(InputStream input) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[30000];
			int bytesRead;
			while ((bytesRead = input.read(buffer, 0, 30000)) != -1) {
				output.write(buffer, 0, bytesRead);
			}
			output.flush();
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return output.toByteArray();
	}

	public static boolean isTablet() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;
		int densityDpi = dm.densityDpi;
		// Each side is divided as a double, so part inches count: 1080x2340 at 440 dpi gives 2.45
		// and 5.32, a diagonal of 5.86, so true.
		double widthInches = (double) widthPixels / densityDpi;
		double heightInches = (double) dm.heightPixels / densityDpi;
		double screenDiagonal = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

		if (screenDiagonal >= 5.7) {
			// 5.7inch device or bigger
			return true;
		}
		// smaller device
		return false;
	}

	/**
	 * True for the large and extra-large screen-size buckets; unlike isTablet, this uses the
	 * configuration bucket, not a diagonal measurement.
	 */
	public static boolean isTabletLayout(Context cntxt) {
		boolean xlarge = ((cntxt.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
		boolean large = ((cntxt.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	/**
	 * Always returns true; the ringer mode is read only so that a failing audio service gets
	 * logged.
	 */
	public static boolean isSoundPlayable() {
		try {
			AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			audioManager.getRingerMode();
		} catch (Exception e) {
			Analytics.logException(e);
		}

		return true;
	}

	/**
	 * Must be called once the JavaScript side is ready; before that every sendJSCallBack call is
	 * dropped.
	 */
	public static void initJSComplete() {
		initJSComplete = true;
	}

	/**
	 * Each call starts a new background task, so repeated calls before the first result can run
	 * several lookups.
	 */
	public static void fetchAdvertiserDetails() {
		try {
			GetGoogleAdvertiserId task = new GetGoogleAdvertiserId();
			task.execute(new String[0]);
		} catch (Exception e) {

		}
	}

	public static void logFreeMemory() {

		try {
			Runtime.getRuntime().freeMemory();
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}

	/**
	 * Reads the sticky battery broadcast without registering a receiver and returns
	 * level*100/scale, e.g. level 3 of scale 5 gives 60; -1 when either value is missing.
	 */
	public static int getBatteryPercentage() {
		int percentage = -1;
		try {
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = context.registerReceiver(null, filter);
			int level = batteryStatus.getIntExtra("level", -1);
			int scale = batteryStatus.getIntExtra("scale", -1);
			// scale > 0 guards against division by zero and level >= 0 filters out the -1 default.
			if (level >= 0 && scale > 0) {
				percentage = level * 100 / scale;
			}
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return percentage;
	}

	public static int getScreenVal() {
		SharedPreferences pref = activity.getSharedPreferences("pushNotifPrefFlag", 0);
		int returnVal = pref.getInt("screen_val", -1);
		return returnVal;
	}

	public static String getShowScreenQuestId() {
		SharedPreferences pref = activity.getSharedPreferences("pushNotifPrefFlag", 0);
		String id = pref.getString("show_screen_quest_id", "");
		return id;
	}

	public static String getShortCutIconType() {
		return shortCutIconType;
	}

	/**
	 * Seconds since boot, including deep sleep, truncated to int.
	 */
	public static int getSystemUpTime() {
		return (int) (SystemClock.elapsedRealtime() / 1000);
	}

	/**
	 * @return true if app is started via a push notification otherwise false
	 */
	public static boolean isTriggeredFromPushNotif() {
		return AppActivity.checkIfTriggerFromPushNotif();
	}

	public static String getAppStartTime() {
		return app_start_time + "";
	}

	/**
	 * Sends the device's total RAM to JavaScript in whole MiB, e.g. 4294967296 bytes becomes 4096.
	 */
	public static void getTotalMem() {
		ActivityManager actManager = (ActivityManager) Cocos2dxHelper.getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		long myTotalMem = memInfo.totalMem / 1048576L;
		sendJSCallBack("machineLearningDataObj.setTotalMem", myTotalMem + "");
	}

	/**
	 * Sends the currently available RAM in whole MiB, by the same division as getTotalMem.
	 */
	public static void getFreeMem() {
		ActivityManager actManager = (ActivityManager) Cocos2dxHelper.getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		long myFreeMem = memInfo.availMem / 1048576L;
		sendJSCallBack("machineLearningDataObj.setAvailableMem", myFreeMem + "");
	}

	/**
	 * Samples the aggregate cpu line of /proc/stat twice about 360 ms apart and returns the busy
	 * share of the elapsed ticks; it blocks the calling thread for that pause.
	 */
	public static float readCpuUsage() {
		long total1 = 0, idle1 = 0;
		long total2 = 0, idle2 = 0;
		try {

			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
			String load = reader.readLine();
			// The " +" pattern collapses the double space after "cpu", so toks[0] is the label and
			// toks[1] the first counter.
			String[] toks = load.split(" +");
			// toks[4] is the idle counter; the total below adds counters 1-3 and 5-7, so it holds
			// busy ticks only.
			idle1 = Long.parseLong(toks[4]);
			total1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
					+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
			Log.i("DTC", "CPU 1:" + total1 + ";" + idle1);
			try {
				Thread.sleep(360);
			} catch (Exception e) {
			}
			// Seeking back to 0 rereads the first line, which by now holds the counters after the
			// pause.
			reader.seek(0);
			load = reader.readLine();
			reader.close();
			toks = load.split(" +");
			idle2 = Long.parseLong(toks[4]);
			total2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
					+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
			Log.i("DTC", "CPU 2:" + total2 + ";" + idle2);

		} catch (IOException ex) {
			ex.printStackTrace();
			return 0.0F;
		}

		// Busy delta over busy-plus-idle delta: with busy 1000->1100 and idle 3000->3300 this
		// gives 100/400 = 0.25.
		return (float) (total2 - total1) / ((total2 + idle2) - (total1 + idle1));

	}

	/**
	 * Requests a Play in-app review and launches it; tracking marks object received, launched and
	 * completed, with flow_failed only for a synchronous exception.
	 */
	public static void openInAppReview(String location) {
		try {
			final ReviewManager reviewManager = ReviewManagerFactory.create(activity);
			Task<ReviewInfo> request = reviewManager.requestReviewFlow();
			// When the request task does not succeed, nothing is tracked and no flow is shown.
			request.addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					Track.trackCounterNative("local", "", "", "in_app_review", "review_info_object_received",
							location, "", "", "");
					ReviewInfo reviewInfo = task.getResult();

					Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);

					Track.trackCounterNative("local", "", "", "in_app_review", "flow_launched", location, "", "", "");

					flow.addOnCompleteListener(task2 -> {
						Track.trackCounterNative("local", "", "", "in_app_review", "flow_completed", location, "", "",
								"");
					});
				}
			});
		} catch (Exception e) {
			Track.trackCounterNative("local", "", "", "in_app_review", "flow_failed", location, "", "", "");

		}
	}

	public static void openUrl(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activityStartActivity(activity, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bytes received by this app's uid since boot, in KiB; 2048 bytes gives 2.0. Sent bytes are
	 * not counted.
	 */
	public static double getTotalDataUsage() {
		return TrafficStats.getUidRxBytes(android.os.Process.myUid()) / 1024.0;
	}

	/**
	 * Hides the navigation bar: API 30+ uses the window insets controller, older versions set the
	 * legacy hide flag on the decor view.
	 */
	public static void hideNavBar() {
		final int currentapiVersion = Build.VERSION.SDK_INT;

		try {
			Window activityWindow = activity.getWindow();
			if (activityWindow != null) {
				if (currentapiVersion >= android.os.Build.VERSION_CODES.R) {
					final WindowInsetsController insetsController = activityWindow.getInsetsController();
					// The controller is fetched on the calling thread but applied on the UI
					// thread, as view changes require.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (insetsController != null) {
								insetsController.hide(WindowInsets.Type.navigationBars());
							}
						}
					});


				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.getWindow().getDecorView()
									.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					});
				}
			}
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}

	public static long getCurrentTimestampMs() {
		return System.currentTimeMillis();
	}

	/**
	 * Reverses hideNavBar through the same API-level split, showing the bar again.
	 */
	public static void showNavBar() {
		try {
			Window activityWindow = activity.getWindow();
			if (activityWindow != null) {
				final int currentapiVersion = Build.VERSION.SDK_INT;
				if (currentapiVersion >= android.os.Build.VERSION_CODES.R) {
					WindowInsetsController insetsController = activityWindow.getInsetsController();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (insetsController != null) {
								insetsController.show(WindowInsets.Type.navigationBars());
							}
						}
					});


				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activityWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
						}
					});
				}
			}
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}

	public static void showVideoWithPlacementId(final String placementid) {
		Log.d("SJ", "Reached video");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});

	}

	/**
	 * Scans every installed application for an exact package name; any exception is tracked and
	 * treated as not installed.
	 */
	public static boolean isAppInstalled(String packageName) {
		try {
			List<ApplicationInfo> packages;
			PackageManager pm;
			pm = context.getPackageManager();
			packages = pm.getInstalledApplications(0);
			for (ApplicationInfo packageInfo : packages) {
				if (packageInfo.packageName.equals(packageName))
					return true;
			}
			return false;
		} catch (Exception e) {
			Track.trackCounterNative("local", "isAppInstalled", e.toString(), "", "", "", "", "", "");
			return false;
		}

	}

	/**
	 * True if any of three package names is installed.
	 */
	public static boolean isFbInstalled() {
		return isAppInstalled("com.facebook.katana") || isAppInstalled("com.facebook.lite")
				|| isAppInstalled("com.facebook.android");
	}

	/**
	 * Starts the package's launcher activity; false when the package has no launch intent, e.g.
	 * when it is not installed.
	 */
	public static boolean launchAnotherGame(String packageName) {
		PackageManager manager = context.getPackageManager();
		Intent i = manager.getLaunchIntentForPackage(packageName);
		if (i != null) {
			contextStartActivity(context, i);
			return true;
		} else
			return false;
	}

	/**
	 * Returns true, so the first check in downloadImages always passes.
	 */
	public static boolean isPingWorking() {
		return true;
	}

	/**
	 * Starts background downloads for entries of a local-storage list that are not stored yet, at
	 * most maxAtOneTime per call and throttled by time.
	 */
	public static void downloadImages(String key) {
		if (!isPingWorking()) {
			return;
		}
		// The stored value is a ";"-separated list whose items are "url,fileName".
		String list = Cocos2dxLocalStorage.getItem(key);
		if (downloadImageInProgress) {
			log("Download already in progress");
			return;
		}
		long time = getCurrentTimestampMs();
		// Throttle: skips when the previous run was under 90 s ago and started more than 2
		// downloads; a run at t=0 with 5 downloads blocks a call at t=60 s but not at t=91 s.
		if (time - lastDownloadTime < 1000 * 90 && lastDownloadCount > 2) {
			log("Last download was less than 90 seconds ago");
			return;
		}
		// Recorded before any download starts, so a run that finds nothing to fetch still resets
		// the 90-second window.
		lastDownloadTime = time;
		Log.d("DTC", "download image started "+list);
		String[] items = list.split(";");
		lastDownloadCount = 0;
		int i = 0, j = 0;
		// j counts only files that were missing, so already-stored entries do not use up the
		// per-call limit.
		while (i < items.length && j < maxAtOneTime) {

			// An item without a comma throws on e[1]; the catch below skips it and the loop moves
			// on.
			String[] e = items[i].split(",");
			try {
				// Until getFileList has built the index this checks the disk; after that, files
				// saved through saveFileAs or downloadFile appear in the index.
				if (!fileExists(e[1])) {
					j++;
					Util.downloadFile(e[1], e[0], "", "", "");
					Log.d("DTC", "Downloading " + i + "th image :: " + e[1]);
					lastDownloadCount++;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			i++;
		}
	}

	/**
	 * Queues a Volley request for url+extension and saves the body under fileName; ".gz" bodies
	 * are decompressed first, and callback (if non-empty) is sent to JavaScript afterwards.
	 */
	public static void downloadFile(final String fileName, final String url, final String extension,
			final String callback, final String callbackMessage) {
		// The extension is appended only to the URL, so the saved name stays as given.
		VolleyFileRequest downloadRequest = new VolleyFileRequest(url + extension, new Response.Listener<byte[]>() {
			@Override
			public void onResponse(byte[] response) {
				// Only the exact ".gz" extension triggers decompression; any other value stores
				// the raw bytes.
				if (extension.equals(".gz")) {
					try {
						InputStream is = new ByteArrayInputStream(response);

						// The file is indexed only when decompression succeeded and the index
						// exists; writeToStream closes both streams.
						if (writeToStream(new GZIPInputStream(is), getOutputStream(fileName)) && filesStored != null) {
							filesStored.put(fileName, true);
							updateFileListFile();
						}
					} catch (Exception ex) {
						Analytics.logException(ex);
					}
				} else {
					// Non-gzip bodies go through saveFileAs, which also accepts names containing
					// "/" as paths.
					saveFileAs(fileName, response);
				}
				// The callback is sent after the save attempt even if that save failed, and never
				// on a network error.
				if (!callback.equals("")) {
					Util.sendJSCallBack(callback, callbackMessage);
				}
			}
		}, new Response.ErrorListener() {
			// Network failures are only printed; the file stays missing, so a later downloadImages
			// call retries it.
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		}, null);
		Log.i("DTC", "Volley request: " + fileName);
		PSUtil.getmRequestQueue().add(downloadRequest);
	}

	/**
	 * Persists the index to local storage at most once every 5000 ms; changes inside that window
	 * stay in memory until a later call past the window.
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
	 * Copies input to output in 30000-byte chunks and closes both; returns false if reading or
	 * writing throws.
	 */
	public static boolean writeToStream(InputStream input, OutputStream output) {
		try {
			byte[] buffer = new byte[30000];
			int bytesRead = 0;
			while ((bytesRead = input.read(buffer)) != -1) {
				// A null output drains the input without writing and still returns true.
				if (output != null) {
					output.write(buffer, 0, bytesRead);
				}
			}
			return true;
		} catch (Exception e) {
			Analytics.logException(e);
			return false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Analytics.logException(e);
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					Analytics.logException(e);
				}
			}
		}
	}

	/**
	 * Names containing "/" are opened as paths through File, others as private app files; on
	 * success the name is added to the index.
	 */
	public static void saveFileAs(String fileName, byte[] data) {
		try {
			FileOutputStream fis = null;
			if (fileName.contains("/")) {
				fis = getOutputStream(new File(fileName));
			} else {
				fis = getOutputStream(fileName);
			}

			if (fis != null) {
				try {
					fis.write(data);
				} finally {
					fis.close();
				}
			}
			if (filesStored != null) {
				filesStored.put(fileName, true);
				updateFileListFile();
			}
		} catch (Exception ex) {
			Analytics.logException(ex);
		}
	}

	/**
	 * Removes the name from the index and persists it immediately, bypassing the 5-second
	 * throttle, then returns whether the private file was deleted.
	 */
	public static boolean deleteFile(String fileName) {
		if (filesStored != null) {
			filesStored.remove(fileName);
			Cocos2dxLocalStorage.setItem("wc_file_list.json", filesStored.toString());
		}
		return context.deleteFile(fileName);
	}

	/**
	 * Starts at most one Firebase trace; while one is running, further starts are ignored until
	 * screenTraceStop clears it.
	 */
	public static void screenTraceStart(String str) {
		Log.i("DTC", "screen trace is started" + str);
		// On a device measured as a tablet, "_tablet" is appended to the trace name, keeping the
		// two groups apart.
		if (myTrace == null) {
			if (isTablet()) {
				myTrace = FirebasePerformance.getInstance().newTrace(str + "_tablet");
			} else {
				myTrace = FirebasePerformance.getInstance().newTrace(str);
			}
			myTrace.start();
		}
	}

	/**
	 * Must follow a successful screenTraceStart, since it stops myTrace without a null check.
	 */
	public static void screenTraceStop() {
		Log.i("DTC", "screen trace is stopped");
		myTrace.stop();
		myTrace = null;
	}

	// stores the notif type for js to read
	public static void setPushNotifType(String info){
		pushNotifType = info;
		Log.i("DTC","this is val 11 "+info);
	}

	public static void setNotifString(String s) {
		notifString = s;
		Log.i("DTC","this is val "+s);
	}

	public static String getNotifString() {
		Log.i("DTC","this is val notif "+notifString);
		return notifString;

	}

	// called from js to read the notif type
	public static String getPushNotifTypeV1(){
		Log.i("DTC","this is val get "+pushNotifType);
		return pushNotifType;
	}

	/**
	 * When no token is held yet, starts the asynchronous token fetch and returns the current
	 * value, which is "" until the fetch succeeds.
	 */
	public static String getParseId() {
		if (parseIDforFirebase == null || parseIDforFirebase == "") {
			getParseIdForFirebase();
		}
		String ret = parseIDforFirebase;

		return ret != null ? ret : "";
	}

	public static void setIsNotifClicked(boolean b) {
		isNotifClicked = b;
	}

	public static boolean getIsNotifClicked() {
		return isNotifClicked;
	}

	/**
	 * True only for -1 to -4.
	 */
	public static boolean isErrorCode(int code) {
		return code == -1 || code == -2 || code == -3 || code == -4;
	}

	/**
	 * Maps codes 0-3 to their names; any other code gives "".
	 */
	public static String getAdmobBannerError(int code) {
		switch (code) {
		case 0:
			return "INTERNAL_ERROR";
		case 1:
			return "INVALID_REQUEST";
		case 2:
			return "NETWORK_ERROR";
		case 3:
			return "NO_FILL";
		}
		return "";
	}

	/**
	 * -2, -3 and -4 have names; every other value, including -1, gives "not_defined".
	 */
	public static String getFailReason(int failReason) {
		switch (failReason) {
		case -3:
			return "no_invitable";
		case -2:
			return "no_fbconnect";
		case -4:
			return "no_image";
		}
		return "not_defined";
	}

	/**
	 * Builds a helpCenter route payload for the Flutter module with user, device and
	 * recent-tracking data; screenid and platformName are not included.
	 */
	public static void contactUs(String reason, String screenid, String platformName, String smallText) {
		Log.d("DTC", "contactUs call coming");
		Game game = null;
		User user = null;
		String trackingRefId = "";
		String isPayer = "0";
		try {
			// If Game or User cannot be loaded, trackingRefId stays "" and isPayer "0".
			game = Game.get();
			user = User.get();
			trackingRefId = user.getTrackingRefId();
			isPayer = game.getIsPayer() ? "1" : "0";
		} catch (Exception ex) {
		}

		JSONObject sdkData = new JSONObject();
		try {
			sdkData.put("route", "helpCenter");
			sdkData.put("theme", "darkBlue");
			sdkData.put("r", reason);
			sdkData.put("tr", trackingRefId);
			sdkData.put("g", "8");
			sdkData.put("c", "0");
			sdkData.put("v", "" + getVersionCode());
			sdkData.put("o", "" + getOsVersion());
			sdkData.put("a", getAdvertiserId());
			sdkData.put("cc", getCountry());
			sdkData.put("pnp", isPayer);
			sdkData.put("m", getDeviceModel());
			sdkData.put("cn", "");
			sdkData.put("ce", "");
			sdkData.put("issue", smallText);
			sdkData.put("t", Track.getLastNJsTracking());
			// With user null this throws; the catch then leaves the JSON without "pi" but with
			// every key put before it.
			sdkData.put("pi", user.getPsId());
		} catch (Exception ex) {
		}

		// The payload is sent even when building it failed part-way.
		FlutterBridge.sendDataToFlutterModule(sdkData.toString(), true);
	}

	/**
	 * Same payload as contactUs under the helpCenterSuggestion route, with pnp fixed at "0" and no
	 * "pi" key.
	 */
	public static void contactUsSuggestion(String reason, String screenid, String platformName, String smallText) {
		Log.d("DTC", "contactUs suggestion call coming");
		String trackingRefId = "";
		try {
			Game.get();
			trackingRefId = User.get().getTrackingRefId();
		} catch (Exception ex) {
		}

		JSONObject sdkData = new JSONObject();
		try {
			sdkData.put("route", "helpCenterSuggestion");
			sdkData.put("theme", "darkBlue");
			sdkData.put("r", reason);
			sdkData.put("tr", trackingRefId);
			sdkData.put("g", "8");
			sdkData.put("c", "0");
			sdkData.put("v", "" + getVersionCode());
			sdkData.put("o", "" + getOsVersion());
			sdkData.put("a", getAdvertiserId());
			sdkData.put("cc", getCountry());
			sdkData.put("pnp", "0");
			sdkData.put("m", getDeviceModel());
			sdkData.put("cn", "");
			sdkData.put("ce", "");
			sdkData.put("issue", smallText);
			sdkData.put("t", Track.getLastNJsTracking());
		} catch (Exception ex) {
		}

		FlutterBridge.sendDataToFlutterModule(sdkData.toString(), true);
	}

	/**
	 * Opens a chat for phoneNumber with the message prefilled; the text is URL-encoded as UTF-8,
	 * so "a b" becomes "a+b".
	 */
	private static void subscribeOnWhatsApp(String message, String phoneNumber) {
		PackageManager pm = context.getPackageManager();
		Intent waIntent = new Intent(Intent.ACTION_VIEW);
		String text = message;
		try {
			String toNumber = phoneNumber;
			toNumber = "https://api.whatsapp.com/send?phone=" + toNumber + "&text="
					+ URLEncoder.encode(text, "UTF-8");
			waIntent.setPackage("com.whatsapp");
			waIntent.setData(Uri.parse(toNumber));
			waIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Starts only when some activity resolves the intent, so a missing app is silently
			// ignored.
			if (waIntent.resolveActivity(pm) != null) {
				contextStartActivity(context, waIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Analytics.logException(e);
		}
	}

	/**
	 * For this and the similar helpers below, str names the preferences file, so the same key in
	 * different files holds separate values; apply() writes asynchronously.
	 */
	public static void setNotifCount(String str, int count, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("notif", count);
		editor.apply();
	}

	public static void setTotalNotifCount(String str, int count, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("totalNotif", count);
		editor.apply();
	}

	/**
	 * Getters in this group return 0 (or false for booleans) when nothing was stored.
	 */
	public static int getTotalNotifCount(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		int val = prefs.getInt("totalNotif", 0);
		return val;
	}

	public static int getNotifCount(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		int val = prefs.getInt("notif", 0);
		return val;
	}

	public static long getRegularNotifSendTimeStamp(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		long val = prefs.getLong("RegularNotifSendTimeStamp", 0);
		return val;
	}

	public static long getRetargetNotifSendTimeStamp(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		long val = prefs.getLong("RetargetNotifSendTimeStamp", 0);
		return val;
	}

	public static long getRetargetNotifSendTimeStamp1(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		long val = prefs.getLong("RetargetNotifSendTimeStamp1", 0);
		return val;
	}

	public static void setRegularNotifSendTimeStamp(String str, long timestamp, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("RegularNotifSendTimeStamp", timestamp);
		editor.apply();
	}

	public static void setRetargetNotifSendTimeStamp(String str, long timestamp, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("RetargetNotifSendTimeStamp", timestamp);
		editor.apply();
	}

	public static void setRetargetNotifSendTimeStamp1(String str, long timestamp, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("RetargetNotifSendTimeStamp1", timestamp);
		editor.apply();
	}

	public static long getDbD1LastSendTime(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		long val = prefs.getLong("dbD1LastSendTime", 0);
		return val;
	}

	public static void setDbD1LastSendTime(String str, long timestamp, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("dbD1LastSendTime", timestamp);
		editor.apply();
	}

	public static int getDbD1NotifCount(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		int val = prefs.getInt("dbD1Count", 0);
		return val;
	}

	public static void setDbD1NotifCount(String str, int count, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("dbD1Count", count);
		editor.apply();
	}

	public static void setSeeWrongNotifTriggerTS(String str, long timestamp, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("seeWrongNotifTriggerTS", timestamp);
		editor.apply();
	}

	public static void setMEOptsNotifTriggerTS(String str, long timestamp, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("meOptsNotifTriggerTS", timestamp);
		editor.apply();
	}

	// notif types the user has clicked, oldest first, stored as "23:26:"
	public static List<Integer> getUserNotifClickInfo() {
		List<Integer> types = new ArrayList<>();
		SharedPreferences prefs = context.getSharedPreferences("notifClickInfo", Context.MODE_PRIVATE);
		// The trailing ":" leaves an empty last token, which is skipped; "23:26:" yields [23, 26].
		for (String type : prefs.getString("types", "").split(":")) {
			if (!type.isEmpty()) {
				types.add(Integer.parseInt(type));
			}
		}
		return types;
	}

	/**
	 * Ignores a type already recorded, so each type appears once, in first-click order.
	 */
	public static void addUserNotifClickInfo(int notifType) {
		if (getUserNotifClickInfo().contains(notifType)) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("notifClickInfo", Context.MODE_PRIVATE);
		// Appends "type:" to the stored string, e.g. adding 30 to "23:26:" stores "23:26:30:".
		prefs.edit().putString("types", prefs.getString("types", "") + notifType + ":").apply();
	}

	public static long getDbMorningNotif2LastSendTime(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		long val = prefs.getLong("dbMorningNotif2LastSendTime", 0);
		return val;
	}

	public static void setDbMorningNotif2LastSendTime(String str, long timestamp, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("dbMorningNotif2LastSendTime", timestamp);
		editor.apply();
	}

	public static int getDbcUnlockCount(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		int val = prefs.getInt("dbcUnlockCount", 0);
		return val;
	}

	public static void setDbcUnlockCount(String str, int count, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("dbcUnlockCount", count);
		editor.apply();
	}

	public static long getDbcUnlockSendTime(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		long val = prefs.getLong("dbcUnlockSendTime", 0);
		return val;
	}

	public static void setDbcUnlockSendTime(String str, long timestamp, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("dbcUnlockSendTime", timestamp);
		editor.apply();
	}

	public static void setNumberOfLocalRetargetTwo(String str, final int val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("localRetarget2", val);
		editor.apply();
	}

	public static void setNumberOfConsecutiveLocalRetargetTwo(String str, final long val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("consecutiveLocalRetarget2", val);
		editor.apply();
	}

	public static long getNumberOfConsecutiveLocalRetargetTwo(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		long val = prefs.getLong("consecutiveLocalRetarget2", 0);
		return val;
	}

	public static int getNumberOfLocalRetargetTwo(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		int val = prefs.getInt("localRetarget2", 0);
		return val;
	}

	public static void setNumberOfLocalRetargetOne(String str, final int val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("localRetarget1", val);
		editor.apply();
	}

	public static void setNumberOfConsecutiveLocalRetargetOne(String str, final long val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("consecutiveLocalRetarget1", val);
		editor.apply();
	}

	public static long getNumberOfConsecutiveLocalRetargetOne(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		long val = prefs.getLong("consecutiveLocalRetarget1", 0);
		return val;
	}

	public static int getNumberOfLocalRetargetOne(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		int val = prefs.getInt("localRetarget1", 0);
		return val;
	}

	public static void setNumberOfLocalDailyOne(String str, final int val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("localDailyMini1", val);
		editor.apply();
	}

	public static void setNumberOfConsecutiveLocalDailyOne(String str, final long val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("consecutiveLocalDailyMini1", val);
		editor.apply();
	}

	public static long getNumberOfConsecutiveLocalDailyOne(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		long val = prefs.getLong("consecutiveLocalDailyMini1", 0);
		return val;
	}

	public static int getNumberOfLocalDailyOne(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		int val = prefs.getInt("localDailyMini1", 0);
		return val;
	}

	public static void setNumberOfLocalDailyTwo(String str, final int val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("localDailyMini2", val);
		editor.apply();
	}

	public static void setNumberOfConsecutiveLocalDailyTwo(String str, final long val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("consecutiveLocalDailyMini2", val);
		editor.apply();
	}

	public static long getNumberOfConsecutiveLocalDailyTwo(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		long val = prefs.getLong("consecutiveLocalDailyMini2", 0);
		return val;
	}

	public static int getNumberOfLocalDailyTwo(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		int val = prefs.getInt("localDailyMini2", 0);
		return val;
	}

	public static void setNumberOfLocalDailyThree(String str, final int val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("localDailyMini3", val);
		editor.apply();
	}

	public static void setNumberOfConsecutiveLocalDailyThree(String str, final long val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("consecutiveLocalDailyMini3", val);
		editor.apply();
	}

	public static long getNumberOfConsecutiveLocalDailyThree(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		long val = prefs.getLong("consecutiveLocalDailyMini3", 0);
		return val;
	}

	public static int getNumberOfLocalDailyThree(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		int val = prefs.getInt("localDailyMini3", 0);
		return val;
	}

	public static void setNumberOfLocalDailyFour(String str, final int val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("localDailyMini4", val);
		editor.apply();
	}

	public static void setNumberOfConsecutiveLocalDailyFour(String str, final long val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("consecutiveLocalDailyMini4", val);
		editor.apply();
	}

	public static long getNumberOfConsecutiveLocalDailyFour(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		long val = prefs.getLong("consecutiveLocalDailyMini4", 0);
		return val;
	}

	public static int getNumberOfLocalDailyFour(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		int val = prefs.getInt("localDailyMini4", 0);
		return val;
	}

	/**
	 * Stores the count under localNotif; checkLocalNotifClicked reads and resets this key in the
	 * file also named localNotif.
	 */
	public static void setLocalNotifClicked(String str, int count, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("localNotif", count);
		editor.apply();
		Log.i("DTC", "local notif set clicked " + getLocalNotifClicked("localNotif", Util.context));

	}

	public static int getLocalNotifClicked(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		int val = prefs.getInt("localNotif", 0);
		return val;
	}

	public static void setQuestUnlockedOnce(String str, boolean count, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("questUnlocked", count);
		editor.apply();

	}

	public static boolean getQuestUnlockedOnce(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		boolean val = prefs.getBoolean("questUnlocked", false);
		return val;
	}

	public static boolean getNotifTriggered(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		boolean val = prefs.getBoolean("Any_Notif", false);
		return val;
	}

	public static void setNotifTriggered(String str, boolean val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("Any_Notif", val);
		editor.apply();
	}

	public static void setRetargetedNotifTriggered(String str, boolean val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("RetargetedNotif", val);
		editor.apply();
	}

	public static boolean getRetargetedNotifTriggered(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		boolean val = prefs.getBoolean("RetargetedNotif", false);
		return val;
	}

	public static void setOtherNotifTriggered(String str, boolean val, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("Regular", val);
		editor.apply();
	}

	public static boolean getOtherNotifTriggered(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		boolean val = prefs.getBoolean("Regular", false);
		return val;
	}

	public static void setAppStartTime() {
		app_start_time = getCurrentTimestampMs();
	}

	/**
	 * "na" replaces only the default "de"; any other value always replaces. With current "x", "na"
	 * leaves "x"; with current "de", it becomes "na".
	 */
	public static void setShortCutIconType(String s) {
		Log.d("DTC", "new intent: coming here 1.4.1 " + shortCutIconType);
		if (s.equals("na") && shortCutIconType.equals("de")) {
			shortCutIconType = s;
		}
		else if (!s.equals("na")) {
			shortCutIconType = s;
		}
		Log.d("DTC", "new intent: coming here 1.4 " + shortCutIconType);
	}

	/**
	 * Clears the retargeted and regular flags in their files, so the next checkNotifTriggered
	 * returns 0 until a flag is set again.
	 */
	public static void setTodaysNotifTriggered() {
		setRetargetedNotifTriggered("Retargeted", false, context);
		setOtherNotifTriggered("Regular", false, context);
	}

	/**
	 * Read-and-clear: returns 2 if the retargeted flag was set, else 1 if the regular flag was
	 * set, else 0.
	 */
	public static int checkNotifTriggered() {
		Log.i("DTC", "check coming here logs 1234");
		boolean isRetargetTriggered = getRetargetedNotifTriggered("Retargeted", context);
		// Cleared before returning, so each set flag is reported once.
		setRetargetedNotifTriggered("Retargeted", false, context);
		if (isRetargetTriggered)
			return 2;
		// The regular flag is read only when the retargeted one was not set; with both set, the
		// first call returns 2, the next 1, the next 0.
		isRetargetTriggered = getOtherNotifTriggered("Regular", context);
		setOtherNotifTriggered("Regular", false, context);
		if (isRetargetTriggered)
			return 1;
		else
			return 0;
	}

	/**
	 * Read-and-clear of Any_Notif: returns 1 once after the flag was set, then 0; an exception is
	 * tracked and gives 0.
	 */
	public static int checkAnyNotifTriggered() {
		int temp = 0;
		try {
			boolean isNotifTriggered = getNotifTriggered("Any_Notif", context);
			setNotifTriggered("Any_Notif", false, context);
			if (isNotifTriggered)
				temp = 1;
		} catch (Exception e) {
			Track.trackCounterNative("local", "notifTriggered", e.toString(), "", "", "", "", "", "");
		}
		return temp;
	}

	/**
	 * Returns the stored click count and resets it to 0, so each count is reported once; negative
	 * values come back as 0.
	 */
	public static int checkLocalNotifClicked() {
		Log.i("DTC", "local notif click check ");
		int temp = 0;
		temp = getLocalNotifClicked("localNotif", context);
		Log.i("DTC", "local notif click check1 " + temp + " val " + getLocalNotifClicked("localNotif", context));
		setLocalNotifClicked("localNotif", 0, context);
		Log.i("DTC", "local notif click check2 " + temp);
		if (temp > 0)
			return temp;
		else
			return 0;
	}

	/**
	 * Uses commit(), so the value is on disk before the method returns.
	 */
	public static void setLastNotifSendUserType(String str, Context context, int val) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("lastNotifSendUserType", val);
		edit.commit();
	}
	/**
	 * Reads lastNotifSendUserType from the CrossPrefs file, 0 when unset.
	 */
	public static int getLastNotifSendUser() {
		return getLastNotifSendUserType("CrossPrefs", context);
	}

	public static int getLastNotifSendUserType(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		int returnVal = prefs.getInt("lastNotifSendUserType", 0);
		return returnVal;
	}

	/**
	 * The timestamp is given in ms and sent in seconds; triggertime is sent unchanged.
	 */
	public static void sendNotifSetTracking(long timestamp, String notificationType,long triggertime) {
		try {
			Track.trackCounterNative("local", "notifSet", "" + timestamp / 1000, notificationType,"" +triggertime, "", "", "", "");
		} catch (Exception e){
			Analytics.logException(e);
		}
	}

	/**
	 * Null is treated as "default" and gives false; only the six listed type strings give true.
	 */
	public static boolean getIsNotifWithRedirection(String input) {
		if (input == null) {
			input = "default";
		}
		if(input.equals("dbc_hs_evening")){
			return true;
		}
		if(input.equals("dbc_ss_morning")){
			return true;
		}
		if(input.equals("daily_bonus")){
			return true;
		}
		if(input.equals("dbc_unlock")){
			return true;
		}
		if(input.equals("piap_deal_available")){
			return true;
		}
		if(input.equals("piap_deal_expire")){
			return true;
		}
		return false;
	}

	public static int getIsNotifWithRedirectionType(String input) {

		return 0;
	}

	/**
	 * Sets both activity and context to the same object; call this before activity-dependent
	 * helpers.
	 */
	public static void setActivity(Activity act) {
		activity = act;
		context = act;
	}

	public static void log(String msg) {
		Log.i("DTC", msg);
	}

	public static boolean isNotifClickedBeforeJSInit() {
		return isNotifClickedBeforeJSInit;
	}

	public static int getNotifClickedTypeBeforeInit() {
		return notifClickedTypeBeforeInit;
	}

	/**
	 * Clears the pre-init click state once it has been consumed.
	 */
	public static void resetNotifVar() {
		isNotifClickedBeforeJSInit = false;
		notifClickedTypeBeforeInit = 0;
	}

	/**
	 * Schedules a one-shot broadcast to AlarmReceiver time minutes from now, carrying {"type":
	 * type} in the info extra.
	 */
	public static void setupAlarmAfter(int time, int type) {
		if (context == null) {
			Log.i("DTC", "Context not set in setupAlarmAfter");
			return;
		}
		Log.i("DTC", "Setting up alarm after " + time);
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		JSONObject object = new JSONObject();
		try {
			object.put("type", type);
		} catch (Exception ex) {
			Analytics.logException(ex);
		}
		Bundle b = new Bundle();
		b.putString("info", object.toString());
		alarmIntent.putExtras(b);
		// type doubles as the request code, so each type keeps its own alarm and a new call for
		// the same type replaces it; FLAG_UPDATE_CURRENT swaps in the new extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, type, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		Calendar cal = Calendar.getInstance();
		// time is in minutes: 90 schedules the alarm 1 h 30 min after now.
		cal.add(Calendar.MINUTE, time);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling the matching PendingIntent first removes any earlier alarm with this request
		// code.
		alarmManager.cancel(pendingIntent);
		// RTC alarms do not wake the device; on API 19 and later set() is inexact, so delivery can
		// be delayed.
		alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Sets the magic-popup flag, then schedules a random image notification to fire almost
	 * immediately; time and isTesting do not affect the schedule.
	 */
	public static void setupManualAlarm(int time, boolean isTesting) {
		Constants.isNotifFromMagicPopup = true;
		// getRandomIntInRange excludes its upper bound, so the subtype is 23 to 36.
		int type = getRandomIntInRange(23, 37);
		Log.i("DTC", "notifs: Setting up manual alarm: Days = " + type);
		setupImageNotifAlarm(Calendar.getInstance().getTimeInMillis() + 10, type);
	}

	/**
	 * Sets an alarm at time (ms) for the image notification of subType 23 to 37, which AlarmReceiver
	 * posts as a type 5 alarm with that subType. The subType is the request code, so a later alarm
	 * for the same subType replaces the earlier one.
	 */
	private static void setupImageNotifAlarm(long time, int type) {
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		JSONObject object = new JSONObject();
		try {
			object.put("type", 5);
			object.put("subType", type);
		} catch (Exception ex) {
			Analytics.logException(ex);
		}
		Bundle b = new Bundle();
		b.putString("info", object.toString());
		alarmIntent.putExtras(b);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, type, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			alarmManager.set(AlarmManager.RTC, time, pendingIntent);
		else
			Log.i("DTC", "Error in Trigger notifs - API version too low for alarm:" + Build.VERSION.SDK_INT);

	}

	/**
	 * Cancels alarms with request codes from startIndex up to count-1; count is an exclusive end,
	 * so (1, 7) covers codes 1 to 6.
	 */
	public static void cancelOlderPendingIntents(int startIndex, int count) {
		Log.d("DTC", "notifs: cancelling older pending alarms in range " + startIndex + ":" + count);

		// Extras do not take part in PendingIntent matching, so an intent without the info extra
		// still matches alarms set with one.
		for (int i = startIndex; i < count; i++) {
			try {
				PendingIntent pendingIntent = null;
				Intent alarmIntent = new Intent(context, AlarmReceiver.class);
				alarmIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				pendingIntent = PendingIntent.getBroadcast(context, i, alarmIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				alarmManager.cancel(pendingIntent);
			} catch (Exception ignored) {
				// The first failure stops the loop, leaving the higher codes uncancelled.
				break;
			}
		}
	}

	/**
	 * Loads Game with the stored context before scheduling; if Game cannot be loaded or read,
	 * nothing is scheduled.
	 */
	public static void setupDailyAlarm() {
		if (context == null) {
			Log.i("DTC", "notifs: Context not set in setupDailyAlarm");
			return;
		}
		Log.i("DTC", "notifs: Setting up daily alarm");
		try {
			Game.setContext(context);
			Game game = Game.get();
			// The result is discarded; the call only makes a failing read abort before scheduling.
			game.getNotifTime();
			setupDailyAlarmLocalNotif();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds the daily schedule: cancels request codes 1-6, sets each planned image alarm, then
	 * sets repeating daily alarms of type 5 and type 2, each with random minute jitter.
	 */
	public static void setupDailyAlarmLocalNotif() {
		if (context == null) {
			Log.i("DTC", "notifs: Context not set in setupDailyAlarm local notif");
			return;
		}
		int type = 5;
		int type2 = 2;
		// 0 to 59 minutes of jitter, added below after the time is rolled forward.
		int randomMin = getRandomIntInRange(0, 60);
		PendingIntent pendingIntent = null;
		Log.i("DTC", "notifs: Setting up daily alarm local notif");
		// Codes 1-6 include 5 and 2, so the repeating alarms set below replace the old ones; image
		// subtypes 23 and up are not touched here.
		cancelOlderPendingIntents(1, 7);
		// the image notifications that NotifInfra plans from the user's actions, each at its time
		for (Pair<Long, Integer> notif : NotifInfra.getTimeForNotifBasedOnUserAction()) {
			setupImageNotifAlarm(notif.first, notif.second);
		}
		long timeToStart = 0;
		long timeToStart1 = 0;
		long curTime = getCurrentTimestamp();
		Game game;
		try {
			game = Game.get();
			Log.i("DTC","notifs opts: local notif setupDailyAlarmLocalNotif - notifOptsExp "+game.getNotifOptsExp());
			timeToStart = game.getNotifTime();
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		// getNotifTime is in seconds; subtracting 86400 and adding 36000 moves it 14 hours earlier
		// before converting to ms.
		timeToStart = (timeToStart - 86400+36000) * 1000;
		if (timeToStart == 0)
			return;
		Calendar calendar = Calendar.getInstance();
		Long currentTime = calendar.getTimeInMillis();
		// Rolls forward by whole days until the time is not in the past; a base 3 h ago becomes 21
		// h from now.
		while (timeToStart != 0 && timeToStart < currentTime) {
			timeToStart = timeToStart + 24l * 60 * 60 * 1000;
		}

		// randomMin*60*1000 is at most 3,540,000, well within int range.
		timeToStart = timeToStart + (randomMin * 60 * 1000);

		Log.i("DTC", "notifs opts: DBC Setting up Daily alarm for local notif 1 " + timeToStart + " curTime "+currentTime + " randomMin "+randomMin);

		calendar.setTime(new Date(timeToStart));
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		JSONObject object = new JSONObject();
		try {
			object.put("type", type);
		} catch (Exception ex) {
			Analytics.logException(ex);
		}
		// Stores the weekday of the morning alarm in CrossPrefs with commit(), e.g.
		// Calendar.MONDAY for a Monday time.
		SharedPreferences sharedPref = context.getSharedPreferences("CrossPrefs", 0);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("day", calendar.get(Calendar.DAY_OF_WEEK));
		editor.commit();
		Bundle b = new Bundle();
		b.putString("info", object.toString());
		alarmIntent.putExtras(b);

		// Request code 5 keeps this alarm separate from the type 2 alarm that reuses the same
		// Intent object below.
		pendingIntent = PendingIntent.getBroadcast(context, type, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		// Repeats daily from the chosen time; the inexact form lets the system batch deliveries.
		alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
				pendingIntent);

		sendNotifSetTracking(timeToStart,"morning",curTime);

		// The same JSON object, bundle and intent are reused: "type" is overwritten with 2, and
		// putExtras replaces the info extra before the second PendingIntent is made.
		try {
			object.put("type", type2);
		} catch (Exception ex) {
			Analytics.logException(ex);
		}
		b.putString("info", object.toString());
		alarmIntent.putExtras(b);
		// A different request code creates a separate PendingIntent, so updating the extras does
		// not change the type 5 alarm.
		pendingIntent = PendingIntent.getBroadcast(context, type2, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		randomMin = getRandomIntInRange(0, 60);
		// falls back to the morning time if the notif time can't be read again
		timeToStart1 = timeToStart;
		try {
			// The evening base is getNotifTime minus 14400 s, 10 hours after the morning base,
			// before the same roll-forward and jitter.
			timeToStart1 = ( game.getNotifTime()-86400 +72000) * 1000;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Calendar calendar1 = Calendar.getInstance();
		Long currentTime1 = calendar1.getTimeInMillis();
		// If the fallback was used, timeToStart1 is already in the future and only gets fresh
		// jitter added.
		while (timeToStart1 != 0 && timeToStart1 < currentTime1) {
			timeToStart1 = timeToStart1 + 24l * 60 * 60 * 1000;
		}

		timeToStart1 = timeToStart1 + (randomMin * 60 * 1000);

		Log.i("DTC", "notifs opts: DBC Setting up Daily alarm for local notif 2 " + timeToStart1 + " curTime "+currentTime1 + " randomMin1 "+randomMin );

		calendar1.setTime(new Date(timeToStart1));
		// Returns without the evening alarm when the time is exactly zero; the morning alarm above
		// stays set.
		if (timeToStart1 == 0)
			return;
		alarmManager.cancel(pendingIntent);
		alarmManager.setInexactRepeating(AlarmManager.RTC, calendar1.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
				pendingIntent);

		sendNotifSetTracking(timeToStart1,"evening",curTime);
	}

	/**
	 * Returns an int from min up to max-1, since Math.random() is below 1; (0, 60) gives 0 to 59.
	 */
	public static int getRandomIntInRange(int min, int max) {
		return min + (int) (Math.random() * (max - min));
	}

	/**
	 * Writes 0 to lastNotifSendUserType in CrossPrefs with commit().
	 */
	public static void resetLastNotifSendUserType(int userType) {
		final String str = "CrossPrefs";
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("lastNotifSendUserType", 0);
		edit.commit();
	}
	public static int getLastMorningNotifId(String str, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		int val = prefs.getInt("lastMorningNotifId", 0);
		return val;
	}
	public static void setLastMorningNotifId(String str, int count, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("lastMorningNotifId", count);
		editor.apply();
	}
	/**
	 * Splits minutes into {hours, minutes}, e.g. 135 gives {2, 15}; a negative input gives {1, 0}.
	 */
	public static int[] formatMinutesIntoHoursAndMinutes(int time) {
		try {
			if (time < 0) {
				return new int[]{1, 0};
			} else {
				int hour = time / 60;
				int minute = time - (hour * 60);
				return new int[]{hour, minute};
			}
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return new int[]{1, 0};
	}
	/**
	 * Reads the night bits of the current uiMode; only UI_MODE_NIGHT_YES counts as dark, and a
	 * failed read gives false.
	 */
	public static boolean isDarkModeActive() {
		int nightModeFlags = 0;
		try {
			nightModeFlags = context.getResources().getConfiguration().uiMode;
		} catch (Exception ex) {
			Analytics.logException(ex);
			return false;
		}
		boolean isDarkMode = false;
		switch (nightModeFlags & Configuration.UI_MODE_NIGHT_MASK) {
			case Configuration.UI_MODE_NIGHT_YES:
				isDarkMode = true;
				break;

			case Configuration.UI_MODE_NIGHT_NO:
				isDarkMode = false;
				break;

			case Configuration.UI_MODE_NIGHT_UNDEFINED:
				isDarkMode = false;
				break;
		}

		return isDarkMode;
	}
	/**
	 * True when at least one activity can take the intent with the default category; a null
	 * context gives false.
	 */
	public static boolean isCallable(Intent intent, Context context) {
		if (context == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list == null) {
			return false;
		} else {
			return list.size() > 0;
		}
	}

	/**
	 * On API 26+, false if app notifications are off or any channel has importance NONE; an app
	 * with no channels reports true.
	 */
	public static boolean areNotificationsEnabled() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				if (!notificationManager.areNotificationsEnabled()) {
					return false;
				}
				// One blocked channel is enough to report false, even when the other channels are
				// enabled.
				List<NotificationChannel> channels = notificationManager.getNotificationChannels();
				for (NotificationChannel channel : channels) {
					if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
						return false;
					}
				}
				return true;

			} else {
				NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
				return notificationManagerCompat.areNotificationsEnabled();
			}
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return false;
	}

	/**
	 * Asynchronously fetches the Firebase messaging token; a non-empty result is stored for
	 * getParseId and forwarded to GameSpecific.saveUpdatedFirebaseToken.
	 */
	public static void getParseIdForFirebase() {
		try {
			FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
				@Override
				public void onSuccess(String registrationToken) {
					// An empty token leaves the stored value unchanged, so getParseId keeps
					// retrying the fetch.
					if (!TextUtils.isEmpty(registrationToken)) {
						parseIDforFirebase = registrationToken;
						Log.d("DTC", "Firebase : Firebase token " + "received as : util " + registrationToken);
						GameSpecific.saveUpdatedFirebaseToken(registrationToken);
					}
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {

				}
			}).addOnCanceledListener(new OnCanceledListener() {
				@Override
				public void onCanceled() {

				}
			}).addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(@NonNull Task<String> task) {

				}
			});
		}catch (Exception e){

		}
	}

	/**
	 * Returns the first non-loopback IPv4 address in the interface enumeration order, or "" when
	 * there is none or enumeration fails.
	 */
	public static String getLocalIpAddress()
	{
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() ) {
						// A 4-byte raw address means IPv4; IPv6 addresses (16 bytes) are skipped.
						if(address.getAddress().length == 4){
							return address.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException e) {
			Analytics.logException(e);
		}
		return "";
	}

	public static void setAppIndexingInfo(String input) {
		appIndexingInfo = input;
	}

	/**
	 * Width in pixels of the default display, 0 when the activity is unset.
	 */
	public static int getDeviceWidth() {
		if (activity == null) {
			Log.i("DTC", "Activity not set in getDeviceWidth");
			return 0;
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.widthPixels;
	}

	public static int getDeviceHeight() {
		if (activity == null) {
			Log.i("DTC", "Activity not set in getDeviceHeight");
			return 0;
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	}

	/**
	 * Accepts anything Double.parseDouble accepts, such as "1e3", " 5 " or "NaN"; null throws,
	 * since only NumberFormatException is caught.
	 */
	public static boolean isNumeric(String strNum) {
		try {
			Double.parseDouble(strNum);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	/**
	 * Day of year for yesterday in local time; on January 1 this is 365 or 366, the last day of
	 * the previous year.
	 */
	public static int getYesterdaysDayOfYear() {
		Calendar cal = Calendar.getInstance();
		// add -1 day to current
		cal.add(Calendar.DAY_OF_MONTH, -1);
		return cal.get(Calendar.DAY_OF_YEAR);
	}

	public static int getDayOfYear() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Takes two Unix times in seconds, moves each back to local midnight, and returns whole days
	 * from end's midnight to start's midnight.
	 */
	public static long getDayDiffFromTheStartOfDate(long start,long end) {
		Timestamp timestamp = new Timestamp(start *1000);
		Date date = new Date(timestamp.getTime());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		long totalSeconds = hours*3600+minutes*60+seconds;

		// Subtracting the hours, minutes and seconds of the day leaves midnight, since a
		// seconds-based time has no milliseconds.
		Long datestart =  date.getTime()-(totalSeconds*1000);

		Timestamp timestamp1 = new Timestamp(end* 1000);
		Date date1 = new Date(timestamp1.getTime());
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(date1);
		int hours1 = calendar1.get(Calendar.HOUR_OF_DAY);
		int minutes1 = calendar1.get(Calendar.MINUTE);
		int seconds1 = calendar1.get(Calendar.SECOND);
		long totalSeconds1 = hours1*3600+minutes1*60+seconds1;
		long a =date1.getTime()-(totalSeconds1*1000);
		// The difference is start minus end, so a start of Jan 3 09:00 and an end of Jan 1 23:00
		// give 2, and swapping them gives -2.
		long diffInDays =
				TimeUnit.DAYS.convert(datestart-a, TimeUnit.MILLISECONDS);
		return diffInDays;
	}

	public static boolean didCrashOnLastLoad(){
		return false;
	}

	// starts an activity from an Activity, logging the call for SafeDK
	public static void activityStartActivity(Activity starter, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		starter.startActivity(intent);
	}

	// starts an activity from a Context, logging the call for SafeDK
	public static void contextStartActivity(Context starter, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		starter.startActivity(intent);
	}
}
