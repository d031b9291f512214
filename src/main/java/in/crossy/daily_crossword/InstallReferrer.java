/*
 * Reads the Play install referrer once and reports it as a delayed "install_growth" tracking
 * event. setInstallConnectionContext must run first, because the static context it sets is read by
 * sendInstallTimeStampTracking, handleReferrer and the timer task. sendInstallTimeStampTracking
 * creates a fresh instance, which builds a client and registers itself as the listener. On an OK
 * setup response, handleReferrer stores both timestamps and decodes utm_source and utm_medium into
 * static fields. A Timer then reads those fields 30 seconds later, sends the event and calls a
 * JavaScript callback.
 */
package in.crossy.daily_crossword;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class InstallReferrer implements InstallReferrerStateListener {
    /**
     * Shared by every instance and by the timer task. It stays null until
     * setInstallConnectionContext is called.
     */
    static public Context context = null;
    private static User user = null;
    /**
     * The timestamps and utm values are static so that the timer task, which runs 30 seconds after
     * they are written, can read them. They keep 0 or "" when the referrer lacks them.
     */
    private static long installBeginTimestampSeconds = 0;
    private static long referrerClickTimestampSeconds = 0;
    private static String utm_source = "";
    private static String utm_medium = "";
    /**
     * Name of the JavaScript function called with an empty argument after the tracking event is
     * sent.
     */
    private static String INSTALL_TIMESTAMP_SEND_CALLBACK = "utilObj.disableGoogleInstallTimestampTracking";

    public static void setInstallConnectionContext(Context currentContext){
        context = currentContext;
    }

    /**
     * Each call makes a new listener instance and a new client, built with the static context.
     */
    public static void sendInstallTimeStampTracking(String refId){
        InstallReferrer installReferrer = new InstallReferrer();
        installReferrer.startConnection(context);
    }

    public void startConnection(Context currentContext){
        // The client is stored in a field before the connection starts, so the setup callback can
        // read it.
        referrerClient = InstallReferrerClient.newBuilder(currentContext).build();
        referrerClient.startConnection(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Only OK is handled. Any other response code sends no tracking and never reaches
        // endConnection.
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // Connection established
                ReferrerDetails response = null;
                try {
                    response = referrerClient.getInstallReferrer();
                    handleReferrer(response);
                    // The connection is ended only if getInstallReferrer does not throw
                    // RemoteException.
                    referrerClient.endConnection();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    InstallReferrerClient referrerClient;

    public void handleReferrer(ReferrerDetails response){
        String installReferrerEncoded = response.getInstallReferrer();
        referrerClickTimestampSeconds = response.getReferrerClickTimestampSeconds();
        installBeginTimestampSeconds = response.getInstallBeginTimestampSeconds();

        // The setContext calls must come before User.get and Track.get. Any failure here skips
        // decoding, so no tracking is scheduled.
        try{
            User.setContext(context);
            Track.setContext(context);
            Flags.setContext(context);
            user = User.get();
            Track.get();
            decodeReferrerResponse(installReferrerEncoded);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void decodeReferrerResponse(String installReferrerEncoded){
        String decodedInstallRef = null;
        String[] fields = null;
        try {
            if(installReferrerEncoded!=null){
                // The whole string is decoded before it is split, so encoded separators act as
                // real ones. For example, "utm_source%3Dg%26utm_medium%3Dcpc" becomes
                // "utm_source=g&utm_medium=cpc", which gives two pairs.
                decodedInstallRef = URLDecoder.decode(installReferrerEncoded,"UTF-8");

                fields = decodedInstallRef.split("&");
                HashMap<String,String> refInfo = new HashMap<>();
                for(int i=0;i<fields.length;i++){
                    String fieldData = fields[i];
                    // split drops trailing empty strings, so "utm_source=" yields one element.
                    // Reading index 1 then throws, and the catch skips only that field. For
                    // "a=b=c" only "b" is kept, and a repeated key keeps its last value.
                    String[] fieldDataSplit = fieldData.split("=");
                    try{
                        refInfo.put(fieldDataSplit[0],fieldDataSplit[1]);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // A missing key leaves the earlier static value, initially "".
                if(refInfo.containsKey("utm_source")){
                    utm_source = refInfo.get("utm_source");
                }
                if(refInfo.containsKey("utm_medium")){
                    utm_medium = refInfo.get("utm_medium");
                }
            }
            // Runs even when the referrer string is null, so an event with the default values is
            // still scheduled.
            sendInstallReferrerTracking();
        } catch (UnsupportedEncodingException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    //Added timer to send tracking after 30 seconds
    public void sendInstallReferrerTracking(){
        int delay = 30*1000;

        // Each call starts its own Timer thread. The task cancels that timer after its single run.
        final Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            public void run(){
                try{
                    user = User.get();
                    Track.setContext(context);
                    Track.get();
                    // An empty ref id queues the event through trackCounter, and any other id
                    // sends it with trackCounterImmediate. A null ref id throws, which is logged
                    // to Crashlytics and skips the JavaScript callback.
                    if(user.getRefId().equals("")) {
                        Track.trackCounter("install_growth", utm_source, utm_medium, referrerClickTimestampSeconds + "", installBeginTimestampSeconds + "", "", "", "0", "");
                    }else {
                        Track.trackCounterImmediate("install_growth", utm_source, utm_medium, referrerClickTimestampSeconds + "", installBeginTimestampSeconds + "", "", "", "0", "");
                    }
                    Util.sendJSCallBack(INSTALL_TIMESTAMP_SEND_CALLBACK,"");
                }catch (Exception e){
                    Crashlytics.logException(e);
                }
                // Outside the try block, so the timer is cancelled even when tracking fails.
                timer.cancel();
            }
        },delay);
    }

}
