/*
 * Receives push messages while the game is not active, stores their fields in this service's
 * instance state, downloads up to two images through a chain of AsyncTasks, and then posts either
 * an image notification or a plain text one. onMessageReceived sets the context on the local
 * storage and the helper classes, takes mChainLock, queues the big and then the small image URL,
 * and starts loadNextImage. Each ProcessImagesForPushNotif calls loadNextImage again from
 * onPostExecute until both bitmaps have arrived or one fails. Both notify methods save the message
 * fields to "pushNotifPref" and the screen values to "pushNotifPrefFlag". The lock is released
 * only in onPostExecute, so a later message waits at acquire until the current chain has posted
 * its notification.
 */
package in.mellavo;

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

import in.crossy.daily_crossword.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;

public class PSFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Queue of image URLs that is consumed from index 0. It holds the big URL and then the small
     * one, and the size left when an image arrives tells onPostExecute which image it is.
     */
    public List<String> mURLs = new LinkedList<>();
    /**
     * firstImage fills the expanded layout and secImage the collapsed one. Both stay as the last
     * message left them until they are replaced.
     */
    public Bitmap firstImage = null , secImage = null;
    /**
     * setTheRequestParameters overwrites each of these for every message, so the empty defaults
     * only hold before the first message.
     */
    public String title = "" , message="" , notifType="" , deepLink ="" , packageId="" , questName ="" , questId ="", schedule_name = "" , redirect="", coinValue ="";
    public Track track = null;
    public String timeStamp = "";
    private NotificationManager mManager;
    /**
     * A single permit, so at most one message's fields and image queue are in use at a time.
     */
    private final Semaphore mChainLock = new Semaphore(1);
    /**
     * Stays -1 until a message of a non-"0" type arrives. It becomes 0 for type "2" and 186 for
     * any other type. A type "0" message leaves it, and showScreenQuestId, as the previous message
     * set them.
     */
    public int showScreenVal = -1;
    public String showScreenQuestId = "";


    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // While the game is active, the message is dropped here with nothing tracked or shown.
        if(Game.getIsGameActive()){
           return;
        }

        mManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward, and both notify methods attach
        // this channel id on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(Constants.NOTIFICATION_CHANNEL, "WordTrek", NotificationManager.IMPORTANCE_HIGH);
            mManager.createNotificationChannel(chan);
        }

        Log.d("DTC", "From: " + message.a());
        // Check if message contains a data payload.
        if (message.b().size() > 0) {
            Log.d("DTC", "Message data payload: " + message.b());

        }
        // Check if message contains a notification payload.
        if (message.c() != null) {
            Log.d("DTC", "Message Notification Body: " + message.c().a());
        }

        // These static contexts must be set before Track.get(), which throws when its context is
        // null.
        Context mcontext = getBaseContext();
        Cocos2dxLocalStorage.setContext(mcontext);
        Log.i("DTC", "Cocos local storage init:" + Cocos2dxLocalStorage.init("jsb.sqlite", "data"));
        Game.setContext(mcontext);
        Flags.setContext(mcontext);
        Util.setContext(mcontext);
        Track.setContext(mcontext);
        User.setContext(mcontext);
        track = null;
        // A failure in either get call is swallowed and leaves track null, which skips the save
        // and sync at the end.
        try {
            Game.get();
            track = Track.get();
        } catch (Exception e) {}

        // One image chain at a time: the fields and mURLs belong to this message until its
        // chain posts a notification in onPostExecute.
        mChainLock.acquireUninterruptibly();
        // Removes any URL left over when an earlier chain stopped at a failed image.
        mURLs.clear();
        setTheRequestParameters(message);
        String icon_small = message.b().get("image_small");
        String icon_big = message.b().get("image_big");

        // The big URL goes first so that it lands in firstImage for the expanded view.
        mURLs.add(icon_big);
        mURLs.add(icon_small);

        loadNextImage();

        // A null type is not "0" and not "2", so it takes the quest branch below.
        if(!"0".equals(notifType)) {

            if("2".equals(notifType)){

                Track.trackCounterImmediate("push", "sent", schedule_name, "2", questId, questName, redirect, "", "");
                try {

                    showScreenVal = 0;

                    // For example, deepLink "d", coinValue "50" and redirect "r" give "d:50" here
                    // and "2:50:d:true:r" as the notification string.
                    showScreenQuestId = deepLink+":"+coinValue;
                    Log.d("DTC","The show screen quest id is" + deepLink + "  " + coinValue);

                    String notifString = notifType+":" + coinValue + ":" + deepLink+":true:"+redirect;


                    Log.d("DTC","The notif string" + notifString);

                    Util.setNotifString(notifString);
                    Util.setPushNotifType("2");

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            else {
                Track.trackCounterImmediate("push", "sent", schedule_name, "1", questId, questName, redirect, "", "");

                try {

                    showScreenVal = 186;
                    // The values are joined with ':' in this fixed order, so anything reading the
                    // string back splits it by position.
                    showScreenQuestId = questId+":"+deepLink+":"+questName+":"+schedule_name+":"+redirect+":"+title;

                    Util.setNotifString(notifType+":"+questId+":"+deepLink+":"+questName+":"+schedule_name+":"+redirect+":"+title);
                    Util.setPushNotifType("1");

                    Log.d("DTC","The show screen quest id is " + showScreenQuestId);

                }catch (Exception e){

                    e.printStackTrace();
                }

            }
        }
        // Runs right after the image chain has started, not after the notification is posted.
        if (track != null) {
            track.save();
            track.syncTracking();
        }
    }


    /**
     * Takes the head URL and removes it, so each URL is fetched once. An empty queue does nothing.
     */
    public void loadNextImage(){
        if(mURLs.size() == 0){
            return;
        }
        String imageUrl = mURLs.get(0);
        mURLs.remove(0);
        // A null URL is removed and handed on as no image, so onPostExecute falls back to a text
        // notification.
        new ProcessImagesForPushNotif(getBaseContext()).execute(imageUrl);
    }


    //load image and add it here
    //update them into their remote
    //add them to intents

    public class ProcessImagesForPushNotif extends AsyncTask<String, Void, Bitmap> {

        /**
         * Context used to build the notification once the download ends.
         */
        Context context;

        public ProcessImagesForPushNotif(Context context) {

            this.context = context;
        }

        /**
         * Runs off the main thread. It returns null for a null URL, a malformed URL, any
         * IOException, or data that BitmapFactory cannot decode. The finally block closes the
         * stream and disconnects in every case.
         */
        @Override
        protected Bitmap doInBackground(String... imageUrl) {

            Log.d("DTC","Starting downloading of image for push notif 1");
            Bitmap bm = null;
            if (imageUrl[0] == null) {
                return null;
            }
            HttpURLConnection conn = null;
            InputStream is = null;
            try {
                URL aURL = new URL(imageUrl[0]);
                conn = (HttpURLConnection) aURL.openConnection();
                conn.setDoInput(true);
                conn.connect();

                is = conn.getInputStream();
                bm = BitmapFactory.decodeStream(is);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return bm;
        }

        /**
         * A null result ends the chain at once: the text notification is posted and the lock is
         * released, even if the small URL is still queued. The next message clears that URL.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if (result == null) {

                //load text notif
                triggerTextNotif(context);

                //track here
                Track.trackCounterImmediate("push", "sent", schedule_name, notifType,
                        "no_image", "", "", "", "");

                mChainLock.release();
                return;
            }

            // Example: after the big image loads, the small URL is still queued, so the size is 1
            // and the next download starts. After the small image loads, the size is 0 and the
            // notification is posted.
            if(mURLs.size() == 1){
                firstImage = result;
                loadNextImage();
            }
            else if(mURLs.size() == 0){
                secImage = result;
                triggerPushNotification(context);
                mChainLock.release();
            }
        }

    }


    /**
     * Shows the collapsed view through setContent. The expanded view is attached to bigContentView
     * after build(). Tapping the notification opens AppActivity with the key_push_notif extra.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerPushNotification(Context context) {

        Intent mainIntent = new Intent(context, AppActivity.class);
        mainIntent.putExtra("key_push_notif", "push_notif");

        RemoteViews expandedView = getTheRemoveView(context , R.layout.push_notif_format , R.id.push_img , firstImage);
        RemoteViews collapsedView = getTheRemoveView(context , R.layout.push_notif_small , R.id.push_img_small , secImage);

        // Request code 100 and FLAG_ONE_SHOT are also used by triggerTextNotif.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, mainIntent, PendingIntent.FLAG_ONE_SHOT);
        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.icon_notif)
                .setContent(collapsedView)
                .setContentTitle(title)
                .setContentText(message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(Constants.NOTIFICATION_CHANNEL);

        }

        Notification notification = notificationBuilder.build();
        notification.bigContentView = expandedView;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // All fields but the schedule are blank. trackCounterImmediate drops an identical string
        // seen within the same timestamp.
        Track.trackCounterImmediate("push", "sent", schedule_name,
                "", "", "", "", "", "");
        Log.d("DTC","quest data is"+questId+redirect+schedule_name+questName+deepLink);
        // Type "2" stores the deep link and coin value. Every other type, null included, stores
        // the quest fields and the title. Both set isPushNotif and notif_action_type.
        if("2".equals(notifType)) {

            SharedPreferences pref = getSharedPreferences("pushNotifPref", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("isPushNotif", true);
            editor.putString("deep_link", deepLink);
            editor.putString("coin_value", coinValue);
            editor.putString("schedule_name", schedule_name);
            editor.putString("redirect", redirect);
            editor.putString("notif_type", notifType);
            editor.putString("notif_action_type", "2");
            editor.putString("timestamp",timeStamp);
            editor.apply();
        }
        else {
            SharedPreferences pref = getSharedPreferences("pushNotifPref", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("isPushNotif", true);
            editor.putString("quest_id", questId);
            editor.putString("redirect",redirect);
            editor.putString("schedule_name", schedule_name);
            editor.putString("quest_name", questName);
            editor.putString("deep_link", deepLink);
            editor.putString("notif_type", notifType);
            editor.putString("title",title);
            editor.putString("notif_action_type", "1");
            editor.putString("timestamp",timeStamp);
            editor.apply();
        }

        // The fixed id 1 makes each new notification replace the previous one from this service.
        mManager.notify(1, notification);
        // The screen values go to a separate preferences file from the message fields.
        SharedPreferences pref = getSharedPreferences("pushNotifPrefFlag", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("screen_val",showScreenVal);
        editor.putString("show_screen_quest_id",showScreenQuestId);
        editor.apply();
    }

    /**
     * Same flow as triggerPushNotification but with no RemoteViews. It is used whenever a download
     * yields no bitmap.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerTextNotif( Context context) {

        Intent mainIntent = new Intent(context, AppActivity.class);

        mainIntent.putExtra("key_push_notif", "push_notif");

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, mainIntent, PendingIntent.FLAG_ONE_SHOT);
        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.icon_notif)

                .setContentTitle(title)
                .setContentText(message);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(Constants.NOTIFICATION_CHANNEL);
        }

        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if("2".equals(notifType)) {

            SharedPreferences pref = getSharedPreferences("pushNotifPref", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("isPushNotif", true);
            editor.putString("deep_link", deepLink);
            editor.putString("coin_value", coinValue);
            editor.putString("schedule_name", schedule_name);
            editor.putString("redirect", redirect);
            editor.putString("notif_type", notifType);
            editor.putString("notif_action_type", "2");
            editor.putString("timestamp",timeStamp);
            editor.apply();
        }
        else {
            SharedPreferences pref = getSharedPreferences("pushNotifPref", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("isPushNotif", true);
            editor.putString("quest_id", questId);
            editor.putString("redirect",redirect);
            editor.putString("schedule_name", schedule_name);
            editor.putString("quest_name", questName);
            editor.putString("deep_link", deepLink);
            editor.putString("notif_type", notifType);
            editor.putString("title",title);
            editor.putString("notif_action_type", "1");
            editor.putString("timestamp",timeStamp);
            editor.apply();
        }

        mManager.notify(1, notification);

        SharedPreferences pref = getSharedPreferences("pushNotifPrefFlag", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("screen_val",showScreenVal);
        editor.putString("show_screen_quest_id",showScreenQuestId);
        editor.apply();
    }



    /**
     * Inflates a RemoteViews from the app's own layout and puts the bitmap into the given image
     * view.
     */
    public RemoteViews getTheRemoveView(Context context , int layoutId , int imageViewId , Bitmap imageViewBitMap){

        RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);
        view.setImageViewBitmap(imageViewId , imageViewBitMap);
        return view;
    }

    /**
     * Must run before either notify method, because both read these fields.
     */
    public void setTheRequestParameters(RemoteMessage message){

        title  = message.b().get("title");
        this.message = message.b().get("body");
        deepLink = message.b().get("deep_link");
        notifType = message.b().get("notif_type");
        packageId = message.b().get("package_id");
        questName = message.b().get("quest_name");
        questId = message.b().get("quest_id");
        schedule_name = message.b().get("schedule_name");
        redirect = message.b().get("redirect");
        coinValue = message.b().get("coin_value");
        timeStamp = message.b().get("timestamp");
    }




    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
}
