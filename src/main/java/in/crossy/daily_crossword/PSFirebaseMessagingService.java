/*
 * Turns a Firebase data message into a tracked, stored notification, unless Game reports the game
 * as active. onMessageReceived creates the notification channel and initialises Cocos local
 * storage and the helper singletons. It copies the payload into instance fields, logs a "push
 * sent" event and builds a notif string based on notif_type. It then starts an image chain. mURLs
 * holds the big and then the small image URL, and loadNextImage takes the head and downloads it in
 * an AsyncTask whose onPostExecute either fetches the next image or posts the notification. A null
 * URL or a failed download posts a plain text notification instead. Both notification paths write
 * the payload to the "pushNotifPref" preferences and the screen values to "pushNotifPrefFlag".
 */
package in.crossy.daily_crossword;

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
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;

public class PSFirebaseMessagingService extends FirebaseMessagingService {
    private NotificationManager mManager;
    /**
     * The number of URLs left after a download tells onPostExecute which image it received. One
     * left means the first (big) image, none left means the second (small) one.
     */
    public List<String> mURLs = new LinkedList<String>();
    /**
     * firstImage fills the expanded layout and secImage the collapsed one.
     */
    public Bitmap firstImage = null;
    public Bitmap secImage = null;
    public String title="";
    public String message="";
    public String notifType="";
    public String deepLink = "";
    public String packageId = "";
    public String questName = "";
    public String questId = "";
    public String schedule_name = "";
    public String redirect = "";
    public String coinValue = "";
    public Track track = null;
    public String timeStamp="";


    /**
     * Written to "pushNotifPrefFlag". The value is 0 for type "2" and 186 for other non-"0" types.
     * For type "0" it keeps its previous value, which is -1 on a new instance.
     */
    public int showScreenVal =-1;
    public String showScreenQuestId = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Returns before anything is tracked, stored or shown.
        if(Game.getIsGameActive()){
            return;
        }

        mManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are required from Android O on. Creating one again with the same id does not
        // make a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL,
                    "WordTrek", NotificationManager.IMPORTANCE_HIGH);
            mManager.createNotificationChannel(mChannel);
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

        Context context = getBaseContext();

        Cocos2dxLocalStorage.setContext(context);
        // The result is only logged, and processing goes on even if initialisation fails.
        boolean initSuccess = Cocos2dxLocalStorage.init("jsb.sqlite", "data");
        Log.i("DTC", "Cocos local storage init:" + initSuccess);

        Game.setContext(context);
        Flags.setContext(context);
        Util.setContext(context);
        Track.setContext(context);
        User.setContext(context);
        // Reset so that a failure in Game.get or Track.get leaves it null. The exception is
        // swallowed, and the save and sync at the end are skipped.
        track = null;
        try {
            Game.get();
            track = Track.get();
        }catch (Exception e){

        }

        // Must run before the branches below, which read these fields. Missing keys give null;
        // "2".equals(null) is false, so a missing notif_type takes the last branch.
        setTheRequestParameters(remoteMessage);

        String urlSmallImage = remoteMessage.getData().get("image_small");
        String urlBigImage = remoteMessage.getData().get("image_big");
        // Order matters: the big URL is downloaded first.
        mURLs.add(urlBigImage);
        mURLs.add(urlSmallImage);

        // Type "0" skips tracking and the notif string, but the image loading started below still
        // runs.
        if("0".equals(notifType)){
            // Type 0 is neither tracked nor stored
        }else if("2".equals(notifType)){

            // In a notif string built by concatenation, a null field appears as "null".
            Track.trackCounterImmediate("push", "sent", schedule_name, "2", questId, questName, redirect, "", "");

            try {
                showScreenVal = 0;
                // With deepLink "d", coinValue "50" and redirect "r", this gives showScreenQuestId
                // "d:50" and questData "2:50:d:true:r".
                showScreenQuestId = deepLink+":"+coinValue;
                Log.d("DTC", "The show screen quest id is"+deepLink+"  "+coinValue);
                String questData = notifType+":"+ coinValue +":"+deepLink+":"+"true"+":"+redirect;
                Log.d("DTC","The notif string"+questData);
                Util.setNotifString(questData);
                Util.setPushNotifType("2");
            }catch (Exception e){
                e.printStackTrace();
            }

        }else{
            // Every type other than "0" and "2" lands here, including a null type. It builds a
            // seven-part string joined by colons.
            Track.trackCounterImmediate("push", "sent", schedule_name, "1", questId, questName, redirect, "", "");

            try {
                showScreenVal = 186;
                showScreenQuestId = questId+":"+deepLink+":"+questName+":"+schedule_name+":"+redirect+":"+title;
                String questData = notifType+":"+questId+":"+deepLink+":"+questName+":"+schedule_name+":"+redirect+":"+title;

                Util.setNotifString(questData);
                Util.setPushNotifType("1");
                Log.d("DTC", "The show screen quest id is "+showScreenQuestId);
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        // Started after the push data above is set: a null URL posts the text notification at
        // once, and it stores that data.
        loadNextImage();

        // Runs as soon as the image download has started, usually before any notification is
        // posted.
        if(track != null){
            track.save();
            track.syncTracking();
        }
    }

    /**
     * Each call removes one URL from the head. A null URL starts no download; the text
     * notification is shown instead.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void loadNextImage(){
        if(mURLs.size() ==0){
            return;
        }
        String urlBigImage = mURLs.get(0);
        mURLs.remove(0);
        if(urlBigImage != null){
            ProcessImagesForPushNotif px = new ProcessImagesForPushNotif(getBaseContext());
            px.execute(urlBigImage);

        }else{
            // Clearing the queue means a null big URL also stops the small image from being
            // fetched.
            mURLs.clear();
            triggerTextNotif(getBaseContext());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerPushNotification(Context context){
		Intent notificationIntent = new Intent(context,AppActivity.class);
		notificationIntent.putExtra("key_push_notif","push_notif");
		// The expanded view uses the first downloaded bitmap (big URL) and the collapsed view the
		// second (small URL).
		RemoteViews view = getTheRemoveView(context,R.layout.push_notif_format,R.id.push_img,firstImage);

		RemoteViews collapseView = getTheRemoveView(context,R.layout.push_notif_small,R.id.push_img_small,secImage);

		// Both notification paths use request code 100 with FLAG_ONE_SHOT, so the pending intent
		// can be sent only once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 100, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
		Notification.Builder builder = new Notification.Builder(context).setContentIntent(contentIntent).setSmallIcon(R.mipmap.icon_notif).setContent(collapseView).setContentTitle(title).setContentText(message);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
             builder.setChannelId(Constants.NOTIFICATION_CHANNEL);
        }
		Notification notification = builder.build();
		// Set on the built notification to supply the expanded layout.
		notification.bigContentView = view;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Logs another "push sent" event carrying only schedule_name. This is in addition to the
        // one logged in onMessageReceived.
        Track.trackCounterImmediate("push","sent",schedule_name,"","","","","","");

        Log.d("DTC","quest data is"+questId+redirect+schedule_name+questName+deepLink);
        // Type "2" stores coin_value with action type "2". Every other type stores the quest
        // fields and title with action type "1".
        if("2".equals(notifType)){
            SharedPreferences.Editor editor = getSharedPreferences("pushNotifPref", MODE_PRIVATE).edit();
            editor.putBoolean("isPushNotif", true);
            editor.putString("deep_link", deepLink);
            editor.putString("coin_value",coinValue);
            editor.putString("schedule_name", schedule_name);
            editor.putString("redirect", redirect);
            editor.putString("notif_type",notifType);
            editor.putString("notif_action_type","2");
            editor.putString("timestamp",timeStamp);
            editor.apply();
        }else{
            SharedPreferences.Editor editor = getSharedPreferences("pushNotifPref", MODE_PRIVATE).edit();
            editor.putBoolean("isPushNotif", true);
            editor.putString("quest_id", questId);
            editor.putString("redirect", redirect);
            editor.putString("schedule_name", schedule_name);
            editor.putString("quest_name", questName);
            editor.putString("deep_link", deepLink);
            editor.putString("notif_type",notifType);
            editor.putString("title",title);
            editor.putString("notif_action_type","1");
            editor.putString("timestamp",timeStamp);
            editor.apply();
        }


        // The id is always 1, so a new push replaces the notification currently shown.
        mManager.notify(1, notification);

        // The screen flags go into a separate preferences file, written after the notification is
        // posted.
        SharedPreferences.Editor flagEditor = getSharedPreferences("pushNotifPrefFlag", MODE_PRIVATE).edit();
        flagEditor.putInt("screen_val", showScreenVal);
        flagEditor.putString("show_screen_quest_id", showScreenQuestId);
        flagEditor.apply();

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerTextNotif(Context context){
        Intent notificationIntent = new Intent(context,AppActivity.class);
        notificationIntent.putExtra("key_push_notif","push_notif");
        PendingIntent contentIntent = PendingIntent.getActivity(context, 100, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.icon_notif)
                .setContentTitle(title)
                .setContentText(message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(Constants.NOTIFICATION_CHANNEL);
        }
        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Writes the same preference keys as triggerPushNotification, so the stored data does not
        // depend on whether images loaded.
        if("2".equals(notifType)){
            SharedPreferences.Editor editor = getSharedPreferences("pushNotifPref", MODE_PRIVATE).edit();
            editor.putBoolean("isPushNotif", true);
            editor.putString("deep_link", deepLink);
            editor.putString("coin_value",coinValue);
            editor.putString("schedule_name", schedule_name);
            editor.putString("redirect", redirect);
            editor.putString("notif_type",notifType);
            editor.putString("notif_action_type","2");
            editor.putString("timestamp",timeStamp);
            editor.apply();
        }else{
            SharedPreferences.Editor editor = getSharedPreferences("pushNotifPref", MODE_PRIVATE).edit();
            editor.putBoolean("isPushNotif", true);
            editor.putString("quest_id", questId);
            editor.putString("redirect", redirect);
            editor.putString("schedule_name", schedule_name);
            editor.putString("quest_name", questName);
            editor.putString("deep_link", deepLink);
            editor.putString("notif_type",notifType);
            editor.putString("title",title);
            editor.putString("notif_action_type","1");
            editor.putString("timestamp",timeStamp);
            editor.apply();
        }
        // Uses the same id 1 as the image notification, so either kind replaces the previous one.
        mManager.notify(1, notification);

        SharedPreferences.Editor flagEditor = getSharedPreferences("pushNotifPrefFlag", MODE_PRIVATE).edit();
        flagEditor.putInt("screen_val", showScreenVal);
        flagEditor.putString("show_screen_quest_id", showScreenQuestId);
        flagEditor.apply();
    }

    /**
     * Builds a RemoteViews from layoutId in this package and sets the bitmap into the view with
     * the given id.
     */
    public RemoteViews getTheRemoveView(Context context,int layoutId,int id,Bitmap bitmap){
        RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);
        view.setImageViewBitmap(id,bitmap);
        return view;
    }

    public void setTheRequestParameters(RemoteMessage remoteMessage){
        // Each missing key gives null and overwrites the value from any earlier message.
        title = remoteMessage.getData().get("title");
        message = remoteMessage.getData().get("body");
        deepLink = remoteMessage.getData().get("deep_link");
        notifType = remoteMessage.getData().get("notif_type");
        packageId = remoteMessage.getData().get("package_id");
        questName = remoteMessage.getData().get("quest_name");
        questId = remoteMessage.getData().get("quest_id");
        schedule_name = remoteMessage.getData().get("schedule_name");
        redirect = remoteMessage.getData().get("redirect");
        coinValue = remoteMessage.getData().get("coin_value");
        timeStamp = remoteMessage.getData().get("timestamp");
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * An inner class, so onPostExecute reads and changes the service's mURLs, images and payload
     * fields.
     */
    public class ProcessImagesForPushNotif extends AsyncTask<String, Void, Bitmap> {
        Context context;
        public ProcessImagesForPushNotif(Context context){
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Downloads only params[0]. It returns null on a malformed URL or an I/O error, or
            // when decodeStream cannot decode the data. The connection is closed in the finally
            // block.
            Log.d("DTC","Starting downloading of image for push notif 1");
            URL url;
            HttpURLConnection connection = null;
            try {

                url = new URL(params[0]);

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream in = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(in);
                in.close();
                return myBitmap;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Any failed download clears the queue, posts the text notification and logs a
            // "no_image" event.
            if(bitmap == null){
                mURLs.clear();
                triggerTextNotif(context);
                Track.trackCounterImmediate("push","sent",schedule_name,notifType,"no_image","","","","");
                return;
            }
            if(mURLs.size() == 1){
                //load second one
                firstImage = bitmap;
                // Downloads the small image next. Only its success posts the image notification.
                loadNextImage();
            }else if(mURLs.size() == 0){
                // Both bitmaps are now set, so the custom notification can be built.
                secImage = bitmap;
                triggerPushNotification(context);
            }
        }
    }

}
