package in.mellavo.common;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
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
import in.mellavo.GameSpecific;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles incoming pushes and token refreshes. The per-message fields live on the service
 * instance, so each new message overwrites them.
 */
public class PSFirebaseMessagingService extends FirebaseMessagingService {
    private NotificationManager mManager;
    public List<String> mURLs = new LinkedList<>();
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
        if (remoteMessage.s0() != null) {
            Log.d("DTC", "Message Notification Body: " + remoteMessage.s0().a());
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
        // and are dropped by loadNextImage.
        String smallImage = remoteMessage.getData().get(PSConstants.SMALL_IMAGE);
        String bigImage = remoteMessage.getData().get(PSConstants.BIG_IMAGE);

        // The big image goes first; loadNextImage takes from the front, so it is the one fetched.
        mURLs.add(bigImage);
        mURLs.add(smallImage);

        // Starts at most one download; the other URL stays queued until loadNextImage is called
        // again.
        loadNextImage();

        try {

            GameSpecific.handleFirebasePropertyNotif(remoteMessage);
        } catch (Exception ex) {

        }
        track.save();
        track.syncTracking();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerPushNotification(Context context) {

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerTextNotif(Context context) {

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
     * Takes the head of the queue. A null URL is consumed without a download and without moving
     * on: [null, "x"] leaves ["x"] and fetches nothing.
     */
    public void loadNextImage() {
        if (mURLs.size() == 0) {
            return;
        }
        String url = mURLs.get(0);
        mURLs.remove(0);
        if (url != null) {
            ProcessImagesForPushNotif processImages = new ProcessImagesForPushNotif(getBaseContext());
            processImages.execute(url);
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


    }

    /**
     * Downloads one image off the main thread. The result is null for a malformed URL, an I/O
     * error or data BitmapFactory can't decode.
     */
    public class ProcessImagesForPushNotif extends AsyncTask<String, Void, Bitmap> {

        Context context;

        public ProcessImagesForPushNotif(Context context) {
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Log.d("DTC", "Starting downloading of image for push notif 1");
            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                return myBitmap;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
        }
    }
}
