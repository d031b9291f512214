/*
 * Keeps, across app sessions, a record of the last ad unit used or loaded and when, and reports it
 * on the next start as one "ad_crashes_bounce" counter. enableCrashTracking switches it on, reads
 * the previous session's snapshot from the "prefs_mediation" shared preferences, sends the
 * tracking, clears the store, starts a fresh singleton and installs an uncaught-exception handler.
 * The handler and saveMonitorAdUnitObj refresh session values and write the singleton back as
 * JSON, so the next launch can rebuild it. Ad events reach the singleton through
 * setLastAdUnitUsed, setLastLoadedAdUnit and updateAdUnitOnMediationResume, and saving, the ANR
 * flag write and the bounce send all do nothing while isCrashTrackingEnabled is false.
 */
package in.mellavo.admon.src.model;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import java.util.Arrays;
import java.util.stream.Collectors;

public class MonitorAdUnit {
    /**
     * Event codes returned by getLastEventOccurred: load 0, view 1, click 2, and -1 when no event
     * time is set.
     */
    public static int clickEvent = 2;
    /**
     * Set only by enableCrashTracking; it is static, so Gson does not write it into the stored
     * JSON and it always starts false in a new process.
     */
    public static boolean isCrashTrackingEnabled = false;
    public static int loadEvent = 0;
    /**
     * Shared singleton; loadMonitorAdUnitAndSendTracking replaces it with the stored
     * previous-session copy and then with a new empty one.
     */
    private static MonitorAdUnit monitorAdUnitObj = null;
    public static int viewEvent = 1;
    //ad units load count for each ad type.
    private int[] adUnitsLoadCount = new int[4];
    /**
     * Ad unit whose click, view and load times feed the tracking strings; it starts as an empty
     * AdUnit so the getters can be called before any event.
     */
    private AdUnit lastAdUnitUsed;
    /**
     * Most recently loaded unit that has not yet become lastAdUnitUsed, such as one loaded while
     * the game was paused.
     */
    private AdUnit lastLoadedAdUnit;
    private boolean lowMemoryEnabled = false;
    /**
     * On a restored object this is overwritten from the "anr_flag" preference before the tracking
     * is sent.
     */
    private boolean anrTriggered = false;

    private String adTypeDisplayed;
    /**
     * Filled with the throwable's text by the crash handler; it is reported only when
     * prevSessionCrash is true.
     */
    private String crashReason = "";
    private long sessionEndTimeStamp;
    private boolean prevSessionCrash = false;
    private long sessionStartTimeStamp;
    private MonitorAdUnit() {
        lastAdUnitUsed = new AdUnit();
        lastLoadedAdUnit = new AdUnit();
    }

    /**
     * Builds network, creative id, crash reason and session end time joined by "@"; for example
     * network "n", no creative id and no crash gives "n @-1@-1@-1", with a space before the first
     * "@".
     */
    private String getTrackF(boolean isCrashEnabled){
        StringBuilder stringBuilder =
                new StringBuilder(lastAdUnitUsed.getNetworkServed() == null ? "-1" : lastAdUnitUsed.getNetworkServed())
                        .append(" @")
                        .append(lastAdUnitUsed.getCreativeId() != null ? lastAdUnitUsed.getCreativeId() : "-1");

        if(isCrashEnabled){
            stringBuilder.append("@")
                    .append(crashReason)
                    .append("@")
                    .append(sessionEndTimeStamp);
        }else {
            stringBuilder.append("@").append("-1").append("@").append("-1");
        }
        return stringBuilder.toString();
    }

    /**
     * Joins the per-type load counts followed by click, crash, low-memory and ANR flags; for
     * example counts [3,0,1,2], last event click, no crash, no low memory and an ANR gives
     * "3@0@1@2@1@0@0@1".
     */
    private String getTrackG(int lastEventOccurred){

        // The array comes from DecisionMaker after the first save, so the number of count fields
        // follows its length rather than the initial 4.
        String trackGadUnitLoadSplit = Arrays.stream(this.adUnitsLoadCount)
                .mapToObj(String::valueOf).collect(Collectors.joining("@"));
        String trackGViewBounce = lastEventOccurred == clickEvent ? "1" : "0";
        String trackGSCR = prevSessionCrash ? "1" : "0";
        String trackGLMEN = lowMemoryEnabled ? "1" : "0";
        String trackGANT = !anrTriggered ? "0" : "1";

        return String.join("@", new String[]{trackGadUnitLoadSplit, trackGViewBounce,
                trackGSCR, trackGLMEN, trackGANT});
    }

    // returns two time differences joined by "@", chosen by launch type, crash state, last event and ad type
    private String getTrackO(boolean isCashEnabled,int lastEventOccured, boolean isHardLaunch){
        long trackFcrashTime = lastAdUnitUsed.getLastClickTime();
        long trackFViewTime = lastAdUnitUsed.getLastViewRequestTime();
        long trackFLoadTime = lastAdUnitUsed.getLastLoadTime();
        long trackFCrashTime = lastAdUnitUsed.getLastRevenueReceivedTime();

        // Either time stays -1 when no branch assigns it.
        long trackO_time1 = -1;
        long trackO_time2 = -1;

        if(isHardLaunch){
            if(!isCashEnabled){
                if(lastEventOccured == clickEvent){
                    // Example for a non-banner unit: session start 1000, click 800 and view 700
                    // give "200@100".
                    trackO_time1 = sessionStartTimeStamp - trackFcrashTime;

                    if(lastAdUnitUsed.getMediationAdType() == Mediation.MEDIATION_AD_TYPE_BANNER){
                        trackO_time2 = sessionStartTimeStamp - trackFCrashTime;

                    }else{
                        trackO_time2 = trackFcrashTime - trackFViewTime;
                    }
                }else if(lastEventOccured == viewEvent){
                    if(lastAdUnitUsed.getMediationAdType() != Mediation.MEDIATION_AD_TYPE_BANNER){
                        trackO_time1 = sessionStartTimeStamp - sessionEndTimeStamp;
                    }else{
                        trackO_time1 = sessionStartTimeStamp - sessionEndTimeStamp;
                        if(lastEventOccured == loadEvent){
                            trackO_time2 = sessionEndTimeStamp - trackFLoadTime;
                        }
                    }
                }else{
                    trackO_time1 = sessionStartTimeStamp - sessionEndTimeStamp;
                    trackO_time2 = lastEventOccured == loadEvent
                            ? sessionEndTimeStamp - trackFLoadTime :  -1;
                }
            }else{
                // In the crash path, time1 is always the gap between the crashed session's end and
                // this start.
                trackO_time1 = sessionStartTimeStamp - sessionEndTimeStamp;

                if(lastEventOccured == clickEvent){
                    // With a click last, a banner measures from the click to session end, any
                    // other type from the view.
                    trackO_time2 = lastAdUnitUsed.getMediationAdType() == Mediation.MEDIATION_AD_TYPE_BANNER
                            ? sessionEndTimeStamp - trackFcrashTime
                            : sessionEndTimeStamp - trackFViewTime;
                }else if(lastEventOccured == clickEvent || lastEventOccured == viewEvent){
                    trackO_time2 = lastAdUnitUsed.getMediationAdType() != Mediation.MEDIATION_AD_TYPE_BANNER
                            ? sessionEndTimeStamp - trackFViewTime
                            :  sessionEndTimeStamp;
                }else{
                    trackO_time2 = sessionEndTimeStamp;
                }
            }
        }else{
            // Soft launch: with a click last, a banner measures start minus click time, while
            // other types report click minus view and start minus view.
            if(lastEventOccured == clickEvent){
                if(lastAdUnitUsed.getMediationAdType() == Mediation.MEDIATION_AD_TYPE_BANNER){
                    trackO_time2 = sessionStartTimeStamp - trackFcrashTime;

                }else{
                    trackO_time1 = trackFcrashTime - trackFViewTime;
                    trackO_time2 = sessionStartTimeStamp - trackFViewTime;
                }
            }else if (lastEventOccured == viewEvent && lastAdUnitUsed.getMediationAdType() != Mediation.MEDIATION_AD_TYPE_BANNER){
                trackO_time2 = sessionStartTimeStamp - trackFViewTime;
            }else{
                // With a load last, time2 is how long before the end of the session the last load
                // happened.
                trackO_time1 = sessionStartTimeStamp - sessionEndTimeStamp;
                if(lastEventOccured == loadEvent){
                    trackO_time2 = sessionEndTimeStamp - trackFLoadTime;
                }
            }
        }

        return trackO_time1 +  "@" + trackO_time2 ;
    }
    private String getTrackP(int lastEventOccured){
        // "-1" when no event happened or only a non-native load; "BANNER" for native ad units, else the displayed ad type
        if(lastEventOccured == -1 || (lastEventOccured == 0 && lastAdUnitUsed.getMediationAdType()!= Mediation.MEDIATION_AD_TYPE_BANNER)){
            return "-1";
        }else {
            return lastAdUnitUsed.getMediationAdType() == Mediation.MEDIATION_AD_TYPE_BANNER
                    ? "BANNER" : adTypeDisplayed;
        }

    }


    /**
     * The flag is set first because setAnrFlagValue and sendCrashBounceTracking do nothing while
     * it is false; the ANR flag is written only after the previous value has been read into the
     * restored object.
     */
    public static void enableCrashTracking(){
        isCrashTrackingEnabled = true;
        MonitorAdUnit.loadMonitorAdUnitAndSendTracking();
        MonitorAdUnit.setAnrFlagValue(true);
    }

    public static boolean getAnrFlagValue(){
        // Mode 0 is a private preferences file; the flag reads false if it was never written.
        SharedPreferences prefs = Mediation.getMediationInstance().getMActivity().getSharedPreferences("prefs_mediation", 0);
        return prefs.getBoolean("anr_flag",false);
    }

    public static MonitorAdUnit getMonitorAdUnitObj(){
        if(monitorAdUnitObj == null){
            monitorAdUnitObj = new MonitorAdUnit();
        }

        return monitorAdUnitObj;
    }

    /**
     * A stored snapshot means a previous session saved its state, so it is sent as a hard launch
     * and the store is cleared so it is not sent twice; with no snapshot but a set ANR flag, a
     * bare counter is sent instead.
     */
    public static void loadMonitorAdUnitAndSendTracking(){
        monitorAdUnitObj = MonitorAdUnit.readMonitorAdUnitObjFromStorage();
        if(monitorAdUnitObj != null){
            monitorAdUnitObj.anrTriggered = MonitorAdUnit.getAnrFlagValue();
            monitorAdUnitObj.sendCrashBounceTracking(true);
            MonitorAdUnit.resetMonitorAdUnitStore();
        }else{
            boolean isAnrTriggered = MonitorAdUnit.getAnrFlagValue();
            if(isAnrTriggered){
                MonitorAdUnit.sendNoDataAnrTracking();
            }
        }

        // The new object replaces the restored one so the new session starts with no ad units,
        // times or crash flag.
        monitorAdUnitObj = new MonitorAdUnit();
        MonitorAdUnit.updateDefaultErrorHandler();
    }

    public static MonitorAdUnit readMonitorAdUnitObjFromStorage() {
        try{
            Activity activity = Mediation.getMediationInstance().getMActivity();
            Gson gson = new Gson();
            SharedPreferences prefs = activity.getSharedPreferences("prefs_mediation", 0);
            // An empty string means nothing is stored, because resetMonitorAdUnitStore writes ""
            // rather than removing the key.
            String monitorAdUnitGsonStr = prefs.getString("monitor_ad_unit", "");
            MonitorAdUnit monitorAdUnit = null;


            if(!monitorAdUnitGsonStr.isEmpty()){
                monitorAdUnit = gson.fromJson(monitorAdUnitGsonStr, MonitorAdUnit.class);
            }

            return monitorAdUnit;
        }catch (Exception ex){
            Analytics.logException(ex);

        }

        return null;

    }


    public static void resetMonitorAdUnitStore() {
        Activity activity = Mediation.getMediationInstance().getMActivity();
        SharedPreferences mellaVoGameDataStore =
                activity.getSharedPreferences("prefs_mediation", 0);
        SharedPreferences.Editor editor = mellaVoGameDataStore.edit();
        editor.putString("monitor_ad_unit","");
        // commit writes synchronously, so the cleared value is in place before the fresh session
        // starts saving.
        editor.commit();
    }

    public static void saveMonitorAdUnitObj() {
        if(MonitorAdUnit.isCrashTrackingEnabled){
            // Refreshes the end timestamp, load counts and low-memory state so the stored JSON
            // reflects the moment of saving.
            MonitorAdUnit.updateMonitorAdUnitValues();

            Log.d("DTC","mediation log: crashTracking: saving Monitor AdUnit Obj.");
            Activity activity = Mediation.getMediationInstance().getMActivity();
            SharedPreferences mellaVoGameDataStore =
                    activity.getSharedPreferences("prefs_mediation", 0);
            SharedPreferences.Editor editor = mellaVoGameDataStore.edit();

            Gson gson = new Gson();
            String monitorAdUnitStr = gson.toJson(monitorAdUnitObj);

            Log.d("DTC","mediation log: crashTracking: saving Monitor AdUnit Obj values:" + monitorAdUnitStr);
            editor.putString("monitor_ad_unit",monitorAdUnitStr);
            // commit rather than apply, so the write finishes before a crash handler passes the
            // exception on and the process ends.
            editor.commit();
        }
    }

    public static void sendNoDataAnrTracking(){
        Log.d("DTC","mediation log: crashTracking: Sending tracking for no data ANR");

        Track.trackCounter("ad_crashes_bounce","repeated_anr_occured","","",
                "","","","","");
    }

    public static void setAnrFlagValue(boolean value){
        if(MonitorAdUnit.isCrashTrackingEnabled){
            SharedPreferences prefs = Mediation.getMediationInstance().getMActivity().getSharedPreferences("prefs_mediation", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("anr_flag",value);
            editor.commit();
        }
    }

    /**
     * Each call wraps whatever handler is current, so calling it again chains another wrapper
     * around the earlier one.
     */
    public static void updateDefaultErrorHandler() {
        // Save the default UncaughtExceptionHandler
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Set a custom UncaughtExceptionHandler that stores the crash state before delegating
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            MonitorAdUnit.updateMonitorAdUnitValues();
            // Marks the crash on the live singleton before saving, so the next launch sees
            // prevSessionCrash true and the throwable's text; the save is skipped if crash
            // tracking is off.
            monitorAdUnitObj.setPrevSessionCrashReason(throwable.toString());
            MonitorAdUnit.saveMonitorAdUnitObj();
            System.err.println("Uncaught exception occurred in thread: " + thread.getName());

            // Call the default UncaughtExceptionHandler to allow the system to handle the uncaught exception
            if (defaultUncaughtExceptionHandler != null) {
                defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
            } else {
                // With no previous handler the process is ended here with status 2.
                System.exit(2); // Exit with an error code
            }
        });
    }

    public static void updateMonitorAdUnitValues() {
        monitorAdUnitObj.setSessionEndTimeStamp();
        monitorAdUnitObj.setAdUnitsLoadCount(DecisionMaker.getInstance().getAdUnitsLoadedForAllAdTypes());
        monitorAdUnitObj.lowMemoryEnabled = DeviceInfo.isLowMemory(Mediation.getMediationInstance().getMActivity());
    }

    public boolean getIsSessionCrashFlagEnabled() {
        return prevSessionCrash;
    }

    public int getLastEventOccurred(){
        long lastClickTime = lastAdUnitUsed.getLastClickTime();
        long lastViewTime = lastAdUnitUsed.getLastViewRequestTime();
        long lastLoadTime = lastAdUnitUsed.getLastLoadTime();

        // Ties fall through: equal click and view times newer than the load yield loadEvent, and
        // all three at 0 yield -1.
        if(lastClickTime > lastViewTime && lastClickTime > lastLoadTime) return clickEvent;
        else if(lastViewTime > lastClickTime && lastViewTime > lastLoadTime) return viewEvent;
        else if(lastLoadTime != 0) return loadEvent;
        else return -1;
    }

    public void sendCrashBounceTracking(boolean isHardLaunch){
        if(MonitorAdUnit.isCrashTrackingEnabled){
            // The start time must be set before getTrackO, which subtracts stored times from it.
            setSessionStartTimeStamp();
            int lastEventOccurred = getLastEventOccurred();
            String trackP = getTrackP(lastEventOccurred);
            String trackC =  isHardLaunch ? "hard_launch" : "soft_launch";
            // The restored crash flag decides both the getTrackO branch and whether getTrackF
            // includes the crash reason.
            String trackO = getTrackO(prevSessionCrash, lastEventOccurred, isHardLaunch);
            String trackF = getTrackF(prevSessionCrash);
            String trackG = getTrackG(lastEventOccurred);
            String trackS = lastAdUnitUsed.getName() == null ? "-1" : lastAdUnitUsed.getName();

            Log.d("DTC","mediation log: crashTracking: TrackP: " + trackP);
            Log.d("DTC","mediation log: crashTracking: TrackC: " + trackC);
            Log.d("DTC","mediation log: crashTracking: TrackO: " + trackO);
            Log.d("DTC","mediation log: crashTracking: TrackF: " + trackF);
            Log.d("DTC","mediation log: crashTracking: TrackG: " + trackG);
            Log.d("DTC","mediation log: crashTracking: TrackS: " + trackS);

            Track.trackCounter("ad_crashes_bounce",trackP,trackC,trackO,trackF,trackG,trackS,
                    "","");
        }
    }

    public void setAdTypeDisplayed(String adType){
        adTypeDisplayed = adType;
    }

    public void setAdUnitsLoadCount(int[] adUnitsLoadCount) {
        this.adUnitsLoadCount = adUnitsLoadCount;
    }

    //sets the last ad unit used. @param adUnit.
    public void setLastAdUnitUsed(AdUnit adUnit){
        if(MonitorAdUnit.isCrashTrackingEnabled){
            // Before replacing the current unit, it is kept as lastLoadedAdUnit if it was loaded
            // more recently, and the same object is then shared by both fields.
            if(lastAdUnitUsed.getLastLoadTime() > lastLoadedAdUnit.getLastLoadTime()){
                lastLoadedAdUnit = lastAdUnitUsed;
            }

            lastAdUnitUsed = adUnit;
        }
    }

  //sets the last loaded ad unit @param adUnit
    public void setLastLoadedAdUnit(AdUnit adUnit){
        if(MonitorAdUnit.isCrashTrackingEnabled){
            // While paused, a newer load is only remembered; otherwise it becomes the used unit at
            // once.
            if(Mediation.getMediationInstance().getIsGamePause()){
                // The new unit must be newer than both tracked units, so an older load never
                // replaces a newer one.
                if(adUnit.getLastLoadTime() > lastAdUnitUsed.getLastLoadTime() &&
                        adUnit.getLastLoadTime() > lastLoadedAdUnit.getLastLoadTime()){
                    lastLoadedAdUnit = adUnit;
                }
            }else if(adUnit.getLastLoadTime() > lastAdUnitUsed.getLastLoadTime()){
                this.setLastAdUnitUsed(adUnit);
                lastLoadedAdUnit = adUnit;
            }
        }
    }

    public void setPrevSessionCrashReason(String reason) {
        prevSessionCrash = true;
        crashReason = reason;
    }

    public void setSessionEndTimeStamp(){
        sessionEndTimeStamp = MediationUtil.getCurrentTimestamp();
    }

    public void setSessionStartTimeStamp(){
        sessionStartTimeStamp = MediationUtil.getCurrentTimestamp();
    }

    //syncs the last used and last loaded ad units when mediation resumes
    public void updateAdUnitOnMediationResume(){
        if(MonitorAdUnit.isCrashTrackingEnabled){
            // On resume, a unit loaded during the pause and newer than the used one is promoted;
            // otherwise both fields point to the used unit.
            if(lastLoadedAdUnit.getLastLoadTime() > lastAdUnitUsed.getLastLoadTime()){
                this.setLastAdUnitUsed(lastLoadedAdUnit);
            }else{
                lastLoadedAdUnit = lastAdUnitUsed;
            }
        }
    }
}
