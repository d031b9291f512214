package in.mellavo.common;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.mellavo.Constants;
import in.mellavo.Game;
import in.mellavo.GameSpecific;
import in.mellavo.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;

/**
 * Handles incoming pushes and token refreshes. The per-message fields live on the service
 * instance, so each new message overwrites them.
 */
public class PSFirebaseMessagingService extends FirebaseMessagingService {
    private NotificationManager mManager;
    public List<String> mURLs = Collections.synchronizedList(new LinkedList<String>());
    public Bitmap firstImage = null, secImage = null;
    public String title = "";
    public String message = "";
    public String notifType = "";
    public String deepLink = "";
    public String packageId = "";
    public String questName = "";
    public String questId = "";
    public String schedule_name = "";
    public String redirect = "";
    public Track track = null;
    public int showScreenVal = -1;
    public String showScreenQuestId = "";
    public String coinValue = "";
    public String timeStamp = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("DTC", "PushNotif Message received");

        // While the game is in the foreground nothing is shown or tracked for this message.
        if (Game.getIsGameActive()) {
            return;
        }
        Context mContext = getBaseContext();
        GameSpecific.setContext(mContext);
        mManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);


        // Notification channels exist only from API 26. Creating a channel with an existing id
        // again does not reset settings the user has changed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL, GameSpecific.getPushNotifChannelName(), NotificationManager.IMPORTANCE_DEFAULT);

            mManager.createNotificationChannel(channel);
        }
        Log.d("DTC", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("DTC", "Message data payload: " + remoteMessage.getData());
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("DTC", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Storage and contexts are set up before Track.get() is tried below.
        boolean localStoragePresent = GameSpecific.initLocalStorage(mContext);
        Log.i("DTC", "Local storage init:" + localStoragePresent);
        GameSpecific.setContext(mContext);
        Track.setContext(mContext);
        User.setContext(mContext);

        // Cleared first so a Track from an earlier message is never reused; exceptions from
        // Track.get() are swallowed.
        track = null;
        try {
            track = Track.get();
        } catch (Exception ex) {

        }
        setTheRequestParameters(remoteMessage);
        // Either key may be missing from the payload, giving null. Null entries are still queued
        // and loadNextImage posts the message as text for them.
        String smallImage = remoteMessage.getData().get(PSConstants.SMALL_IMAGE);
        String bigImage = remoteMessage.getData().get(PSConstants.BIG_IMAGE);

        // The big image goes first; loadNextImage takes from the front, so it is the one fetched.
        mURLs.add(bigImage);
        mURLs.add(smallImage);

        // Type "0" records no push data and leaves showScreenVal and showScreenQuestId as they
        // were; type "2" is a coin push, any other a quest push.
        if (!"0".equals(notifType)) {
            if ("2".equals(notifType)) {
                Track.trackCounterImmediate("push", "sent", schedule_name, "2", questId, questName, redirect, "", "");
                showScreenVal = 0;
                // Stored as deepLink:coinValue, e.g. "shop:50".
                showScreenQuestId = deepLink + ":" + coinValue;
                // Field order is type:coins:deepLink:true:redirect, e.g. "2:50:shop:true:home".
                Util.setNotifString(notifType + ":" + coinValue + ":" + deepLink + ":true:" + redirect);
                Util.setPushNotifType("2");
            } else {
                Track.trackCounterImmediate("push", "sent", schedule_name, "1", questId, questName, redirect, "", "");
                showScreenVal = 186;
                showScreenQuestId = questId + ":" + deepLink + ":" + questName + ":" + schedule_name + ":" + redirect + ":" + title;
                Util.setNotifString(notifType + ":" + showScreenQuestId);
                Util.setPushNotifType("1");
            }
        }

        // Starts at most one download; the other URL stays queued until loadNextImage is called
        // again. It runs after the push data above is set, which the posted notification stores.
        loadNextImage();

        try {

            GameSpecific.handleFirebasePropertyNotif(remoteMessage);
        } catch (Exception ex) {

        }
        if (track != null) {
            track.save();
            track.syncTracking();
        }
    }

    /**
     * Posts the push with the big image expanded and the small one collapsed.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerPushNotification(Context context) {
        RemoteViews expandedView = getTheRemoteView(context, GameSpecific.getPushNotifLayout(false), GameSpecific.getPushNotifImage(false), firstImage);
        RemoteViews collapsedView = getTheRemoteView(context, GameSpecific.getPushNotifLayout(true), GameSpecific.getPushNotifImage(true), secImage);
        Track.trackCounterImmediate("push", "sent", schedule_name, "", "", "", "", "", "");
        postNotification(context, collapsedView, expandedView);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerTextNotif(Context context) {
        postNotification(context, null, null);
    }

    /**
     * Posts the notification that opens AppActivity, marked as a push, and stores the message for
     * the game to read: "pushNotifPref" holds its fields (a coin push keeps no quest fields),
     * "pushNotifPrefFlag" the screen to show. Request code 100 and id 1 are shared, so a new push
     * replaces the one shown, and FLAG_UPDATE_CURRENT gives the shared intent this push's extras.
     */
    private void postNotification(Context context, RemoteViews collapsedView, RemoteViews expandedView) {
        Intent mainIntent = new Intent(context, AppActivity.class);
        mainIntent.putExtra("key_push_notif", "push_notif");
        mainIntent.putExtra("notif_type", notifType);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, mainIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(GameSpecific.getPushNotifIcon())
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        if (collapsedView != null) {
            notificationBuilder.setCustomContentView(collapsedView).setCustomBigContentView(expandedView);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(Constants.NOTIFICATION_CHANNEL);
        }

        SharedPreferences.Editor editor = getSharedPreferences("pushNotifPref", MODE_PRIVATE).edit();
        editor.putBoolean("isPushNotif", true);
        editor.putString("deep_link", deepLink);
        editor.putString("schedule_name", schedule_name);
        editor.putString("redirect", redirect);
        editor.putString("notif_type", notifType);
        editor.putString("timestamp", timeStamp);
        if ("2".equals(notifType)) {
            editor.putString("coin_value", coinValue);
            editor.putString("notif_action_type", "2");
        } else {
            editor.putString("quest_id", questId);
            editor.putString("quest_name", questName);
            editor.putString("title", title);
            editor.putString("notif_action_type", "1");
        }
        editor.apply();

        mManager.notify(1, notificationBuilder.build());
        getSharedPreferences("pushNotifPrefFlag", MODE_PRIVATE).edit()
                .putInt("screen_val", showScreenVal)
                .putString("show_screen_quest_id", showScreenQuestId)
                .apply();
    }

    /**
     * Called on every token refresh; each new token is handed on.
     */
    @Override
    public void onNewToken(String s) {
        Log.d("DTC", "Refreshed token: " + s);
        GameSpecific.saveUpdatedFirebaseToken(s);
    }


    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Takes the head of the queue. A null URL is consumed without a download, and the message is
     * posted as text: [null, "x"] empties the queue and posts the text notification.
     */
    public void loadNextImage() {
        String url;
        synchronized (mURLs) {
            if (mURLs.size() == 0) {
                return;
            }
            url = mURLs.get(0);
            mURLs.remove(0);
        }
        if (url != null) {
            ProcessImagesForPushNotif processImages = new ProcessImagesForPushNotif(getBaseContext());
            processImages.execute(url);
        } else {
            mURLs.clear();
            triggerTextNotif(getBaseContext());
        }
    }

    /**
     * By use, resource is the layout id and layout is the view id inside it.
     */
    public RemoteViews getTheRemoteView(Context context, int resource, int layout, Bitmap image) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), resource);
        remoteViews.setImageViewBitmap(layout, image);
        return remoteViews;
    }

    public void setTheRequestParameters(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        title = data.get("title");
        message = data.get("body");
        deepLink = data.get("deep_link");
        notifType = data.get("notif_type");
        packageId = data.get("package_id");
        questName = data.get("quest_name");
        questId = data.get("quest_id");
        schedule_name = data.get("schedule_name");
        redirect = data.get("redirect");
        coinValue = data.get("coin_value");
        timeStamp = data.get("timestamp");
    }

    /**
     * Downloads one image off the main thread. The result is null for a malformed URL, an I/O
     * error or data BitmapFactory can't decode; then the message is posted as text. The URLs left
     * tell which image arrived: the big one is queued first, so one left means the big image and
     * none the small one, after which the image notification is posted.
     */
    public class ProcessImagesForPushNotif extends AsyncTask<String, Void, Bitmap> {

        Context context;

        public ProcessImagesForPushNotif(Context context) {
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Log.d("DTC", "Starting downloading of image for push notif 1");
            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                return myBitmap;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap == null) {
                mURLs.clear();
                triggerTextNotif(context);
                Track.trackCounterImmediate("push", "sent", schedule_name, notifType, "no_image", "", "", "", "");
                return;
            }
            if (mURLs.size() == 1) {
                firstImage = bitmap;
                loadNextImage();
            } else if (mURLs.size() == 0) {
                secImage = bitmap;
                triggerPushNotification(context);
            }
        }
    }
}
