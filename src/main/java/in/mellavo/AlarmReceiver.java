/*
 * Turns each scheduled alarm broadcast into at most one local notification for the crossword game.
 * onReceive gives the shared singletons the context and reads a JSON "info" extra for the alarm
 * type. onReceiveLocalNotif then routes morning (5) and evening (2) alarms to one of two paths:
 * the fixed cascades in handleMorningNotif/handleEveningNotif, or, when the notif-opts experiment
 * is on, checkAndSendNotifOpts, which walks a runtime priority list of ids through the
 * checkEligibilityFor* methods. Those checks report back through the instance fields type,
 * heading, subHeading and notifName, and several of them also write send counters through Util.
 * Every path ends in sendNotif or a not_sent tracking event, after which tracking is flushed and
 * exitApp may stop the process a minute later.
 */
package in.mellavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import in.crossy.daily_crossword.R;
import in.mellavo.common.Analytics;
import in.mellavo.common.Controller;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.User;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Non-static fields hold the state of a single alarm run, and the eligibility checks overwrite
 * them as they go. Static fields are shared by every instance in the process and outlive any one
 * broadcast.
 */
public class AlarmReceiver extends BroadcastReceiver {
	private Game game = null;
	private Flags flags = null;
	private Track track = null;
	/**
	 * Channel id for the next notification built. sendNotif overwrites it from the notification
	 * name and commonNotif reads it, so that order must hold or the notification lands on a
	 * different channel than the one just created.
	 */
	private static String channelName = Constants.NOTIFICATION_CHANNEL;

	/**
	 * Starts as the alarm type parsed from the intent. Each eligibility check that picks a
	 * notification overwrites it with that notification's id, and checkAndSendNotifOpts sends the
	 * final value as notifType.
	 */
	private int type = 0;
	private Context context = null;
	/**
	 * Read from the optional subType key of the info JSON; it stays 0 when the key is absent.
	 */
	private int subType;
	/**
	 * Set by sendImageNotif for the notification it posts; null for the text notifications.
	 */
	private GenericImageNotificationParams imageParams;
	/**
	 * Scratch fields filled by the eligibility checks and read back by checkAndSendNotifOpts. An
	 * empty subHeading at the end means nothing is posted.
	 */
	public String heading;
	public String subHeading;
	public String notifName;
	/**
	 * Changed from outside through setAppLive. exitApp reads it when called and again when its
	 * timer fires.
	 */
	private static boolean appLive;
	/**
	 * Together with appLive, decides whether types 8 and 9 are suppressed: they go out only when
	 * the app is not live, or is live but paused.
	 */
	private static boolean appPaused;
	/**
	 * Holds the extras of the most recently posted notification; every sendNotif call replaces it.
	 */
	public static Bundle lastNotifBundle;
	/**
	 * Delay in milliseconds (one minute) between exitApp's first check and the recheck before
	 * System.exit.
	 */
	private static final int APP_STOP_INTERVAL = 60000;

	public enum ERRORS{
		SENT_RECENTLY,
		C_0,
		C_NO_MATCH,
		C_SENT_RECENTLY,
		L_0,
		L_NO_MATCH,
		L_SENT_RECENTLY,
		NO_LIVES,
		DB_GRANTED,
		PU_DIFFERENT,
		EARLY_OR_LATE,
	}

	/**
	 * Package-visible read of the static flag, used by the exit timer so that it sees changes made
	 * after the timer was scheduled.
	 */
	static boolean isAppLive(){
		return appLive;
	}

	/**
	 * The empty strings matter: the emoji helpers append with +=, and checkAndSendNotifOpts tests
	 * subHeading.length().
	 */
	public AlarmReceiver(){
		// set default values in constructor
		this.game = null;
		this.flags = null;
		this.track = null;
		this.type = 0;
		this.context = null;
		this.subType = 0;
		this.heading = "";
		this.subHeading = "";
		this.notifName = "";
	}

	// Add relevant emojis to the header name, which will be shown in the notification heading
	private void addNotifOptsHeaderEmoji(int type) {
		// Appends to whatever heading is already set, so it must run after the heading text is
		// assigned; calling it twice adds the emoji twice. Types other than 1 to 4 leave the
		// heading untouched.
		switch (type){
			case 1:
			case 4:
				this.heading  += new String(Character.toChars(127775)); /* glowing star emoji */
				break;
			case 2:
				this.heading  += new String(Character.toChars(127873)); /* gift emoji */
				break;
			case 3:
				this.heading  += new String(Character.toChars(127873)); /* gift emoji */
				this.heading  += new String(Character.toChars(9203)); /* hourglass emoji */
				break;
		}
	}

	// This will add the relevant emoji to the notification subheading if needed.
	private void addNotifOptsSubHeaderEmoji(int type) {
		// Only type 1 gets a suffix. Like the heading helper, it must run after the subheading
		// text is assigned.
		switch (type){
			case 1:
				this.subHeading  += new String(Character.toChars(127881)); /* party emoji */
				break;
		}
	}


	/**
	 * Builds the posted notification: title and text, the same text expanded through BigTextStyle,
	 * the small icon from resources, and auto-cancel so a tap dismisses it. It uses the static
	 * channelName, so a channel with that id must already exist; sendNotif creates it before
	 * calling getNotif.
	 */
	private Notification commonNotif(
			PendingIntent contentIntent,
			String title,
			String text,
			Bitmap icon
	) {
		// Restores the default if the static was cleared, so the builder never gets a null channel
		// id.
		if(null == AlarmReceiver.channelName) {
			AlarmReceiver.channelName = Constants.NOTIFICATION_CHANNEL;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,AlarmReceiver.channelName)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setLargeIcon(icon)
				.setSmallIcon(R.mipmap.icon_notif)
				.setOnlyAlertOnce(true) // don't alert again when the notification is updated
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
		if(null != imageParams) {
			builder.setCustomContentView(imageParams.generateSmallView())
					.setCustomBigContentView(imageParams.generateBigView());
		}
		builder.setChannelId(AlarmReceiver.channelName);
		return builder.build();
	}

	/**
	 * Shutdown is deferred rather than immediate. When the app is not live, the timer waits
	 * APP_STOP_INTERVAL and exits only if the app is still not live, so a setAppLive(true) during
	 * that minute cancels the exit. When appLive is already true, nothing is scheduled.
	 */
	private void exitApp(){
		Log.i("DTC", "notifs: exit application :: appLive: " + appLive);
		if(!appLive){
			Timer appStopAckTimer = new Timer();
			appStopAckTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						if (!isAppLive()) {
							System.exit(0);
						}
					} catch (Exception ex){
						Analytics.logException(ex);
					}
				}
			}, APP_STOP_INTERVAL);
		}
	}

	/**
	 * Maps a notification name to a channel name that users see, so each kind can be muted on its
	 * own in system settings. For example, "ret_2" maps to "Puzzle Incomplete". Any name not
	 * listed here gets Constants.NOTIFICATION_CHANNEL.
	 */
	private String getChannelNameForNotif(String notifName) {
		String channelName = Constants.NOTIFICATION_CHANNEL;
		if("dailyMini".equals(notifName)){
			channelName = "Mini Unlock";
		} else if("clue_puzzle".equals(notifName)){
			channelName = "Fresh Clues";
		} else if("ret_1".equals(notifName)){
			channelName = "Puzzle Expiring";
		} else if("puzzleUnlock".equals(notifName)){
			channelName = "Puzzle Unlock";
		} else if("ret_2".equals(notifName)){
			channelName = "Puzzle Incomplete";
		} else if("achievement".equals(notifName)){
			channelName = "Achievement Unlock";
		} else if("morning_default".equals(notifName)){
			channelName = "Morning Nudge";
		} else if("evening_default".equals(notifName)){
			channelName = "Evening Nudge";
		} else if("mysteryReward".equals(notifName)
					||"mysteryReward_1".equals(notifName)) {
			channelName = "Bonus Reward";
		} else if("third_dp".equals(notifName)) {
			channelName = "Third DP";
		} else if("tq".equals(notifName)) {
			channelName = "Quest unlock";
		} else if ("mg_lb_expire_notif".equals(notifName)){
			channelName = "More Games";
		} else if("themed".equals(notifName)) {
			channelName = "Themed Puzzle";
		} else if("dtg_hints".equals(notifName) || "dtg_rewards".equals(notifName) || "dtg_untie".equals(notifName) || "dtg_almost_there".equals(notifName)) {
			channelName = "Daily Timed Goals";
		}
		return channelName;
	}


    /**
     * Picks a weekday theme title from the current day in the default time zone. The morning,
     * evening and opts flows use it as the title when no check sets its own heading.
     */
    private static String getHeading(){
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        String heading = "";
        switch (day) {
            case Calendar.SUNDAY:
                heading = "Sit-back Sunday";
                break;
            case Calendar.MONDAY:
                heading = "Music Monday";
                break;
            case Calendar.TUESDAY:
                heading = "Sports Tuesday";
                break;
            case Calendar.WEDNESDAY:
                heading = "Television Wednesday";
                break;
            case Calendar.THURSDAY:
                heading = "Movies Thursday";
                break;
            case Calendar.FRIDAY:
                heading = "Academic Friday";
                break;
            case Calendar.SATURDAY:
                heading = "Retro Saturday";
                break;
        }
        return heading;
    }

	/**
	 * When no big icon is given, the small one stands in. The result is commonNotif's
	 * notification, which shows the summary as its text and the first icon as the large icon.
	 */
	private Notification getNotif(
			PendingIntent contentIntent,
			String title,
			String summary,
			String bodyText,
			Bitmap icon,
			Bitmap iconBig,
			String btnText,
			int alarmNo
	) {
		if(iconBig == null) {
			iconBig = icon;
		}

		// bigViews and smallViews are built but not attached to the notification
		RemoteViews bigViews = new RemoteViews(context.getPackageName(), R.layout.notif_large);
				bigViews.setTextViewText(R.id.notif_msg, bodyText);
				bigViews.setTextViewText(R.id.notif_action, btnText);
				bigViews.setOnClickPendingIntent(R.id.notif_action, contentIntent);
				bigViews.setImageViewBitmap(R.id.notif_icon, icon);

		RemoteViews smallViews = new RemoteViews(context.getPackageName(), R.layout.notif_small);
				smallViews.setTextViewText(R.id.notif_msg, summary);
				smallViews.setTextViewText(R.id.notif_action, btnText);
				smallViews.setOnClickPendingIntent(R.id.notif_action, contentIntent);
				smallViews.setImageViewBitmap(R.id.notif_icon, iconBig);

		return commonNotif(
				contentIntent,
				title,
				summary,
				icon
		);
	}

	/**
	 * Posts one notification and records it. It registers the channel for the name, builds a tap
	 * intent back into AppActivity carrying tracking extras, posts under a fixed id, stamps the
	 * last-notification time in Flags, and emits sent tracking and analytics. Callers pass alarmNo
	 * as 1 for morning, 2 for evening, 4 for types 8/9 and 10 for the build update; it ends up in
	 * the alarmNo extra and in the var1_ tracking field.
	 */
	private void sendNotif(
			String day,
			String name,
			int alarmNo,
			String title,
			String summary,
			String bodyText,
			Bitmap icon,
			Bitmap iconBig,
			String btnText,
			int notifType
	) {
		NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Writing the static before getNotif routes commonNotif to the same id as the channel
		// created on the next line.
		AlarmReceiver.channelName = null == imageParams ? getChannelNameForNotif(name) : imageParams.getNotificationChannel();
		String textOrImage = null == imageParams ? "text" : "image";
		String channelName = AlarmReceiver.channelName;
		// Creating a channel whose id already exists changes nothing, so this can run on every
		// send. It also means IMPORTANCE_HIGH only applies the first time, and any settings the
		// user changed later are kept.
		nManager.createNotificationChannel(new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_HIGH));

		Intent notificationIntent = new Intent(context, AppActivity.class);
		// SINGLE_TOP reuses an AppActivity already at the top of the stack, which then gets these
		// extras through onNewIntent instead of a new instance being created.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Bundle bundle = new Bundle();
		// These extras identify the notification when the app is opened from it. "from" is always
		// local on this path, and the other values mirror the tracking fields sent at the end.
		bundle.putString("from", "local");
		Log.i("DTC", "notifs: Track day:" + day);
		bundle.putString("day", day);
		bundle.putString("notifName", name);
		bundle.putString("alarmNo", "" + alarmNo);
		bundle.putString("textOrImage", textOrImage);
		bundle.putInt("notifType", notifType);

		// Kept statically so other code in the process can read what was last sent without the
		// launch intent.
		AlarmReceiver.lastNotifBundle = bundle;
		notificationIntent.putExtras(bundle);

		// The seconds timestamp, narrowed to int, is used as the request code. Different request
		// codes keep a newer PendingIntent from overwriting an older one's extras under
		// FLAG_UPDATE_CURRENT.
		int currentTS = (int)Util.getCurrentTimestamp();

		PendingIntent contentIntent = PendingIntent.getActivity(context, currentTS, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		// A fixed id means each new notification replaces any earlier one still in the tray, so at
		// most one from this receiver is visible at a time.
		int NOTIFICATION_ID = 10007;
		Notification notif = getNotif(
				contentIntent,
				title,
				summary,
				bodyText,
				icon,
				iconBig,
				btnText,
				alarmNo
		);

		nManager.notify(NOTIFICATION_ID, notif);

		/* update last sent notif ts*/
		long curTime = Util.getCurrentTimestamp();
		// The timestamp write has its own guard, so a failure there still lets flags be saved and
		// the send be tracked.
		try {
			flags.setLastDailyNotif(curTime);
		} catch (Exception exception){
			exception.printStackTrace();
		}
		flags.save("alarm");

		// Detail fields take the form var1_<alarmNo> plus notifType as a string. For example, an
		// evening send with notifType 2 logs var1_2 and "2".
		sendNotifTracking("local", "sent", day, name, "var1_" + alarmNo, textOrImage, ""+notifType, "1", "");
		Analytics.notifSentEventFor(day, ""+alarmNo, name, textOrImage);
	}


	/**
	 * Logs the first seven fields and forwards all nine positional fields to
	 * Track.trackCounterNative. Callers pass local as the type and categories such as sent,
	 * not_sent, error and alarm_received.
	 */
	private static void sendNotifTracking(
			String type,
			String category,
			String subCategory,
			String detail1,
			String detail2,
			String detail3,
			String detail4,
			String detail5,
			String detail6
	) {
		Log.i("DTC", "notifs: sending tracking - " + type + " - " + category  + " - " + subCategory + " - " + detail1 + " - " + detail2 + " - " + detail3 + " - " + detail4);
		Track.trackCounterNative(type, category, subCategory, detail1, detail2, detail3, detail4, detail5, detail6);
	}

	/**
	 * Called from outside this class. The exit timer and types 8/9 read the value.
	 */
	public static void setAppLive(boolean appLive){
		AlarmReceiver.appLive = appLive;
	}

	public static void setAppPaused(boolean appPaused){
		AlarmReceiver.appPaused = appPaused;
	}

	/**
	 * Handles the whole alarm synchronously inside the broadcast callback. Every singleton gets
	 * the context before Game, Flags and Track are fetched, and those three must be set before
	 * onReceiveLocalNotif runs, because every handler dereferences game and flags.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i("DTC", "notifs: Alarm receiver triggered");
		// The app was updated: post the build-update notification instead of an alarm's.
		if(Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
			GameSpecific.setupLocalBuildUpdateNotification(context);
			return;
		}
		// Opens the engine's key-value store on its sqlite file first; the init result is only
		// logged.
		Cocos2dxLocalStorage.setContext(context);
		Log.i("DTC", "notifs: Cocos local storage init:" + Cocos2dxLocalStorage.init("jsb.sqlite", "data"));
		this.context = context;

		try {
			Controller.setContext(context);
			User.setContext(context);
			Game.setContext(context);
			Flags.setContext(context);
			Track.setContext(context);
			Experiment.setContext(context);
			Util.setContext(context);
			PSUtil.setContext(context);
			this.game = Game.get();
			this.flags = Flags.get();
			this.track = Track.get();
			Analytics.init(context);
			Experiment.get();
		} catch (Exception exception){
			Analytics.logException(exception);
			Log.i("DTC", "notifs: Exception when attempting to init in alarm");
			sendNotifTracking("local", "error", "", "alarm_init", "", "", "", "1", "");
		}

		NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// When the user has blocked notifications, the alarm is tracked with false and the run
		// ends below. It ends without reading the intent or calling exitApp.
		boolean isNotificationEnabled = nManager.areNotificationsEnabled();

		sendNotifTracking("local", "alarm_received", Util.getCurrentTimestamp()+"", String.valueOf(isNotificationEnabled), "", "", "", "1", "");

		if(!isNotificationEnabled)
			return;

		Bundle extra = intent.getExtras();
		// A broadcast without extras cannot say which notification to build. It is tracked as
		// bundle_missing, and the process may be stopped.
		if(null == extra) {
			Log.i("DTC", "notifs: Alarm triggered without bundle.");
			sendNotifTracking("local", "not_sent", "", "bundle_missing", "", "", "", "1", "");
			Analytics.alarmErrorEvent("");
			exitApp();

			return;
		}
		String info = extra.getString("info");

		try {
			// info is a JSON string such as {"type":5} or {"type":2,"subType":1}; type selects the
			// route in onReceiveLocalNotif. Unparsable info or a missing type lands in the catch
			// below.
			JSONObject infoObj = new JSONObject(info);
			this.type = infoObj.getInt("type");

			if(infoObj.has("subType")) {
				this.subType = infoObj.getInt("subType");
			}
		}
		catch(Exception ex) {
			Analytics.logException(ex);
			Log.i("DTC", "notifs: Type param missing from bundled info in AlarmReceiver");
			sendNotifTracking("local", "not_sent", "", "missing_type", "", "", "", "1", "");

			// Tracking is flushed here because this path returns before onReceiveLocalNotif, which
			// otherwise does the flushing.
			if(null != this.track) {
				this.track.save();
				this.track.syncTracking();
			}

			Analytics.alarmErrorEvent("");
			exitApp();

			return;
		}

        Calendar cal = Calendar.getInstance();
        cal.get(Calendar.HOUR_OF_DAY);
		this.game.getLastLogin();
		this.game.getConsecutiveLogins();
		Util.getDayOfYear();
		this.flags.getLastDailyNotif();
		this.flags.getLastSenderNotif();

		Log.i("DTC","notifs: Alarm receiver triggered for local notif");

		// JSONException from the handlers is printed and swallowed; runtime exceptions still
		// propagate out of onReceive.
		try {
			onReceiveLocalNotif();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the two fixed-text notifications, types 9 and 8, only while the game is not in the
	 * foreground; a live, unpaused app skips them without tracking. The trigger time is stored
	 * through Util before sending. Both use alarmNo 4 and their own notifType, 101 and 100, which
	 * is what gets tracked. Any other type returns silently.
	 */
	public void checkAndSendNotif(int type){
		String heading = "";
		String notifName = "";
		String day = getTrackDay();
		String subHeading = "";
		int notifType = 0;
		switch (type) {
			case 9:
				// see_wrong_notif
				if (this.appLive && !this.appPaused) {
					return;
				}
				// The trigger time is written before the send, so it is recorded even if posting
				// fails later.
				Util.setSeeWrongNotifTriggerTS("seeWrongNotifTriggerTS", Util.getCurrentTimestamp(), context);
				heading = "Oops!! Puzzle left in progress!";
				subHeading = "Claim this epic offer to finish the puzzle and win even more rewards!";
				notifType = 101;
				notifName  = "see_wrong_notif";
				break;
			case 8:
				// schedule meopts notification
				if (this.appLive && !this.appPaused) {
					return;
				}
				Util.setMEOptsNotifTriggerTS("meOptsNotifTriggerTS", Util.getCurrentTimestamp(), context);
				heading = "Leaderboard rewards at stake - Play now!";
				subHeading = "People are catching up! Play now and secure your spot to win huge rewards!";
				notifType = 100;
				notifName  = "mg_lb_expire_notif";
				break;
			default:
				return;
		}
        Bitmap iconLarge = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bitmap iconSmall = BitmapFactory.decodeResource(context.getResources(), R.drawable.notif_game_icon);

        String action = context.getResources().getString(R.string.notif_daily_action);
		sendNotif(
				day,
				notifName,
				4,
				heading,
				subHeading,
				" crossword is ready!",
				iconLarge,
				iconSmall,
				action, notifType);

	}

	/**
	 * Runtime-driven variant of the morning and evening flows. It reads the priority list for the
	 * time of day, asks getNotifIdEligibility about each id in order and stops at the first that
	 * qualifies; that check has already filled type, subHeading, notifName and possibly heading.
	 * heading starts as the weekday theme, so checks that only set subHeading keep it as the
	 * title.
	 */
	public void checkAndSendNotifOpts(int type, boolean morning) throws JSONException{
		String day = getTrackDay();
		long curTS = Util.getCurrentTimestamp();
		long lastPlayedTS = this.game.getLastPlayedTimeStamp();
		boolean toShowNotif = false;
		this.heading = AlarmReceiver.getHeading();
		// Any nonzero calendar-day gap reported by Util.getDayDiffFromTheStartOfDate makes the
		// user a lapser. For example, a last play late yesterday gives 1, even if only a few hours
		// have passed.
		long dateDiff = Util.getDayDiffFromTheStartOfDate(curTS, lastPlayedTS);
		// Fetch the notif runtimes and run it iteratively
		boolean lapser = (dateDiff != 0) ? true : false;
		String[] notifIdsArr = getNotifOptsRuntimeData(morning);
		// at most 26 priority slots are checked
		for(int item = 0; item < 26; item++){
			if(item < notifIdsArr.length && !notifIdsArr[item].isEmpty()) {
				// Each slot is an id such as "24", which getNotifIdEligibility maps to one check.
				// Ids past the end of the list, and empty ones, are skipped by the guard.
				int notifId = Integer.parseInt(notifIdsArr[item]);
				Log.i("DTC", "notifs opts: local notif - notifId " + notifId);
				if(!toShowNotif) {
					if (morning){
						toShowNotif = getNotifIdEligibility(notifId, lapser, morning);
						if(toShowNotif) {
							// Stores this.type, which the winning check just set, as the morning
							// choice. The evening pass compares ids against it so it can avoid
							// repeating the morning notification.
							Util.setLastMorningNotifId("lastMorningNotifId", this.type, context);
						}
					} else {
						int lastMorningNotifIdr = Util.getLastMorningNotifId("lastMorningNotifId", context);

						// the default notif may repeat the morning one, others may not
						if(notifId == 24) {
							toShowNotif = getNotifIdEligibility(notifId, lapser, morning);
						} else if(notifId != lastMorningNotifIdr) {
							toShowNotif = getNotifIdEligibility(notifId, lapser, morning);
						}
					}
					if (toShowNotif) {
						break;
					}
				}
			}
		}
		Log.i("DTC", "notifs opts: local notif - toShowNotif " + toShowNotif + " type " + this.type + " lapser " + lapser +" subHeading " + this.subHeading);
		// Sending needs both a winning check and a non-empty subHeading; otherwise not_sent is
		// tracked.
		if(toShowNotif && this.subHeading.length() >= 1) {
			int  notifType = this.type;
			// Records the chosen type under localNotif before posting. tag becomes alarmNo: 1 for
			// morning and 2 for evening.
			Util.setLocalNotifClicked("localNotif", notifType, context);
			int tag = 1;
			if(!morning) {
				tag = 2;
			}
			sendNotif(
					day,
					this.notifName,
					tag,
					this.heading,
					this.subHeading,
					" crossword is ready!",
					BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.notif_game_icon),
					context.getResources().getString(R.string.notif_daily_action), notifType);
		} else {
			// The not_sent event carries var1_1 on morning runs and var1_2 on evening runs of this path.
			sendNotifTracking("local", "not_sent", day, this.notifName, "var1_"+(morning ? 1 : 2), "", "", "1", "");
		}
	}

	// raw notif_priority runtime string, null on failure
	public String loadNotifOptsRuntime() {
		String runtime = null;
		try {
			runtime = PSRuntime.getRawRuntimeString("notif_priority");
		} catch(Exception ex) {
			runtime = null;
			Analytics.logException(ex);
		}
		return runtime;
	}

	// load notif opts runtime
	public static void loadPsRuntime() {
		// Reloads every runtime value. Exceptions are only logged, so the caller moves on to its
		// retry and then its default.
		try {
			PSRuntime.load();
		} catch(Exception ex) {
			Analytics.logException(ex);
		}
	}

	// get the notif opts priority numbers
	public String[] getNotifOptsRuntimeData(boolean morning){
		// The runtime string holds two lists split by a colon, morning first; each list separates
		// ids with underscores. For "24_1_5:24_2", morning yields ["24","1","5"] and evening
		// ["24","2"]. The raw runtime is tried, then reloaded and tried again, then replaced by
		// Constants.notif_opts_rt_default, which also stands in for a list the runtime lacks.
		String[] notifOptsRtData;
		String runtime = loadNotifOptsRuntime();
		if(null == runtime) {
			loadPsRuntime();
			runtime = loadNotifOptsRuntime();
		}
		if (null == runtime) {
			runtime = Constants.notif_opts_rt_default;
		}
		String []runtimeArr = runtime.split(":");
		try {
			// Morning
			runtime = runtimeArr[0];
			if (!morning)
				runtime = runtimeArr[1]; /* Evening */
			notifOptsRtData = runtime.split("_");
		}
		catch(Exception ex) {
			// A string without a colon throws on runtimeArr[1] for the evening list. That case,
			// like any other failure here, takes the default list.
			Log.i("DTC", "notifs opts : Exception fetching runtimes: " + ex);
			notifOptsRtData = Constants.notif_opts_rt_default.split(":")[morning ? 0 : 1].split("_");
		}
		return notifOptsRtData;
	}


	// check eligibility for the incoming notifId and return toSendNotif as per condition
	// morning = true ( morning ), morning = false ( evening )
	public boolean getNotifIdEligibility(int notifId, boolean lapser, boolean morning) {
		boolean toSendNotif = false;
		switch(notifId) {
			case 1:
			case 2:
			case 3:
			case 4:
				// check if user is eligible here
				toSendNotif = checkEligibilityForDBNotif(notifId, morning);
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				// check if user is eligible here
				toSendNotif = checkEligibilityForAchievementsNotif(notifId, lapser, morning);
				break;

			case 11:
			case 12:
			case 13:
				// check if user is eligible here
				if(this.game.getIsDwFeatureVisible()) {
					toSendNotif = checkEligibleForDwNotif(notifId, lapser);
				}
				break;

			case 14:
				toSendNotif = checkEligibilityForClueNotif();
				break;
			case 15:
			case 16:
				// check if user is eligible here
				toSendNotif = checkEligibilityForRetargetNotif(notifId, lapser);
				break;

			case 17:
				toSendNotif = checkEligibilityForMainPuzzleNotif(lapser);
				break;
			case 18:
				toSendNotif = checkEligibilityForMidiPuzzleNotif(lapser);
				break;
			case 19:
			case 20:
				toSendNotif = checkEligibilityForMiniPuzzleNotif(notifId, lapser);
				break;
			case 21:
			case 22:
			case 23:
				toSendNotif = checkEligibilityForQuestNotif(notifId);
				break;
			case 24:
				toSendNotif = checkEligibilityForDefaultNotif(morning);
				break;
			case 25:
			case 26:
				toSendNotif = checkEligibilityForPIAPNotif(notifId);
				break;
		}
		return toSendNotif;
	}

	/**
	 * Applies only while a deal is running and unexpired. The end time is start plus duration
	 * hours in seconds: a start of 1000 with 24 hours ends at 1000 + 86400 = 87400, and from that
	 * moment nothing is sent. Id 25 fires once the hours left drop to the configured threshold or
	 * below. Id 26 fires when the deal is not brewed and the store was not visited today while a
	 * deal was running. Any exception yields false.
	 */
	public boolean checkEligibilityForPIAPNotif(int notifType) {
		try {
			boolean isDealRunning = this.game.getIsPIAPDealRunning();
			if(!isDealRunning) {
				return false;
			}

			long currentTS = Util.getCurrentTimestamp();
			long dealStartTS = this.game.getPIAPStartTime();
			int dealExpireHours = this.game.getPIAPDealExpireDurationInHrs();
			long dealEndTime = dealStartTS + dealExpireHours*60*60;
			if (dealEndTime <= currentTS) {
				return false;
			}
			switch (notifType){
				case 25:
					double threshold = this.game.getValueOfDealTimeLeftForNotifToTrigger();
					// Dividing by a double keeps the fraction: 5400 seconds left is 1.5 hours,
					// which is compared with the threshold and then passed on as 90 minutes.
					double timeLeftInHours = (dealEndTime - currentTS)/(double)3600;
					if(timeLeftInHours > threshold) {
						return false;
					}
					int[] deltaTime = Util.formatMinutesIntoHoursAndMinutes((int)(timeLeftInHours * 60));
					String minutesSuffix = deltaTime[1] <= 1 ? "minute" : "minutes";
					String hoursSuffix = deltaTime[0] <= 1 ? "hour" : "hours";
					// Builds the countdown from index 0 as hours and index 1 as minutes. {0, 45}
					// gives "45 minutes", {2, 0} gives "2 hours" and {1, 30} gives "1 hour and 30
					// minutes"; counts of 0 or 1 take the singular.
					String timeLeftString = deltaTime[0] <= 0 ? deltaTime[1] + " " + minutesSuffix : (deltaTime[1] <= 0 ?  deltaTime[0] + " " + hoursSuffix:deltaTime[0] + " " + hoursSuffix + " and " + deltaTime[1] + " " + minutesSuffix);
					this.heading = "VIP Alert: Your exclusive deal awaits!";
					this.type = 25;
					this.subHeading  = "Only %x% left to snag this custom offer!".replace("%x%", timeLeftString);
					this.notifName = "piap_deal_expire";
					break;
				case 26:
					if(this.game.getIsCurrentDealBrewed()) {
						return false;
					}
					long lastStoreVisit = this.game.getStoreVisitedTSWithPIAPDealRunning();
					// A stored visit time of 0 means no visit was recorded, which does not block
					// the notification.
					if(lastStoreVisit != 0 && Util.getDayDiffFromTheStartOfDate(currentTS, lastStoreVisit) == 0){
						return false;
					}
					this.heading = "Ready for some new offers?";
					this.type = 26;
					this.subHeading  = "A fresh deal is waiting for you!";
					this.notifName = "piap_deal_available";
					break;
				default:
					return false;
			}
			return true;
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return false;
	}

	/**
	 * Sends the weekly quest reminder on day 1, 3 or 7 of the current quest week. It applies only
	 * once the quest has been unlocked at least once and while the quest score is below 4. Each id
	 * is tied to one day (21 to day 1, 22 to day 3, 23 to day 7), so a given runtime id can only
	 * fire on its day.
	 */
	public boolean checkEligibilityForQuestNotif(int notifId){
		long curTS = Util.getCurrentTimestamp();
        boolean isWeeklyQuestLocked = this.game.getIsWeeklyQuestLocked();
        if(!isWeeklyQuestLocked){
            // Stores the unlocked flag through Util, so a later lock does not stop the reminders.
            Util.setQuestUnlockedOnce("questUnlocked", true, this.context);
        }
        boolean isWeeklyQuestUnlockedOnce = Util.getQuestUnlockedOnce("questUnlocked", this.context);
        int weeklyQuestScore = this.game.getWeeklyQuestExp();
        long weeklyQuestStartTime = this.game.getWeeklyQuestStartTime();
        long weeklyQuestEndTime = weeklyQuestStartTime + (60 * 60 * 24 * 7);
		boolean toSendNotif = false;
        int randomNumber = 0;

        if(isWeeklyQuestUnlockedOnce && weeklyQuestScore < 4) {
            boolean weeklyQuestCompleted = this.game.getWeeklyQuestCompleted();
            // A stale start is stepped forward in whole 7-day windows until now falls inside one,
            // and that new week counts as not completed. A start 10 days ago moves once, to 3 days
            // ago, with the end 4 days ahead.
            while(curTS > weeklyQuestEndTime) {
                weeklyQuestStartTime = weeklyQuestEndTime;
                weeklyQuestEndTime = weeklyQuestStartTime + (60 * 60 * 24 * 7);
                weeklyQuestCompleted = false;
            }
            if(!weeklyQuestCompleted) {
                // Seconds become milliseconds, are truncated to whole days, and one is added so
                // the first 24 hours count as day 1; 2.5 days in gives day 3.
                long questDayDiff = TimeUnit.DAYS.convert((curTS - weeklyQuestStartTime) * 1000, TimeUnit.MILLISECONDS) + 1;
                if(questDayDiff == 1 || questDayDiff == 3 || questDayDiff == 7) {
                    // 0b11 (3) is the upper bound passed in. The result indexes the Constants
                    // heading and text arrays, so those arrays must cover every value the helper
                    // can return.
                    randomNumber = Util.getRandomIntInRange(0, 0b11);
                    this.notifName = "wq";

					if(notifId == 21 && questDayDiff == 1) {
						this.type = 21;
						this.heading = Constants.quest_heading_day1[randomNumber];
						this.subHeading = Constants.quest_text_day1[randomNumber];
						toSendNotif = true;
					} else if(notifId == 22 && questDayDiff == 3) {
						this.type = 22;
						this.heading = Constants.quest_heading_day3[randomNumber];
						int num = Util.getRandomIntInRange(60, 80);

						// Only texts 0 and 1 get a random percentage prefix between 60 and 80,
						// e.g. "72% " before the text.
						if (randomNumber == 0 || randomNumber == 1) {
							this.subHeading = num + "%" + " " + Constants.quest_text_day3[randomNumber];
						} else {
							this.subHeading = Constants.quest_text_day3[randomNumber];
						}
						toSendNotif = true;
					} else if(notifId == 23 && questDayDiff == 7) {
						this.type = 23;
						this.heading = Constants.quest_heading_day7[randomNumber];
						this.subHeading = Constants.quest_text_day7[randomNumber];
						toSendNotif = true;
					}
                }
            }
        }
		return toSendNotif;
	}

	/**
	 * Always qualifies; id 24 is the fallback for both times of day. It sets no heading, so the
	 * weekday theme from getHeading stays as the title.
	 */
	public boolean checkEligibilityForDefaultNotif(boolean morning){
		boolean toSendNotif = false;
		// Morning replies
		if (morning){
			this.type = 24;
			this.subHeading = "A crossword a day, keeps boredom at bay!";
			this.notifName = "morning_default";
			toSendNotif = true;
		} else {
			this.type = 24;
			this.subHeading = "Time to catch up on a few crosswords!";
			this.notifName = "evening_default";
			toSendNotif = true;
		}
		return toSendNotif;
	}

	/**
	 * Sends a clue to lapsed users on specific lapse days, outside the first-week content window,
	 * and only if a clue exists for today's date.
	 */
	public boolean checkEligibilityForClueNotif(){
		boolean toSendNotif = false;
		int lastLogin = this.game.getLastLogin();
		int curDay = Util.getDayOfYear();

		// Counts full days missed: a last login on day 97 with today as day 100 gives 2. Only 1,
		// 2, 3, 6, 7, 20 and 30 qualify below.
		int lapsedDays = curDay - lastLogin - 1;

        long curTS = Util.getCurrentTimestamp();
        long installTs = this.game.getInstallTimeStamp();
        long diff = Util.getDayDiffFromTheStartOfDate(curTS,installTs);
        boolean clueW0Elig = this.game.getW0ContentEligibility();

        // Passes when the user is not in the W0 content group, or installed at least 7 days ago.
        if(!clueW0Elig || (diff >= 7)) {
            boolean lapserDayCheck = (lapsedDays == 1 || lapsedDays == 2 || lapsedDays == 3 || lapsedDays == 6 || lapsedDays == 7 || lapsedDays == 20 || lapsedDays == 30);
            if(lapserDayCheck) {
                String clueStr = getClueForNotif();
                if(clueStr.length() >= 1) {
                    this.type = 14;
                    this.heading  = "Guess the answer? ";
                    this.subHeading = clueStr;
					this.notifName  = "clue_puzzle";
                    toSendNotif = true;
                }
            }
        }
		return toSendNotif;
	}

	/**
	 * Daily bonus notifications for users in the DBC group. Ids 1 and 2 depend on morning or
	 * evening; id 3 fires at either time. Any exception is logged and leaves whatever toSendNotif
	 * held.
	 */
	public boolean checkEligibilityForDBCNotif(int type, boolean morning){
		boolean toSendNotif = false;
        try {
            long timestampOfDBCLastClaim = this.game.getTimeStampOfDBCLastClaim();
            long curTS = Util.getCurrentTimestamp();
            boolean eligibleForSSReward = this.game.getEligibleForSSReward();
            boolean dbcPopupNotSeenOnce = this.game.getDBCPopupNotSeenOnce();
            long dateDiff = Util.getDayDiffFromTheStartOfDate(curTS, timestampOfDBCLastClaim);
            int lastLogin = this.game.getLastLogin();
            int daysSinceLastLogin = Util.getDayOfYear() - lastLogin;

            int dbcUnlockCount = Util.getDbcUnlockCount("dbcUnlockCount", this.context);
            long dbcUnlockSendTime = Util.getDbcUnlockSendTime("dbcUnlockSendTime", this.context);

            // check install ts for DTC.
            long installTsLessThanADay = Util.getDayDiffFromTheStartOfDate(curTS, this.game.getInstallTimeStampDTC());
            // Users who installed less than a calendar day ago get nothing from this path.
            if (installTsLessThanADay < 1) {
                return false;
            }
            // check if have received daily bonus or not.
            long prevDBClaimDate = Util.getDayDiffFromTheStartOfDate(curTS, this.game.getLastDailyBonusGivenTimeStamp());
            // If a daily bonus was already given today, there is nothing to remind about.
            if (prevDBClaimDate == 0) {
                return false;
            }

            // Morning id 1 needs eligibility for the SS reward and a last DBC claim not dated
            // today.
            if(morning && type == 1 && eligibleForSSReward &&  (dateDiff != 0)) {
                /* MORNING_DBC_SHORT_SESSION */
                toSendNotif = true;
                this.type = 1;
                this.heading  = "Two rewards are better than one!"; // modal heading
                this.subHeading = "Double the delight - collect today's Daily Reward to unlock a special Bonus Reward!"; // desc
                this.notifName  = "dbc_ss_morning";


            }
            /* EVENING_DBC_HIGH_SESSION */
            else if(!morning && type == 2 && dateDiff == 1 && daysSinceLastLogin > 0) {
                // Evening id 2 needs the last claim exactly one day ago and no login yet today
                // (daysSinceLastLogin above 0).
                toSendNotif = true;
                this.type = 2;
                this.heading  = "Hurry! The clock's ticking!";  // modal heading
                this.subHeading = "Don't lose out on your Daily Reward! Collect now and keep your streak alive!"; // desc
                this.notifName  = "dbc_hs_evening";


            } else if(type == 3 && dbcUnlockCount < 5 && dbcPopupNotSeenOnce) {
                // Id 3 goes to users who have not seen the DBC popup, at most 5 times. A stored
                // send time of 0 means none was sent yet, so the first one always goes out.
                long daysSinceLastDBCUnlock;
                daysSinceLastDBCUnlock = dbcUnlockSendTime != 0 ? Util.getDayDiffFromTheStartOfDate(curTS, dbcUnlockSendTime) : 0;
                // send only if the last unlock notif went out more than 3 days ago
                if (daysSinceLastDBCUnlock <= 3 && dbcUnlockSendTime != 0) {
                    return false;
                } else { // sending DBC release modal notif
                    toSendNotif = true;
                    this.type = 3;
                    this.heading  = "Drumroll, please! Daily Rewards are here..."; // modal heading
                    this.subHeading = "...and they get bigger and better every day! Claim your first one now!"; // desc
                    this.notifName  = "dbc_unlock";

                    // Count and time are written inside the eligibility check itself, before
                    // sendNotif runs.
                    Util.setDbcUnlockCount("dbcUnlockCount", dbcUnlockCount + 1, this.context);
                    Util.setDbcUnlockSendTime("dbcUnlockSendTime", curTS, this.context);
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return toSendNotif;
	}

    /**
     * Users in the DBC group are routed to checkEligibilityForDBCNotif; everyone else goes through
     * the daily bonus rules below. Every branch sets daily_bonus as the name and then lets
     * getNotifOptsJsonData override text, type and name from server JSON.
     */
    public boolean checkEligibilityForDBNotif(int type, boolean morning){
		if(this.game.getEligibleForDBC()){
			return checkEligibilityForDBCNotif(type, morning);
		}
		boolean toSendNotif = false;
		try {
			long lastDailyBonusGivenTimeStamp = this.game.getLastDailyBonusGivenTimeStamp();
			int numberOfDbNotifSentD1 = Util.getDbD1NotifCount("dbD1Count", this.context);
			long lastDBNotifD1SendTime = Util.getDbD1LastSendTime("dbD1LastSendTime", this.context);
			long curTS = Util.getCurrentTimestamp();
			String mp = this.game.getEligibleForDailyBonusNative();
			// The native string has the form displayType_days. A displayType of 1 always passes;
			// -1 passes only when the last play is more than days calendar days ago, so "-1_2"
			// with a last play 3 days ago passes. Other display types send nothing, and
			// bonusData[1] is only read for -1.
			String[] bonusData = mp.split("_");
			int bonusDisplayType = Integer.parseInt(bonusData[0]);

			if((bonusDisplayType == -1 && Util.getDayDiffFromTheStartOfDate(curTS,this.game.getLastPlayedTimeStamp()) > Integer.parseInt(bonusData[1]))  || bonusDisplayType == 1){

				// check if user is eligible here
				if(type == 1 && lastDailyBonusGivenTimeStamp == 0) {
					long timeSinceLastDBD1 = 0;
					if (lastDBNotifD1SendTime!= 0){
						timeSinceLastDBD1 = Util.getDayDiffFromTheStartOfDate(curTS, lastDBNotifD1SendTime);
					}
					// send if the last D1 notif went out more than 3 days ago
	                if((numberOfDbNotifSentD1 < 5) && (timeSinceLastDBD1 > 3 || lastDBNotifD1SendTime == 0)) {
	                    toSendNotif = true;
	                    this.type = type;
	                    this.heading  = "Daily Reward Alert!";
	                    addNotifOptsHeaderEmoji(type);
	                    this.subHeading = "Unlock exciting rewards, coins and gifts today!";
	                    addNotifOptsSubHeaderEmoji(type);
	                    this.notifName  = "daily_bonus";
	                    // set the helpers from json data instead
	                    getNotifOptsJsonData(type);

						// update count and lastsendtime-
						Util.setDbD1NotifCount("dbD1Count",numberOfDbNotifSentD1+1,this.context);
						Util.setDbD1LastSendTime("dbD1LastSendTime",curTS,this.context);
						return true;
					}
					return false;
				} else if (morning && lastDailyBonusGivenTimeStamp != 0) {
					// Morning ids 2 and 3 are for users who have had a bonus before. A claim time
					// of 0 leaves the day count at 0.
					long timeSinceDailyBonusClaim = 0;
					long db_claimed_timestamp = this.game.getDbClaimedTimestamp();
					if(db_claimed_timestamp!=0){
						timeSinceDailyBonusClaim = Util.getDayDiffFromTheStartOfDate(curTS, db_claimed_timestamp);
					}
					// Id 2 needs the last claim 2 to 7 days ago: 5 days passes, 1 day does not.
					if((type == 2 && (timeSinceDailyBonusClaim > 1 && timeSinceDailyBonusClaim <= 7))) {
						toSendNotif = true;
						this.type = type;
						this.heading = "Click Now for Coins, Power-ups, Gifts!";
						addNotifOptsHeaderEmoji(type);
						this.subHeading = "The clock is ticking, and it's your golden chance to claim your daily bonus rewards!";
						this.notifName = "daily_bonus";
						getNotifOptsJsonData(type);
						return true;
					} else if (type == 3 && (timeSinceDailyBonusClaim > 3 || db_claimed_timestamp==0)){
						/* fetch daily mp D2 send time */
						long mgBonusD2LastSendTs = Util.getDbMorningNotif2LastSendTime("dbMorningNotif2LastSendTime", this.context);
						// Id 3 needs a claim older than 3 days (or none recorded) and the previous
						// id-3 send more than 5 days ago (or never).
						long timeSinceMorningBonusD2Claim = 0;
						if (mgBonusD2LastSendTs != 0) {
							timeSinceMorningBonusD2Claim = Util.getDayDiffFromTheStartOfDate(curTS, mgBonusD2LastSendTs);
						}
						// check if last morning bonus D2 notif sent recently
						if (mgBonusD2LastSendTs == 0 || (timeSinceMorningBonusD2Claim > 5)) {
							toSendNotif = true;
							this.type = type;
							this.heading = "10,9,8...Claim your Reward Now!";
							addNotifOptsHeaderEmoji(type);
							this.subHeading = "Hurry! Clock's ticking for rewards, coins and gifts!";
							this.notifName = "daily_bonus";
							getNotifOptsJsonData(type);
							/* store morning D2 send ts */
							Util.setDbMorningNotif2LastSendTime("dbMorningNotif2LastSendTime",curTS, this.context);
							return true;
						}
					}
				} else if (!morning && type == 4 && lastDailyBonusGivenTimeStamp != 0){
					// eligible only if the daily bonus was claimed yesterday
					long lastDBClaimTS = this.game.getDbClaimedTimestamp();
					if(lastDBClaimTS != 0 && Util.getDayDiffFromTheStartOfDate(curTS, lastDBClaimTS) == 1) {
						toSendNotif = true;
						this.type = type;
						this.heading  = "Daily Rewards Await!";
						addNotifOptsHeaderEmoji(type);
						this.subHeading = "Coins or Hints? Let's find out!";
						this.notifName  = "daily_bonus";
						getNotifOptsJsonData(type);
						return true;
					}
				}
			}
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return toSendNotif;
	}

	/**
	 * Only lapsers qualify. No heading is set here, so the caller's weekday heading is used.
	 */
	public boolean checkEligibilityForMainPuzzleNotif(boolean lapser){
		boolean toSend = false;
		if(lapser) {
			this.type = 17;

			this.subHeading = "Today's crosswords have been delivered!";
			if(isNotifActiveVoiceExpEnabled()){
				this.subHeading = "Today's crosswords are here\u2014start solving!";
			}
			this.notifName  = "puzzleUnlock";
			toSend = true;
		}
		return toSend;
	}

	/**
	 * Applies only to users who played today. It fires when the third DP is unlocked and
	 * getDailyPuzzleViewStatus(2) reports false.
	 */
	public boolean checkEligibilityForMidiPuzzleNotif(boolean lapser){
		boolean toSend = false;
		if(!lapser) {
			boolean isThirdDPUnlocked = this.game.getIsThirdDPUnlocked();
			if(isThirdDPUnlocked) {
				int thirdDpStatus = 2;
				boolean thirdDpViewStatus = this.game.getDailyPuzzleViewStatus(thirdDpStatus);
				if(!thirdDpViewStatus) {
					this.type = 18;
					this.heading = "Classics are generally timeless...";
					this.subHeading = "...but today's Classic Crossword won't be here tomorrow. Play it now!";
					this.notifName  = "third_dp";
					toSend = true;
				}
			}
		}
		return toSend;

	}

	/**
	 * Compares today's date, as yyMMdd, with the stored daily mini id. Id 19 applies when today's
	 * mini exists and is unfinished; id 20 when the stored id belongs to another day. Each has its
	 * own counter and last-send time: at most 10 sends, more than 6 days (518400 seconds) apart.
	 * These counters are shared with the morning cascade.
	 */
	public boolean checkEligibilityForMiniPuzzleNotif(int type, boolean lapser){
		boolean toSend = false;
		if(!lapser) {
			long curTS = Util.getCurrentTimestamp();
			Timestamp curTimestamp = new Timestamp(curTS*1000);
			Date curDate = new Date(curTimestamp.getTime());
			int formateddate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(curDate));
			String lastDailyMiniStartTime = ""+this.game.getDailyMiniIdForCurrentDay();
			String curDateStr = ""+formateddate;
			boolean lastDailyMiniCompleted = this.game.getDailyMiniCompletedForCurrentDay();
			// Dropping the first two digits turns the eight-digit yyyyMMdd string into the
			// six-digit yyMMdd form compared with the game's mini id.
			curDateStr = curDateStr.substring(2);
			// game should come inside this flow if its at playable stage not completed.
			if(type == 19 && (curDateStr.equals(lastDailyMiniStartTime)) && !lastDailyMiniCompleted) {
				int notifCount = Util.getNumberOfLocalDailyOne("localDailyMini1", this.context);
				// Holds the seconds timestamp of the previous send, as written below. It is 0
				// before the first send, which always passes the spacing test.
				long consecutiveNotifCount = Util.getNumberOfConsecutiveLocalDailyOne("consecutiveLocalDailyMini1", this.context);

				if(notifCount < 10 && curTS - consecutiveNotifCount > 6*24*3600) {

					// update count and consecutive count -
					Util.setNumberOfLocalDailyOne("localDailyMini1",notifCount+1,this.context);
					Util.setNumberOfConsecutiveLocalDailyOne("consecutiveLocalDailyMini1",curTS,this.context);

					this.type = type;
					this.subHeading = "Solve Today's Daily Mini before it refreshes!";
					this.notifName  = "dailyMini";
					this.heading = "The clock's ticking!";
					toSend = true;
				}
			} else if (type == 20 && !(curDateStr.equals(lastDailyMiniStartTime))){
				int notifCount = Util.getNumberOfLocalDailyTwo("localDailyMini2", this.context);
				long consecutiveNotifCount = Util.getNumberOfConsecutiveLocalDailyTwo("consecutiveLocalDailyMini2", this.context);

				if(notifCount < 10 && curTS - consecutiveNotifCount > 6*24*3600) {

					// update count and consecutive count -
					Util.setNumberOfLocalDailyTwo("localDailyMini2",notifCount+1,this.context);
					Util.setNumberOfConsecutiveLocalDailyTwo("consecutiveLocalDailyMini2",curTS,this.context);

					this.type = type;
					this.subHeading = "Don't forget to play Today's Mini before it's gone!";
					this.notifName  = "dailyMini";
					this.heading = "The clock's ticking!";
					toSend = true;
				}
			}
		}
		return toSend;
	}

	/**
	 * Applies only to users who played today. Id 15 applies when today's puzzle is not unlocked;
	 * id 16 when it is unlocked but unfinished. Each needs more than 3 days (259200 seconds) since
	 * its own last send; only the spacing is checked on this path. The counters are shared with
	 * the evening cascade.
	 */
	public boolean checkEligibilityForRetargetNotif(int type, boolean lapser){
		long curTS = Util.getCurrentTimestamp();

		Timestamp curTimestamp = new Timestamp(curTS*1000);
		Date curDate = new Date(curTimestamp.getTime());
		long lastUnlockPuzzle = this.game.getLastUnlockedPuzzle();
		boolean lastUnlockPuzzleCompleted = this.game.getLastUnlockedPuzzleCompleted();
		int formateddate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(curDate));
		boolean toSend = false;
		if(!lapser) {
			// lastUnlockPuzzle is compared with today as a yyyyMMdd number, so it must be stored
			// in that form.
			if(type == 15 && (lastUnlockPuzzle != formateddate)) {
				int notifCount = Util.getNumberOfLocalRetargetOne("localRetarget1", this.context);
				long consecutiveNotifCount = Util.getNumberOfConsecutiveLocalRetargetOne("consecutiveLocalRetarget1", this.context);
				if(curTS - consecutiveNotifCount > 3*24*3600) {
					this.type = type;
					this.subHeading = "Come back before puzzle gets archived";
					if(isNotifActiveVoiceExpEnabled()){
						this.subHeading = "Play today's puzzle before it is archived!";
					}
					this.notifName  = "ret_1";
					// update count and consecutive count -
					Util.setNumberOfLocalRetargetOne("localRetarget1",notifCount+1,this.context);
					Util.setNumberOfConsecutiveLocalRetargetOne("consecutiveLocalRetarget1",curTS,this.context);
					toSend = true;
				}
			} else if(type == 16 && (lastUnlockPuzzle == formateddate) && !lastUnlockPuzzleCompleted){
				int notifCount = Util.getNumberOfLocalRetargetTwo("localRetarget2", this.context);
				long consecutiveNotifCount = Util.getNumberOfConsecutiveLocalRetargetTwo("consecutiveLocalRetarget2", this.context);
				// check elig for retarget2
				if(curTS - consecutiveNotifCount > 3*24*3600) {
					this.type = type;
					int randomValue = Util.getRandomIntInRange(70,90);
					this.subHeading = randomValue+"% have solved today's puzzle";
					if(isNotifActiveVoiceExpEnabled()){
						this.subHeading = randomValue + "% have cracked today's puzzle\u2014can you?";
					}
					this.notifName  = "ret_2";
					// update count and consecutive count -
					Util.setNumberOfLocalRetargetTwo("localRetarget2",notifCount+1,this.context);
					Util.setNumberOfConsecutiveLocalRetargetTwo("consecutiveLocalRetarget2",curTS,this.context);
					toSend = true;
				}
			}
		}
		return toSend;
	}

	/**
	 * Daily-goal notifications for users who played today. Each id matches only its own branch: 12
	 * when not all goals are done, 11 when a completed goal waits for its reward, 13 when a goal
	 * is about to complete.
	 */
	public boolean checkEligibleForDwNotif(int type,boolean lapser)
	{
		boolean toSend = false;
		if(!lapser) {
			try {
				boolean areAllDailyGoalsCompleted = this.game.getAllDailyGoalsCompletedDW();
				if (type == 12 && !areAllDailyGoalsCompleted) {
					toSend = true;
					this.heading  = "The clock's ticking!";
					this.type = 12;
					this.subHeading  = "Complete your daily task before it's gone! HURRY!";
					this.notifName = "dwm_inprogress";
					toSend = true;
				}
			}catch(Exception ex) {
				Analytics.logException(ex);
			}
			boolean isCompletedGoalAvailable = this.game.getAnyGoalInCompletedStateDW();

			if(type == 11 && !toSend && isCompletedGoalAvailable)
			{
				try {
					this.heading    = "Claim your reward!";
					this.type       = 11;
					this.subHeading = "Your REWARD is waiting for you. Claim it before it's gone!";
					if(isNotifActiveVoiceExpEnabled()){
						this.subHeading = "Your REWARD won't wait forever\u2014collect it now!";
					}
					this.notifName  = "dwm_rewards";
				}catch(Exception ex){
					Analytics.logException(ex);
				}
				toSend = true;
			}
			boolean isGoalAboutToCompleteStateAvailable = this.game.getAnyGoalAboutToCompleteStateDW();
			int percentComplete = this.game.getAnyGoalAboutToCompletePercentDW();
			//update notif text
			if(type == 13 && !toSend && isGoalAboutToCompleteStateAvailable)
			{
				try{
					this.heading    = "You're almost there!";
					this.type       = 13;
					// The replace turns "%x%%" into the number plus one percent sign, so 80 gives
					// "You're 80% done. Hit the goal to win rewards!".
					this.subHeading = "You're %x%% done. Hit the goal to win rewards!".replace("%x%",Integer.toString(percentComplete));
					this.notifName  = "dwm_almostthere";
				}catch(Exception ex){
					Analytics.logException(ex);
				}
				toSend = true;
			}
		}
		return toSend;
	}

	// get the notif json data
	private void getNotifOptsJsonData(int type){
		// Lets server JSON override the daily bonus text. The data is keyed by the type as a
		// string, e.g. {"2":{"headingText":"...","notifType":2}}. Empty strings keep the defaults,
		// a replaced heading or subheading gets its emoji appended again, and notifType replaces
		// this.type. An empty data string returns early; a missing key or bad JSON stops at the
		// failing step and keeps the changes made before it.
		String jsonData = this.game.getNotifJsonDataStr();
		if (jsonData.equals(""))
			return;
		Log.i("DTC", "notifs opts: check for the json data here notif opts json data1 " + jsonData);
		JSONObject notifData = new JSONObject();
		try {
			JSONObject serverDataObj =new JSONObject(jsonData);
			notifData = new JSONObject();
			notifData = serverDataObj.getJSONObject("" + type);
			Log.i("DTC", "notifs opts: check for the json data here22 " + notifData);
			if (notifData.has("headingText")) {
				String headingStr = notifData.getString("headingText");
				if (!headingStr.equals("")) {
					this.heading = headingStr;
					addNotifOptsHeaderEmoji(type);
				}
			}
			if (notifData.has("subHeadingText")) {
				String subHeadingStr = notifData.getString("subHeadingText");
				if (!subHeadingStr.equals("")) {
					this.subHeading = subHeadingStr;
					addNotifOptsSubHeaderEmoji(type);
				}
			}
			if (notifData.has("notifType")) {
				int typeInternal = notifData.getInt("notifType");
				this.type = typeInternal;
			}
			if (notifData.has("notifName")) {
				String notifName = notifData.getString("notifName");
				if (!notifName.equals("")) {
					this.notifName = notifName;
				}
			}
		} catch (Exception e){
			// missing or malformed data keeps the defaults
		}
		Log.i("DTC", "notifs opts: check for the json data here notif opts json data " + notifData);

	}

	/**
	 * Fixed morning cascade, used when the opts experiment is off. In order, it tries a mystery
	 * reward or clue for lapsed users, streak achievements, the weekly quest, the puzzle-unlock
	 * nudge for lapsers, the third DP, the daily mini, and finally the default text. Each step
	 * runs only if nothing earlier matched, and the local type it picks is mapped to a notifType
	 * code before sending.
	 */
	public void handleMorningNotif(int type) throws JSONException{
		long curTS = Util.getCurrentTimestamp();

		Timestamp curTimestamp = new Timestamp(curTS*1000);
		Date curDate = new Date(curTimestamp.getTime());

		long lastPlayedTS = this.game.getLastPlayedTimeStamp();
		Timestamp lastPlayedTimestamp = new Timestamp(lastPlayedTS*1000);
		Date lastPlayedDate = new Date(lastPlayedTimestamp.getTime());

		String day = getTrackDay();
		String heading = AlarmReceiver.getHeading();
		int lastLogin = this.game.getLastLogin();
		this.game.getConsecutiveLogins();
		int curDay = Util.getDayOfYear();
		int toShowNotif = 0;
		// The user counts as recent when the last login is today, yesterday, or 0. The
		// login-streak achievement rule uses this.
		if(lastLogin == 0 || lastLogin == curDay || lastLogin == curDay-1) {
			toShowNotif = 1;
		}
		int lapsedDays = curDay - lastLogin - 1;

		Calendar curDateCal = Calendar.getInstance();
		curDateCal.setTime(curDate);
		int curDateHour = curDateCal.get(Calendar.HOUR_OF_DAY);
		int curDateMin  = curDateCal.get(Calendar.MINUTE);
		int curDateSec  = curDateCal.get(Calendar.SECOND);

		Calendar lastPlayedDateCal = Calendar.getInstance();
		lastPlayedDateCal.setTime(lastPlayedDate);
		int lastPlayedDateHour = lastPlayedDateCal.get(Calendar.HOUR_OF_DAY);
		int lastPlayedDateMin  = lastPlayedDateCal.get(Calendar.MINUTE);
		int lastPlayedDateSec  = lastPlayedDateCal.get(Calendar.SECOND);

		// Finds the start of each calendar day in local time by subtracting the clock time. At
		// 14:30:10 that is 52210 seconds, so both values land on midnight.
		long curDateStartTime = curDate.getTime() - (curDateHour * 60 * 60 + curDateMin * 60 + curDateSec)*1000;
		long lastPlayedDateStartTime = lastPlayedDate.getTime() - (lastPlayedDateHour * 60 * 60 + lastPlayedDateMin * 60 + lastPlayedDateSec)*1000;
		Log.i("DTC", "notifs: local notif -  curDateStartTime " + curDateStartTime + " curDateHour " + curDateHour + " curDateMin " + curDateMin + " curDateSec " + curDateSec);
		Log.i("DTC", "notifs: local notif -  lastPlayedDateStartTime " + lastPlayedDateStartTime + " lastPlayedDateHour " + lastPlayedDateHour + " lastPlayedDateMin " + lastPlayedDateMin + " lastPlayedDateSec " + lastPlayedDateSec);

		long diff = curDateStartTime - lastPlayedDateStartTime;
		// Whole days between the two midnights, truncated toward zero; any nonzero result marks a
		// lapser.
		long dayDiff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

		boolean lapser = (dayDiff != 0) ? true : false;

		Log.i("DTC", "notifs: local notif -  curDate.getTime() " + curDate.getTime() + " lastPlayedDate.getTime() " + lastPlayedDate.getTime() + " diff " + diff + " dayDiff " + dayDiff);

		Log.i("DTC", "notifs: local notif -  curTimestamp " + curTS + " curDate " + curDate + " lapser " + lapser);
		Log.i("DTC", "notifs: local notif -  lastPlayedTimestamp " + lastPlayedTS + " lastPlayedDate " + lastPlayedDate);

		long lastUnlockPuzzle = this.game.getLastUnlockedPuzzle();
		boolean lastUnlockPuzzleCompleted = this.game.getLastUnlockedPuzzleCompleted();
		int formateddate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(curDate));
		long installTsDiffInDays = Util.getDayDiffFromTheStartOfDate(curTS, this.game.getInstallTimeStamp());

		boolean toShowBonusNotif = false;
		String msg = "";
		String name = "";
		// Day based mystery reward and clue notifs - lapsed days 1/2/3/6/7/20/30
		if(lapsedDays > 0) {
			// Only users who missed at least one full day reach the mystery reward and the clue.
			int probability = this.game.getProbabilityIndex();
			String probabilityStr = "";

			// An index of -1 skips the mystery reward, and so does a probability string of
			// "undefined".
			if (probability != -1) {
				probabilityStr = this.game.getProbabilityForMysteryReward(probability);

				if (!(probabilityStr.equals("undefined"))) {
					float probabilityValue = Float.valueOf(probabilityStr);
					int randomNumber = Util.getRandomIntInRange(1, 100);

					// probabilityValue is a fraction: 0.3 lets random values below 30 pass.
					if (randomNumber < probabilityValue * 100) {
						if (lapsedDays == 1) {
							msg = "Play on to have the gift delivered!";
							name = "mysteryReward";
							heading = "Mystery Reward Awaits!";
						}
						else if (lapsedDays == 2 || lapsedDays == 3 || lapsedDays == 6 || lapsedDays == 7 || lapsedDays == 20 || lapsedDays == 30) {
							msg = "Your mystery reward is waiting!";
							name = "mysteryReward_1";
							heading = "You will love this!";
						} else {
							// Other lapse lengths still set toShowBonusNotif, with an empty
							// message. That skips every later step, and the run ends in not_sent.
							msg = "";
							name = "";
						}
						type = 1;
						toShowBonusNotif = true;
					}
				}
			}

			boolean w0ContentCheck = !this.game.getW0ContentEligibility() || (installTsDiffInDays >= 7); // outside the first week content window
			// The clue runs only when no mystery reward was picked, and on the same lapse days as
			// checkEligibilityForClueNotif.
			if (!toShowBonusNotif && w0ContentCheck && (lapsedDays == 1 || lapsedDays == 2 || lapsedDays == 3 || lapsedDays == 6 || lapsedDays == 7 || lapsedDays == 20 || lapsedDays == 30)) {
				String clueStr = getClueForNotif();
				if (clueStr.length() >= 1) {
					name = "clue_puzzle";
					msg = clueStr; //body
					heading = "Guess the answer? ";  //header
					type = 2;
					toShowBonusNotif = true;
				}
			}
			Log.i("DTC", "notifs: local notif -  probabilityStr " + probabilityStr);
		}

		// notification for achievements
		if(!toShowBonusNotif) {
			int achievementProximity = this.game.getStreakAchievementProximity();
			int achPuzzProximity = this.game.getStreakPuzzleAchievementProximity();
			int moodometerProximity = this.game.getStreakWeekAchievementProximity();

			Log.i("DTC", "notifs: local notif -  ach_proximity " + achievementProximity + " ach_puzzle_proximity " + achPuzzProximity + " ach_week_proximity " + moodometerProximity);

			if(achievementProximity > 0 || achPuzzProximity > 0 || moodometerProximity > 0) {
				int achievementType     = this.game.getStreakAchievementType();
				int achievementPuzzType = this.game.getStreakPuzzleAchievementType();
				int achievementWeekType = this.game.getStreakWeekAchievementType();

				// The login-streak types 41 and 42 apply to lapsers with a recent login; a
				// proximity of 1 picks the claim text.
				if(achievementProximity > 0 && (achievementType == 41 || achievementType == 42)) {
					if(lapser && toShowNotif != 0) {
						if (achievementProximity == 1) {
							msg = "Come back to claim your reward!";
							if(isNotifActiveVoiceExpEnabled()){
								msg = "Tap to claim it now!";
							}
							heading = "Your reward is ready!";
							name = "achievement";
							toShowBonusNotif = true;
							type = 3;
						} else {
							msg = "Play " + achievementProximity + " more days to win a reward!";
							heading = "You're on a roll!";
							name = "achievement";
							toShowBonusNotif = true;
							type = 4;
						}
					}
				}

				// A match in this block overwrites msg and type from the streak step, so the last
				// rule that fits wins.
				if(achPuzzProximity > 0 && (
					achievementPuzzType == 15
					|| achievementPuzzType == 16
					|| (achievementPuzzType >= 54 && achievementPuzzType <= 60)
				)) {
					// && binds tighter than ||, so this reads: today's puzzle is unlocked but
					// unfinished, or a user who played today has not unlocked today's puzzle.
					if(lastUnlockPuzzle == formateddate && !lastUnlockPuzzleCompleted || !lapser && lastUnlockPuzzle != formateddate) {
						if (achPuzzProximity == 1) {
							msg = "Solve a puzzle today and win a grand reward!";
							heading = "You're on a roll!";
							name = "achievement";
							toShowBonusNotif = true;
							type = 3;
						} else {
							// Maps the achievement type to the streak length shown, defaulting to
							// 7. Type 56 with proximity 4 reads "Solve for 4 days more to win your
							// 120-days streak!".
							int numberPuzzleSolve = 7;
							switch(achievementPuzzType) {
								case 15: numberPuzzleSolve = 7; break;
								case 54: numberPuzzleSolve = 60; break;
								case 55: numberPuzzleSolve = 90; break;
								case 56: numberPuzzleSolve = 120; break;
								case 57: numberPuzzleSolve = 150; break;
								case 58: numberPuzzleSolve = 180; break;
								case 59: numberPuzzleSolve = 270; break;
								case 60: numberPuzzleSolve = 365; break;
								case 16: numberPuzzleSolve = 30; break;
							}
							msg = "Solve for " + achPuzzProximity + " days more to win your "+numberPuzzleSolve+"-days streak!";
							if(isNotifActiveVoiceExpEnabled()){
								msg = "Keep it up! Solve for " + achPuzzProximity + " more days to hit a "+numberPuzzleSolve+" day streak!";
							}
							heading = "You seem to be a pro..";
							name = "achievement";
							toShowBonusNotif = true;
							type = 4;
						}
					}
				}

				// The weekly targets (types 38 and 39) apply only to users who played today, and
				// they overwrite any earlier match.
				if(moodometerProximity > 0 && (achievementWeekType == 38 || achievementWeekType == 39) && !lapser) {
					if(moodometerProximity == 1) {
						msg = "Solve " + moodometerProximity + " more puzzle this week for big rewards!";
						heading = "You're on a roll!";
					} else {
						msg = "Solve " + moodometerProximity + " puzzles this week for big rewards!";
						heading = "You seem to be a pro..";
					}
					name = "achievement";
					toShowBonusNotif = true;
					type = 3;
				}

				Log.i("DTC", "notifs: local notif -  ach_proximity1 " + achievementProximity + " ach_type " + achievementType);
				Log.i("DTC", "notifs: local notif -  ach_puzzle_proximity1 " + achPuzzProximity + " ach_puzzle_type " + achievementPuzzType);
				Log.i("DTC", "notifs: local notif -  ach_week_proximity1 " + moodometerProximity + " ach_week_type " + achievementWeekType);
			}
		}

		//Timed quest notification notif
		if (!toShowBonusNotif) {
			long weeklyQuestEndTime, weeklyQuestStartTime, questDayDiff;

			boolean isWeeklyQuestLocked = this.game.getIsWeeklyQuestLocked();
			if (!isWeeklyQuestLocked) {
				Util.setQuestUnlockedOnce("questUnlocked", true, this.context);
			}
			boolean isWeeklyQuestUnlockedOnce = Util.getQuestUnlockedOnce("questUnlocked", this.context);
			int weeklyQuestScore = this.game.getWeeklyQuestExp();
			weeklyQuestStartTime = this.game.getWeeklyQuestStartTime();

			weeklyQuestEndTime = weeklyQuestStartTime + (60 * 60 * 24 * 7);
			Log.i("DTC", "notifs: local notif -  questUnlocked " + isWeeklyQuestUnlockedOnce + " weeklyQuestLocked " + isWeeklyQuestLocked);
			if (isWeeklyQuestUnlockedOnce && weeklyQuestScore < 4) {
				boolean weeklyQuestCompleted = this.game.getWeeklyQuestCompleted();
				// Same whole-week rollover as checkEligibilityForQuestNotif.
				while (curTS > weeklyQuestEndTime) {
					weeklyQuestStartTime = weeklyQuestEndTime;
					weeklyQuestEndTime = weeklyQuestStartTime + (60 * 60 * 24 * 7);
					weeklyQuestCompleted = false;
				}
				if (!weeklyQuestCompleted) {
					questDayDiff = TimeUnit.DAYS.convert((curTS - weeklyQuestStartTime) * 1000, TimeUnit.MILLISECONDS) + 1;
					Log.i("DTC", "notifs: local notif -  questDayDiff " + questDayDiff);
					if (questDayDiff == 1 || questDayDiff == 3 || questDayDiff == 7) {
						int randomNumber = Util.getRandomIntInRange(0, 0b11);
						Log.i("DTC", "notifs: local notif -  weekly quest randNumber " + randomNumber);
						name = "wq";
						// All quest days share local type 5, which the mapping below turns into
						// notifType 1.
						type = 5;
						if (questDayDiff == 1) {
							heading = Constants.quest_heading_day1[randomNumber];
							msg = Constants.quest_text_day1[randomNumber];
						} else if (questDayDiff == 3) {
							heading = Constants.quest_heading_day3[randomNumber];
							int num = Util.getRandomIntInRange(60, 80);

							if (randomNumber == 0 || randomNumber == 1) {
								msg = num + "%" + " " + Constants.quest_text_day3[randomNumber];
							} else {
								msg = Constants.quest_text_day3[randomNumber];
							}
						} else {
							heading = Constants.quest_heading_day7[randomNumber];
							msg = Constants.quest_text_day7[randomNumber];
						}
						toShowBonusNotif = true;
					}
				}
			}
			Log.i("DTC", "notifs: local notif -  weeklyQuestLocked " + isWeeklyQuestLocked + " weeklyQuestStartTime " + weeklyQuestStartTime + " weeklyQuestEndTime " + weeklyQuestEndTime);


		}

		if(!toShowBonusNotif) {
			// Lapsers with nothing else matched get the puzzle-unlock nudge, which is why the
			// remaining steps only run for users who played today.
			if (lapser) {
				// Add the subheading check to test if notification ACTIVE voice is enabled or not
				msg = "Today's crosswords have been delivered!";
				if(isNotifActiveVoiceExpEnabled()){
					msg = "Today's crosswords are here\u2014start solving!";
				}
				name = "puzzleUnlock";
				toShowBonusNotif = true;
				type = 6;
			}
			Log.i("DTC", "notifs: local notif -  lapser " + lapser + " toShowNotif " + toShowBonusNotif + " lastUnlockPuzzle " + lastUnlockPuzzle + " formatCurDate " + formateddate + " lastUnlockedPuzzleCompleted " + lastUnlockPuzzleCompleted);
		}

		// Type 39 is not in the mapping below, so this reminder is sent with notifType 0.
		if(!toShowBonusNotif && !lapser) {
			boolean isThirdDPUnlocked = this.game.getIsThirdDPUnlocked();
			if(isThirdDPUnlocked) {
				int thirdDpStatus = 2;
				boolean thirdDpViewStatus = this.game.getDailyPuzzleViewStatus(thirdDpStatus);
				if(!thirdDpViewStatus) {
					heading = "Classics are generally timeless...";
					msg = "...but today's Classic Crossword won't be here tomorrow. Play it now!";
					name = "third_dp";
					type = 39;
					toShowBonusNotif = true;
				}
			}
		}
		if(!toShowBonusNotif && !lapser) {
			// The mini reminders need today's main puzzle completed. They use the same counters as
			// checkEligibilityForMiniPuzzleNotif, so sends from either flow count toward the same
			// limit.
			if(lastUnlockPuzzle == formateddate && lastUnlockPuzzleCompleted) {

				String lastDailyMiniStr = ""+this.game.getDailyMiniIdForCurrentDay();
				String curDateStr = ""+formateddate;

				boolean lastDailyMiniCompleted = this.game.getDailyMiniCompletedForCurrentDay();

				curDateStr = curDateStr.substring(2);
				if(curDateStr.equals(lastDailyMiniStr) && !lastDailyMiniCompleted) {

					int notifCount = Util.getNumberOfLocalDailyOne("localDailyMini1", this.context);
					long consecutiveNotifCount = Util.getNumberOfConsecutiveLocalDailyOne("consecutiveLocalDailyMini1", this.context);

					Log.i("DTC", "notifs: local notif - 1  notifCount " + notifCount + " consecutiveNotifCount " + consecutiveNotifCount);

					if(notifCount < 10 && curTS - consecutiveNotifCount > 6*24*3600) {

						// update count and consecutive count -
						Util.setNumberOfLocalDailyOne("localDailyMini1",notifCount+1,this.context);
						Util.setNumberOfConsecutiveLocalDailyOne("consecutiveLocalDailyMini1",curTS,this.context);

						msg = "Solve Today's Daily Mini before it refreshes!";
						name = "dailyMini";
						heading = "The clock's ticking!";
						toShowBonusNotif = true;
						type = 7;
					}
				} else if(!curDateStr.equals(lastDailyMiniStr)){
					int notifCount = Util.getNumberOfLocalDailyTwo("localDailyMini2", this.context);
					long consecutiveNotifCount = Util.getNumberOfConsecutiveLocalDailyTwo("consecutiveLocalDailyMini2", this.context);

					Log.i("DTC", "notifs: local notif - 2  notifCount " + notifCount + " consecutiveNotifCount " + consecutiveNotifCount);

					if(notifCount < 10 && curTS - consecutiveNotifCount > 6*24*3600) {

						// update count and consecutive count -
						Util.setNumberOfLocalDailyTwo("localDailyMini2",notifCount+1,this.context);
						Util.setNumberOfConsecutiveLocalDailyTwo("consecutiveLocalDailyMini2",curTS,this.context);

						type = 8;
						msg = "Don't forget to play Today's Mini before it's gone!";
						name = "dailyMini";
						heading = "The clock's ticking!";
						toShowBonusNotif = true;
					}
				}
				Log.i("DTC", "notifs: local notif -  curDateStr " + curDateStr + " lastDailyMiniStr " + lastDailyMiniStr);
			}
			Log.i("DTC", "notifs: local notif -  lastUnlockPuzzle " + lastUnlockPuzzle + " formatCurDate " + formateddate);

		}

		// The default guarantees that every run reaching this point posts something.
		if(!toShowBonusNotif) {
			msg = "A crossword a day, keeps boredom at bay!";
			name = "morning_default";
			toShowBonusNotif = true;
			type = 16;
		}
		Log.i("DTC", "notifs: local notif -  toShowNotif " + toShowBonusNotif);
		// msg must be non-empty. heading is still the weekday theme unless a step replaced it.
		if(toShowBonusNotif && msg.length() >= 1) {

			Log.i("DTC", "notifs: local notif - Tracking notif click:" + type);
			Log.i("DTC", "notifs: local notif - alarm no:" + type + " int alarm " + type);
			int localNotif = 0;

			// Maps the local type to the notifType stored as localNotif and sent with the
			// notification: 1 becomes 4; 5 becomes 1; 7, 8, 13 and 14 become 3; the other listed
			// types become 2. Unlisted types, such as 16 and 39, give 0.
			switch (type){
				case 1:
					localNotif = 4;
					break;
				case 5:
					localNotif = 1;
					break;
				case 2:
				case 3:
				case 4:
				case 6:
				case 9:
				case 10:
				case 11:
				case 12:
				case 15:
					localNotif = 2;
					break;
				case 7:
				case 8:
				case 13:
				case 14:
					localNotif = 3;
					break;
			}


			Log.i("DTC", "notifs: local notif - localNotif:" + localNotif);
			Util.setLocalNotifClicked("localNotif", localNotif, context);

			// alarmNo 1 marks the morning flow in the extras and tracking.
			sendNotif(
					day,
					name,
					1,
					heading,
					msg,
					" crossword is ready!",
					BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.notif_game_icon),
					context.getResources().getString(R.string.notif_daily_action), localNotif);
		} else {
			sendNotifTracking("local", "not_sent", day, name, "var1_1", "", "", "1", "");
		}
	}

	// function to check eligibility to send the clue
	public String getClueForNotif() {
		// Looks up today's clue by a yyyyMMdd key built with zero padding; month 3 and day 5 give
		// the suffix 0305. During the first three days after the user was created, when
		// getD0Archive returns 1, the key becomes a fixed prefix plus a weekday number, Monday 1
		// to Sunday 7. Callers treat an empty result as no clue.
		Calendar myCalendar = Calendar.getInstance();
		Log.i("DTC", "notifs: local notif - error " + ERRORS.EARLY_OR_LATE);
		long curTS = Util.getCurrentTimestamp();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		myCalendar.setTime(date);
		myCalendar.add(Calendar.DATE, 0);
		int day = myCalendar.get(Calendar.DAY_OF_WEEK);
		String format_date;

		int year = myCalendar.get(Calendar.YEAR);
		int month = myCalendar.get(Calendar.MONTH);
		// Calendar months start at 0, so one is added before padding.
		month = month + 1;
		Log.i("DTC", "notifs: NO-NOTIF1252y3812e4353123 :: " + month);
		int dayofMonth = myCalendar.get(Calendar.DAY_OF_MONTH);
		if (month < 10) {
			if (dayofMonth < 10) {
				format_date = String.valueOf(year) + "0" + String.valueOf(month) + "0" + String.valueOf(dayofMonth);
			} else {
				format_date = String.valueOf(year) + "0" + String.valueOf(month) + String.valueOf(dayofMonth);
			}
		} else {
			if (dayofMonth < 10) {
				format_date = String.valueOf(year) + String.valueOf(month) + "0" + String.valueOf(dayofMonth);
			} else {
				format_date = String.valueOf(year) + String.valueOf(month) + String.valueOf(dayofMonth);
			}
		}
		Log.i("DTC", "notifs: local notif - date for it " + format_date + "  " + this.game.getD0Archive());


		// 3 * 24 * 3600 is three days in seconds, measured from the user creation time.
		if ((curTS - this.game.getUserCreatedForNotif() < 3 * 24 * 3600) && (this.game.getD0Archive() == 1)) {
			Log.i("DTC", "notifs: day of week123 :: " + day);

			switch (day) {
				case Calendar.MONDAY:
					day = 1;
					break;
				case Calendar.TUESDAY:
					day = 2;
					break;
				case Calendar.WEDNESDAY:
					day = 3;
					break;
				case Calendar.THURSDAY:
					day = 4;
					break;
				case Calendar.FRIDAY:
					day = 5;
					break;
				case Calendar.SATURDAY:
					day = 6;
					break;
				case Calendar.SUNDAY:
					day = 7;
					break;
			}
			format_date = "2017000" + String.valueOf(day);
		}
		Log.i("DTC", "notifs: local notif - date for it2 " + format_date + "  ");
		String clue = this.game.getcluefordate(format_date);
		Log.i("DTC", "notifs: local notif - date for it1 " + clue + "  ");
		return clue;
	}

	/**
	 * Per-id version of the morning achievement step: 5 and 6 for login streaks, 7 and 8 for
	 * puzzle streaks, 9 and 10 for weekly targets. Ids 6, 8 and 10 accept any proximity, including
	 * 1, so the priority order decides whether the proximity-1 variant is tried first. Only id 5
	 * changes its heading with morning.
	 */
	public boolean checkEligibilityForAchievementsNotif(int type, boolean lapser, boolean morning){
		int lastLogin = this.game.getLastLogin();
		int curDay = Util.getDayOfYear();
		int toShowNotif = 0;

		if(lastLogin == 0 || lastLogin == curDay || lastLogin == curDay-1) {
			toShowNotif = 1;
		}

		long curTS = Util.getCurrentTimestamp();

		Timestamp curTimestamp = new Timestamp(curTS*1000);
		Date curDate = new Date(curTimestamp.getTime());
		long lastUnlockPuzzle = this.game.getLastUnlockedPuzzle();
		boolean lastUnlockPuzzleCompleted = this.game.getLastUnlockedPuzzleCompleted();
		int formateddate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(curDate));
		boolean toSend = false;

		int achievementProximity = this.game.getStreakAchievementProximity();
		int achPuzzProximity = this.game.getStreakPuzzleAchievementProximity();
		int moodometerProximity = this.game.getStreakWeekAchievementProximity();

		if(achievementProximity > 0 || achPuzzProximity > 0 || moodometerProximity > 0) {
			int achievementType     = this.game.getStreakAchievementType();
			int achievementPuzzType = this.game.getStreakPuzzleAchievementType();
			int achievementWeekType = this.game.getStreakWeekAchievementType();

			if(achievementProximity > 0 && (achievementType == 41 || achievementType == 42)) {
				if(lapser && toShowNotif != 0) {
					if (type == 5 && achievementProximity == 1) {
						this.subHeading = "Come back to claim your reward!";
						if(isNotifActiveVoiceExpEnabled()){
							this.subHeading = "Tap to claim it now!";
						}
						this.type       = 5;
						this.notifName  = "achievement";
						if (morning) {
							this.heading = "Your reward is ready!";
						} else {
							this.heading = "Your reward is waiting!";
						}
						toSend = true;
					} else if (type == 6) {
						this.subHeading = "Play " + achievementProximity + " more days to win a reward!";
						this.type       = 6;
						this.notifName  = "achievement";
						this.heading    = "You're on a roll!";
						toSend = true;
					}
				}
			}

			if(achPuzzProximity > 0 && (
				achievementPuzzType == 15
				|| achievementPuzzType == 16
				|| (achievementPuzzType >= 54 && achievementPuzzType <= 60)
			)) {
				if(lastUnlockPuzzle == formateddate && !lastUnlockPuzzleCompleted || !lapser && lastUnlockPuzzle != formateddate) {
					if (type == 7 && achPuzzProximity == 1) {
						this.subHeading = "Solve a puzzle today and win a grand reward!";
						this.type       = 7;
						this.notifName  = "achievement";
						this.heading    = "You're on a roll!";
						toSend = true;
					} else if (type == 8) {
						int numberPuzzleSolve = 7;
						switch(achievementPuzzType) {
							case 15: numberPuzzleSolve = 7; break;
							case 54: numberPuzzleSolve = 60; break;
							case 55: numberPuzzleSolve = 90; break;
							case 56: numberPuzzleSolve = 120; break;
							case 57: numberPuzzleSolve = 150; break;
							case 58: numberPuzzleSolve = 180; break;
							case 59: numberPuzzleSolve = 270; break;
							case 60: numberPuzzleSolve = 365; break;
							case 16: numberPuzzleSolve = 30; break;
						}
						this.subHeading = "Solve for " + achPuzzProximity + " days more to win your "+numberPuzzleSolve+"-days streak!";
						if(isNotifActiveVoiceExpEnabled()){
							this.subHeading = "Keep it up! Solve for " + achPuzzProximity + " more days to hit a "+numberPuzzleSolve+" day streak!";
						}
						this.type       = 8;
						this.notifName  = "achievement";
						this.heading    = "You seem to be a pro..";
						toSend = true;
					}
				}
			}

			if(moodometerProximity > 0 && (achievementWeekType == 38 || achievementWeekType == 39) && !lapser) {
				if(type == 9 && moodometerProximity == 1) {
					this.notifName  = "achievement";
					this.type       = 9;
					this.heading    = "You're on a roll!";
					this.subHeading = "Solve " + moodometerProximity + " more puzzle this week for big rewards!";
					toSend = true;
				} else if (type == 10) {
					this.notifName  = "achievement";
					this.type       = 10;
					this.heading    = "You seem to be a pro..";
					this.subHeading = "Solve " + moodometerProximity + " puzzles this week for big rewards!";
					toSend = true;
				}
			}
		}

		return toSend;
	}

	/**
	 * Fixed evening cascade, used when the opts experiment is off. In order, it tries
	 * achievements, retarget reminders, daily-goal notifications, the daily mini, the almost-done
	 * goal, a themed nudge for lapsers, and then the default. title is what gets posted; heading
	 * holds the weekday theme or an achievement heading and is copied into title only in the
	 * achievement step.
	 */
	public void handleEveningNotif(int type) throws JSONException{
		long curTS = Util.getCurrentTimestamp();
		Timestamp curTimestamp = new Timestamp(curTS*1000);
		Date curDate = new Date(curTimestamp.getTime());
		long lastPlayedTS = this.game.getLastPlayedTimeStamp();
		Timestamp lastPlayedTimestamp = new Timestamp(lastPlayedTS*1000);
		Date lastPlayedDate = new Date(lastPlayedTimestamp.getTime());
		String day = getTrackDay();

		String heading = AlarmReceiver.getHeading();
		int lastLogin = this.game.getLastLogin();
		int consLogins = this.game.getConsecutiveLogins();
		int curDay = Util.getDayOfYear();
		int toShowNotif = 0;
		if(lastLogin == 0 || lastLogin == curDay || lastLogin == curDay-1) {
			toShowNotif = 1;
		}
		Log.i("DTC", "notifs: local notif -  lastLogin " + lastLogin + " consLogins " + consLogins + " curDay " + curDay + " lapsedDays " + (curDay - lastLogin - 1));

		Calendar curDateCal = Calendar.getInstance();
		curDateCal.setTime(curDate);
		int curDateHour = curDateCal.get(Calendar.HOUR_OF_DAY);
		int curDateMin  = curDateCal.get(Calendar.MINUTE);
		int curDateSec  = curDateCal.get(Calendar.SECOND);

		Calendar lastPlayedDateCal = Calendar.getInstance();
		lastPlayedDateCal.setTime(lastPlayedDate);
		int lastPlayedDateHour = lastPlayedDateCal.get(Calendar.HOUR_OF_DAY);
		int lastPlayedDateMin  = lastPlayedDateCal.get(Calendar.MINUTE);
		int lastPlayedDateSec  = lastPlayedDateCal.get(Calendar.SECOND);

		long curDateStartTime = curDate.getTime() - (curDateHour * 60 * 60 + curDateMin * 60 + curDateSec)*1000;
		long lastPlayedDateStartTime = lastPlayedDate.getTime() - (lastPlayedDateHour * 60 * 60 + lastPlayedDateMin * 60 + lastPlayedDateSec)*1000;
		Log.i("DTC", "notifs: local notif -  curDateStartTime " + curDateStartTime + " curDateHour " + curDateHour + " curDateMin " + curDateMin + " curDateSec " + curDateSec);
		Log.i("DTC", "notifs: local notif -  lastPlayedDateStartTime " + lastPlayedDateStartTime + " lastPlayedDateHour " + lastPlayedDateHour + " lastPlayedDateMin " + lastPlayedDateMin + " lastPlayedDateSec " + lastPlayedDateSec);

		long diff = curDateStartTime - lastPlayedDateStartTime;
		long dayDiff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

		boolean lapser = (dayDiff != 0) ? true : false;

		Log.i("DTC", "notifs: local notif -  curDate.getTime() " + curDate.getTime() + " lastPlayedDate.getTime() " + lastPlayedDate.getTime() + " diff " + diff + " dayDiff " + dayDiff);

		Log.i("DTC", "notifs: local notif -  curTimestamp " + curTS + " curDate " + curDate + " lapser " + lapser);
		Log.i("DTC", "notifs: local notif -  lastPlayedTimestamp " + lastPlayedTS + " lastPlayedDate " + lastPlayedDate);

		long lastUnlockPuzzle = this.game.getLastUnlockedPuzzle();
		boolean lastUnlockPuzzleCompleted = this.game.getLastUnlockedPuzzleCompleted();
		int formateddate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(curDate));
		int achievementProximity = this.game.getStreakAchievementProximity();
		int achPuzzProximity = this.game.getStreakPuzzleAchievementProximity();
		int moodometerProximity = this.game.getStreakWeekAchievementProximity();

		Log.i("DTC", "notifs: local notif -  ach_proximity " + achievementProximity + " ach_puzzle_proximity " + achPuzzProximity + " ach_week_proximity " + moodometerProximity);

		String msg = "";
		boolean toShowBonusNotif;
		String title;
		String name;
		// With no proximity at all, the title stays the weekday theme and no achievement is
		// considered.
		if(achievementProximity <= 0 && achPuzzProximity <= 0 && moodometerProximity <= 0) {
			name = "";
			title = heading;
			toShowBonusNotif = false;
		} else {
			int achievementType     = this.game.getStreakAchievementType();
			int achievementPuzzType = this.game.getStreakPuzzleAchievementType();
			int achievementWeekType = this.game.getStreakWeekAchievementType();
			title = "You're on a roll!";
			name = "achievement";
			String achievementName;

			// Same login-streak rule as the morning flow, but a proximity of 1 uses local type 9
			// here.
			if(achievementProximity > 0 && ((achievementType == 41 || achievementType == 42) && lapser && toShowNotif != 0)) {
				if (achievementProximity == 1) {
					msg = "Come back to claim your reward!";
					heading = "Your reward is waiting!";
					achievementName = "achievement";
					type = 9;
				} else {
					msg = "Play " + achievementProximity + " more days to win a reward!";
					heading = "You're on a roll!";
					achievementName = "achievement";
					type = 10;
				}
				toShowBonusNotif = true;
			} else {
				msg = "";
				achievementName = "";
				toShowBonusNotif = false;
			}

			if(achPuzzProximity > 0 && (
				achievementPuzzType == 15
				|| achievementPuzzType == 16
				|| (achievementPuzzType >= 54 && achievementPuzzType <= 60)
			)) {
				if(lastUnlockPuzzle == formateddate && !lastUnlockPuzzleCompleted || !lapser && lastUnlockPuzzle != formateddate) {
					if (achPuzzProximity == 1) {
						msg = "Solve a puzzle today and win a grand reward!";
						heading = "You're on a roll!";
						achievementName = "achievement";
						type = 9;
					} else {
						int numberPuzzleSolve = 7;
						switch(achievementPuzzType) {
							case 15: numberPuzzleSolve = 7; break;
							case 54: numberPuzzleSolve = 60; break;
							case 55: numberPuzzleSolve = 90; break;
							case 56: numberPuzzleSolve = 120; break;
							case 57: numberPuzzleSolve = 150; break;
							case 58: numberPuzzleSolve = 180; break;
							case 59: numberPuzzleSolve = 270; break;
							case 60: numberPuzzleSolve = 365; break;
							case 16: numberPuzzleSolve = 30; break;
						}

						msg = "Solve for " + achPuzzProximity + " days more to win your "+numberPuzzleSolve+"-days streak!";
						if(isNotifActiveVoiceExpEnabled()){
							msg = "Keep it up! Solve for " + achPuzzProximity + " more days to hit a "+numberPuzzleSolve+" day streak!";
						}
						heading = "You seem to be a pro..";
						achievementName = "achievement";
						type = 10;
					}
					toShowBonusNotif = true;
				}
			}

			// A weekly-target match keeps the preset title and name. Without one, title and name
			// come from the earlier steps, which may leave the weekday theme as title and an empty
			// name.
			if(moodometerProximity > 0 && (achievementWeekType == 38 || achievementWeekType == 39) && !lapser) {
				if(moodometerProximity == 1) {
					msg = "Solve " + moodometerProximity + " more puzzle this week for big rewards!";
				} else {
					msg = "Solve " + moodometerProximity + " puzzles this week for big rewards!";
					title = "You seem to be a pro..";
				}
				type = 9;
				toShowBonusNotif = true;
			} else {
				title = heading;
				name = achievementName;
			}

			Log.i("DTC", "notifs: local notif -  ach_proximity1 " + achievementProximity + " ach_type " + achievementType);
			Log.i("DTC", "notifs: local notif -  ach_puzzle_proximity1 " + achPuzzProximity + " ach_puzzle_type " + achievementPuzzType);
			Log.i("DTC", "notifs: local notif -  ach_week_proximity1 " + moodometerProximity + " ach_week_type " + achievementWeekType);
		}

		// retarget notifs: play or finish today's puzzle
		if(!toShowBonusNotif) {
			// These retarget reminders are capped at 5 sends each and spaced more than 3 days
			// apart. They share counters with checkEligibilityForRetargetNotif and set no title.
			if(!lapser) {
				if(lastUnlockPuzzle != formateddate) {
					int notifCount = Util.getNumberOfLocalRetargetOne("localRetarget1", this.context);
					long consecutiveNotifCount = Util.getNumberOfConsecutiveLocalRetargetOne("consecutiveLocalRetarget1", this.context);
					Log.i("DTC", "notifs: local notif - 3  notifCount " + notifCount + " consecutiveNotifCount " + consecutiveNotifCount);
					if(notifCount < 5 && curTS - consecutiveNotifCount > 3*24*3600) {
						msg = isNotifActiveVoiceExpEnabled() ? "Play today's puzzle before it is archived!"
								: "Come back before puzzle gets archived";
						Util.setNumberOfLocalRetargetOne("localRetarget1",notifCount+1,this.context);
						Util.setNumberOfConsecutiveLocalRetargetOne("consecutiveLocalRetarget1",curTS,this.context);
						name = "ret_1";
						type = 11;
						toShowBonusNotif = true;
					}
				} else if(lastUnlockPuzzle == formateddate && !lastUnlockPuzzleCompleted) {
					int notifCount = Util.getNumberOfLocalRetargetTwo("localRetarget2", this.context);
					long consecutiveNotifCount = Util.getNumberOfConsecutiveLocalRetargetTwo("consecutiveLocalRetarget2", this.context);
					Log.i("DTC", "notifs: local notif - 4  notifCount " + notifCount + " consecutiveNotifCount " + consecutiveNotifCount);
					if(notifCount < 5 && curTS - consecutiveNotifCount > 3*24*3600) {
						int randomValue = Util.getRandomIntInRange(70, 90);
						msg = randomValue+"% have solved today's puzzle";
						if(isNotifActiveVoiceExpEnabled()){
							msg = randomValue + "% have cracked today's puzzle\u2014can you?";
						}
						Util.setNumberOfLocalRetargetTwo("localRetarget2",notifCount+1,this.context);
						Util.setNumberOfConsecutiveLocalRetargetTwo("consecutiveLocalRetarget2",curTS,this.context);
						name = "ret_2";
						toShowBonusNotif = true;
						type = 12;
					}
				}
			}
			Log.i("DTC", "notifs: local notif -  lapser " + lapser + " toShowNotif " + toShowBonusNotif + " lastUnlockPuzzle " + lastUnlockPuzzle + " formatCurDate " + formateddate + " lastUnlockedPuzzleCompleted " + lastUnlockPuzzleCompleted);
		}

		// Daily-goal notifications need the feature visible and a user who played today. A
		// completed goal's reward comes first, then unfinished goals.
		boolean dwFeatureVisible = this.game.getIsDwFeatureVisible();

		// DW modal opened notif
		if(dwFeatureVisible && !toShowBonusNotif && !lapser) {
			// dwm_rewards:
			if(this.game.getAnyGoalInCompletedStateDW()) {
				msg = isNotifActiveVoiceExpEnabled() ? "Your REWARD won't wait forever\u2014collect it now!"
						: "Your REWARD is waiting for you. Claim it before it's gone!";
				title = "Claim your reward!";
				type = 18;
				name = "dwm_rewards";
				toShowBonusNotif = true;
			}
			boolean allDailyGoalsCompleted = this.game.getAllDailyGoalsCompletedDW();
			if(!toShowBonusNotif && !allDailyGoalsCompleted) {
				title = "The clock's ticking!";
				msg = "Complete your daily task before it's 12! HURRY!";
				name = "dwm_inprogress";
				type = 17;
				toShowBonusNotif = true;
			}
		}

		if(!toShowBonusNotif && !lapser) {
			// The evening mini reminders use their own count and timestamp keys, separate from the
			// morning ones, with the same 10-send limit and 6-day spacing.
			if(lastUnlockPuzzle == formateddate && lastUnlockPuzzleCompleted) {

				String lastDailyMiniStr = ""+this.game.getDailyMiniIdForCurrentDay();
				String curDateStr = (""+formateddate).substring(2);

				boolean lastDailyMiniCompleted = this.game.getDailyMiniCompletedForCurrentDay();

				if(curDateStr.equals(lastDailyMiniStr) && !lastDailyMiniCompleted) {

					int notifCount = Util.getNumberOfLocalDailyThree("localDailyMini3", this.context);
					long consecutiveNotifCount = Util.getNumberOfConsecutiveLocalDailyOne("consecutiveLocalDailyMini3", this.context);

					Log.i("DTC", "notifs: local notif - 5  notifCount " + notifCount + " consecutiveNotifCount " + consecutiveNotifCount);

					if(notifCount < 10 && curTS - consecutiveNotifCount > 6*24*3600) {
						// update count and consecutive count -
						Util.setNumberOfLocalDailyThree("localDailyMini3",notifCount+1,this.context);
						Util.setNumberOfConsecutiveLocalDailyOne("consecutiveLocalDailyMini3",curTS,this.context);
						msg = "Complete all your Daily puzzles before going to bed!";
						name = "dailyMini";
						title = "Almost there!";
						type = 13;
						toShowBonusNotif = true;
					}
				} else if (!curDateStr.equals(lastDailyMiniStr)) {
					int notifCount = Util.getNumberOfLocalDailyFour("localDailyMini4", this.context);
					long consecutiveNotifCount = Util.getNumberOfConsecutiveLocalDailyTwo("consecutiveLocalDailyMini4", this.context);

					Log.i("DTC", "notifs: local notif - 6  notifCount " + notifCount + " consecutiveNotifCount " + consecutiveNotifCount);

					if(notifCount < 10 && curTS - consecutiveNotifCount > 6*24*3600) {

						// update count and consecutive count -
						Util.setNumberOfLocalDailyFour("localDailyMini4",notifCount+1,this.context);
						Util.setNumberOfConsecutiveLocalDailyTwo("consecutiveLocalDailyMini4",curTS,this.context);

						type = 14;
						msg = "Play Today's Daily Mini before it refreshes!";
						name = "dailyMini";
						title = "Forgot something?";
						toShowBonusNotif = true;
					}
				}

				Log.i("DTC", "notifs: local notif -  curDateStr " + curDateStr + " lastDailyMiniStr " + lastDailyMiniStr);

			}

			Log.i("DTC", "notifs: local notif -  lastUnlockPuzzle " + lastUnlockPuzzle + " formatCurDate " + formateddate);

		}

		// The almost-done goal is checked only when nothing earlier matched.
		if(dwFeatureVisible){
			boolean isGoalAboutToCompleteStateAvailable = this.game.getAnyGoalAboutToCompleteStateDW();
			int notifPercentage = this.game.getAnyGoalAboutToCompletePercentDW();

				if(!toShowBonusNotif && !lapser && isGoalAboutToCompleteStateAvailable){
					msg = "You're %x%% done. Hit the goal to win rewards!".replace("%x%",Integer.toString(notifPercentage));
					title = "You're almost there!";
					type = 20;
					name = "dwm_almostthere";
					toShowBonusNotif  = true;
				}
		}

		// Lapsers who matched nothing get the themed name, which getChannelNameForNotif maps to
		// the Themed Puzzle channel.
		if(!toShowBonusNotif && lapser) {
			msg = isNotifActiveVoiceExpEnabled() ? "Today's crosswords are here\u2014start solving!"
					: "Today's crosswords have been delivered!";
			name = "themed";
			type = 15;
			toShowBonusNotif = true;
		}

		if(!toShowBonusNotif) {
			msg = "Time to catch up on a few crosswords!";
			name = "evening_default";
			type = 16;
			toShowBonusNotif = true;
		}

		if(toShowBonusNotif && msg.length() >= 1) {
			Log.i("DTC", "notifs: local notif - Tracking notif click:" + type);
			Log.i("DTC", "notifs: local notif - alarm no:" + type + " int alarm " + type);
			int  localNotif = 0;
			// Same mapping as the morning flow, plus daily-goal types 17 to 20, which become 21;
			// the default type 16 gives 0.
			switch (type){
				case 1:
					localNotif = 4;
					break;
				case 5:
					localNotif = 1;
					break;
				case 2:
				case 3:
				case 4:
				case 6:
				case 9:
				case 10:
				case 11:
				case 12:
				case 15:
					localNotif = 2;
					break;
				case 7:
				case 8:
				case 13:
				case 14:
					localNotif = 3;
					break;
				case 17:
				case 18:
				case 19:
				case 20:
					localNotif = 21;
					break;
			}
			Log.i("DTC", "notifs: local notif - localNotif:" + localNotif);

			Util.setLocalNotifClicked("localNotif", localNotif, context);

			// alarmNo 2 marks the evening flow in the extras and tracking.
			sendNotif(
					day,
					name,
					2,
					title,
					msg,
					" crossword is ready!",
					BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.notif_game_icon),
					context.getResources().getString(R.string.notif_daily_action), localNotif);
		}
		else {
			sendNotifTracking("local", "not_sent", day, name, "var1_"+2, "", "", "1", "");
		}
	}

	/**
	 * Posts the update notice outside the alarm flow, so it sets the context itself and checks the
	 * system toggle first. It uses alarmNo 10 and notifType 102. Exceptions are logged rather than
	 * thrown.
	 */
	public void handleBuildUpdateNotif(Context context) {
		this.context = context;
		try {
			Flags.setContext(context);
			this.flags = Flags.get();
			NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(nManager == null) {
				return;
			}
			if(!nManager.areNotificationsEnabled()) {
				return;
			}
			sendNotif(
					"",
					"build_update",
					10,
					"Daily Themed Crossword",
					"Daily Themed Crossword has been updated to the latest version. Tap to Launch!",
					" crossword is ready!",
					BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.notif_game_icon),
					context.getResources().getString(R.string.notif_daily_action), 102);
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}


	/**
	 * Posts the image notification that Notif_Json holds for id, its views built by
	 * GenericImageNotificationParams in the light or dark colours of the current mode, on the
	 * channel the entry names. The id is stored as the last sent user type and sent as notifType.
	 */
	private void sendImageNotif(int id) {
		Map<String, Object> data = (Map<String, Object>) Notif_Json.notif_Json(id);
		String dark = Util.isDarkModeActive() ? "Dark" : "";
		imageParams = new GenericImageNotificationParams(context);
		imageParams.setHeadingText((String) data.get("headingText"));
		imageParams.setSmallHeadingText((String) data.get("smallHeadingText"));
		imageParams.setSubHeadingText((String) data.get("subHeadingText"));
		imageParams.setSmallSubHeadingText((String) data.get("smallSubHeadingText"));
		imageParams.setDefaultHeadingColor((Integer) data.get("headingColor" + dark));
		imageParams.setDefaultSubHeadingColor((Integer) data.get("subHeadingColor" + dark));
		imageParams.setDefaultAppNameColor((Integer) data.get("subHeadingColor" + dark));
		imageParams.setDefaultHeadingSize((Integer) data.get("headingTextSize"));
		imageParams.setDefaultSubHeadingSize((Integer) data.get("subHeadingTextSize"));
		imageParams.setIconResource((Integer) data.get("iconResource"));
		imageParams.setCtaIcon((Integer) data.get("ctaIcon" + dark));
		imageParams.setCtaText((String) data.get("ctaText"));
		imageParams.smallViewResource = (Integer) data.get("smallView");
		imageParams.setNotificationChannel((String) data.get(Constants.NOTIFICATION_CHANNEL));
		imageParams.setNotificationName((String) data.get("notif_name"));
		Util.setLastNotifSendUserType("CrossPrefs", context, id);
		sendNotif(getTrackDay(), imageParams.getNotificationName(), 1, imageParams.getSmallHeadingText(),
				(String) data.get("singleText"), (String) data.get("subHeadingText"),
				BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher),
				BitmapFactory.decodeResource(context.getResources(), R.drawable.notif_game_icon),
				imageParams.ctaText, id);
	}

	/**
	 * Reads the chosen variant and treats "1" as enabled. A variant string that is not a number
	 * throws NumberFormatException.
	 */
	private boolean isNotifActiveVoiceExpEnabled() {
		return Integer.parseInt(Experiment.getChosenVariant("notifs_active_voice")) == 1;
	}

	/**
	 * Routes on the alarm type parsed in onReceive. 5 is morning and 2 is evening, each going
	 * through the opts runtime when getNotifOptsExp is 1; a 5 with a subType (the manual alarm's
	 * 23 to 36) posts that id's image notification; 8 and 9 go to checkAndSendNotif; 3 and 4
	 * do nothing; anything else is tracked as "no notif type". Afterwards tracking is saved and
	 * synced and exitApp runs, whatever happened.
	 */
	public void onReceiveLocalNotif() throws JSONException{
		// Add the current notification expt tracking
		Analytics.alarmEvent(""+this.type);
		// notif opts experiment cond
		int notifOptsExp = this.game.getNotifOptsExp();
		switch (this.type){
			case 5:
				if(this.subType != 0) {
					sendImageNotif(this.subType);
				} else if(notifOptsExp == 1) {
					checkAndSendNotifOpts(this.type, true);
				} else {
					handleMorningNotif(this.type);
				}
				break;
			case 2:
				if(notifOptsExp == 1) {
					checkAndSendNotifOpts(this.type, false);
				} else {
					handleEveningNotif(this.type);
				}
				break;
			case 3:
			case 4:
				break;

			case 9: /* Sending local notification */
			case 8: /* schedule meopts notification */
				checkAndSendNotif(this.type);
				break;
			default:
				sendNotifTracking("local", "not_sent", "", "no notif type", "", "", "", "1", "");
				break;
		}
		if(null != this.track) {
			this.track.save();
			this.track.syncTracking();
		}
		exitApp();
	}

	/**
	 * Builds the tracking label: "C" plus consecutive logins for recent users, otherwise "L" plus
	 * missed days. A last login on day 45 with today as day 50 gives "L4"; a last login of 0 gives
	 * "C" with the current count.
	 */
	private String getTrackDay() {
		int lastLogin = this.game.getLastLogin();
		int consLogins = this.game.getConsecutiveLogins();
		int curDay = Util.getDayOfYear();
		int toShowNotif = 0;

		if(lastLogin == 0 || lastLogin == curDay || lastLogin == curDay-1) {
			toShowNotif = 1;
		}

		String day = "L0";
		if (toShowNotif == 1) {
			day = "C" + consLogins;
		}
		else {
			day = "L" + (curDay - lastLogin - 1);
		}

		return day;
	}
}
