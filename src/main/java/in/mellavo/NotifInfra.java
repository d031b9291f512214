/*
 * Plans local notification times for a new user's first two days from a colon-separated runtime
 * config and a list of integer user codes. setUserBasedOnAction resets the shared state, loads the
 * config into the static timing fields and fills typeOfUser. getTimeForNotifBasedOnUserAction then
 * turns each code into a (millisecond timestamp, code) pair. getExactNotifTime keeps times between
 * today's 07:30 and 23:00 and sends the rest to rolling morning slots that advance by d1NotifGap
 * minutes. Day boundaries come from the user creation value in Game and are cached in static
 * fields, so every caller shares one schedule state and the two calls must run in that order.
 */
package in.mellavo;

import android.util.Log;
import android.util.Pair;

import in.mellavo.common.Analytics;
import in.mellavo.common.PSRuntime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class NotifInfra {

    /**
     * Default config used when no runtime string can be loaded. Segment 0 holds three hour offsets
     * split by underscores, and loadNotifInfraRuntime reads segments 1, 2, 5, 6 and 9 as the other
     * settings. Traced: "1_4_12" gives 1, 4 and 12 hours, and segment 9 gives a 60-minute gap.
     */
    public static String notifInfraRuntime = "1_4_12:3:3:50:50:60:20:20:20:60";
    /**
     * Offset in seconds, not hours. getExactNotifTime recognises it by equality with this value,
     * and the runtime string does not overwrite it.
     */
    public static int notifInfraTime1 = 60;
    public static int notifInfraTime2 = 1;
    public static  int notifInfraTime3 = 4;
    public static int notifInfraTime4 = 12;
    /**
     * Minutes between consecutive notifications redirected into the same sequence of morning
     * slots.
     */
    public static int d1NotifGap = 60;
    public static int notifInfraDMProgress = 60;
    public static int notifInfraLessCoin = 20;
    /**
     * Set by getTimeBySubType so that time2, time3 and time4 are each handed out once per planning
     * pass; emptyUserInfoArray clears them.
     */
    public static boolean isTime2NotifSet = false;
    public static boolean isTime3NotifSet = false;
    public static boolean isTime4NotifSet = false;
    /**
     * When true, each later entry in the same pass that stays before today's 23:00 cutoff is also
     * sent to today's morning slots; reset at the start of getTimeForNotifBasedOnUserAction.
     */
    public static boolean isAnyMorningNotifRedirected = false;

    /**
     * Creation value last used to compute d0endTimestamp, in the unit Game returns before the
     * multiplication by 1000; a changed value forces a new end of day 0.
     */
    public static long userCreatedForNotifTimeStamp = 0;

    /**
     * Filled by setUserBasedOnAction and read by getTimeForNotifBasedOnUserAction. Codes keep the
     * order they were given, with 33 last when it is added.
     */
    public static List<Integer> typeOfUser = new ArrayList<>();

    public static int maxNotifForDay = 3;
    public static int maxNotifInTray = 3;
    /**
     * Cached 23:00 of the creation day in milliseconds; zero means it has not been computed yet.
     */
    public static long d0endTimestamp = 0;
    public static long d1endTimestamp = 0;
    /**
     * Today's 23:00 cutoff, refreshed on each getExactNotifTime call.
     */
    public static long lastNotifOfDayTime = 0;
    /**
     * Rolling slot pointers. The getters reset them when they are zero or fall behind today's
     * 07:30, and each redirect moves them on by d1NotifGap minutes.
     */
    public static long firstNotifOfDayTimeToday = 0;
    public static long firstNotifOfDayTimeNextDay = 0;

    /**
     * Example: a user created on day 0 who asks during day 0 gets a next-day slot of day 1 07:30,
     * before day 1 23:00, so 33 can be added. Asking on day 1 gives day 2 07:30, past the end, so
     * it cannot. setUserBasedOnAction resets the next-day slot first, so this check sees a fresh
     * 07:30 value.
     */
    public static  boolean getIsEligibleForUser6() {
        return isEligibleForD0D1Notif() && (getFirstNotifOfNextDayTime()< getD1EndTimeStamp());
    }

    /**
     * True only while the experiment is 1 or 2 and the end of day 1 (23:00 on the day after
     * creation) is still in the future.
     */
    public static boolean isEligibleForD0D1Notif(){
        return (isEligibleForNotifInfra() && getD1EndTimeStamp() > Util.getCurrentTimestampMs());
    }

    public static boolean isEligibleForNotifInfra(){
        int exp = getNotifInfraExperiment();
        return exp == 1 || exp == 2;
    }

    /**
     * Reads the experiment number from the Game singleton; any value other than 1 or 2 makes the
     * user ineligible.
     */
    public static int getNotifInfraExperiment() {
        Game game = null;
        try {
            game = Game.get();
        } catch (Exception ex) {
        }
        return  game.getNotifInfraExp();
    }

    /**
     * Stores 23:00 of the current day as the cutoff after which getExactNotifTime moves a time to
     * the next morning.
     */
    public static void lastNotifForDayTime(){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Util.getCurrentTimestampMs());
        setCalendarTime(cal, 23, 0, 0, 0);
        lastNotifOfDayTime = cal.getTimeInMillis();
    }

    public static void setFirstNotifOfNextDayTime(long timestamp){
        firstNotifOfDayTimeNextDay = timestamp;

    }

    public static void setFirstNotifForDayTimeToday(long timestamp){
        firstNotifOfDayTimeToday = timestamp;
    }

    //gets first notification slot of the next day (07:30)
    public static long getFirstNotifOfNextDayTime(){

        // Zero marks the slot as unset, and emptyUserInfoArray sets that at the start of each
        // pass. The first call then fixes the slot at 07:30 tomorrow, and later redirects advance
        // it.
        if(firstNotifOfDayTimeNextDay == 0){
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Util.getCurrentTimestampMs());
            cal.add(Calendar.DATE, 1);
            setCalendarTime(cal, 7, 30, 0, 0);
            setFirstNotifOfNextDayTime(cal.getTimeInMillis());
        }
            return firstNotifOfDayTimeNextDay;
    }

    public static long getFirstNotifOfDayTimeToday(){

        // Unlike the next-day slot, this pointer is not cleared per pass. It carries over between
        // passes on the same day and resets to today's 07:30 only once it falls behind that time;
        // for example, yesterday's 08:30 is replaced.
        if(firstNotifOfDayTimeToday < getFirstNotifTriggeredTime()){
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Util.getCurrentTimestampMs());
            setCalendarTime(cal, 7, 30, 0, 0);
            setFirstNotifForDayTimeToday(cal.getTimeInMillis());
        }
        return firstNotifOfDayTimeToday;
    }


    /**
     * Today's 07:30 in milliseconds, the lower bound below which a planned time is pulled into the
     * morning slots.
     */
    public static long getFirstNotifTriggeredTime(){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Util.getCurrentTimestampMs());
        setCalendarTime(cal, 7, 30, 0, 0);
        return cal.getTimeInMillis();
    }

    /**
     * If the first read gives null, loads PSRuntime once and retries; if the result is still null,
     * the default string is used.
     */
    public static void loadNotifInfraRuntime() {

        String runtimeString = getNotifInfraRuntime();
        if(runtimeString == null){
            loadPsRuntime();
            runtimeString = getNotifInfraRuntime();
        }
        runtimeString = runtimeString == null ? notifInfraRuntime : runtimeString;
        String[] runtimeData =  runtimeString.split(":");
        // Fields are set in order, so a short string keeps what parsed before the failure. For
        // "2_5_10:4:2", the three offsets, 4 and 2 are set, then index 5 throws and the remaining
        // fields keep their earlier values.
        try {
            notifInfraTime2 = Integer.parseInt(runtimeData[0].split("_")[0]);
            notifInfraTime3 = Integer.parseInt(runtimeData[0].split("_")[1]);
            notifInfraTime4 = Integer.parseInt(runtimeData[0].split("_")[2]);
            maxNotifForDay = Integer.parseInt(runtimeData[1]);
            maxNotifInTray = Integer.parseInt(runtimeData[2]);
            notifInfraDMProgress = Integer.parseInt(runtimeData[5]);
            notifInfraLessCoin = Integer.parseInt(runtimeData[6]);
            d1NotifGap = Integer.parseInt(runtimeData[9]);
        } catch (Exception ex){
            Log.i("DTC", "notifs : Exception fetching runtimes: "+ ex);
        }
        Log.i("DTC", "notifs: runtime value Check 2:" + notifInfraTime2 +": 3 :"+notifInfraTime3+": 4 :" + notifInfraTime4+" Gap: "+d1NotifGap);
    }

    /**
     * Experiment 2 reads key notifInfra_2 and any other value reads notifInfra_1. Any exception is
     * logged and turned into null so that the caller can fall back.
     */
    public static String getNotifInfraRuntime(){
        try {
            return getNotifInfraExperiment() == 2 ? PSRuntime.getRawRuntimeString("notifInfra_2") : PSRuntime.getRawRuntimeString("notifInfra_1");
        } catch (Exception ex){
            Analytics.logException(ex);
            return null;
        }
    }

    public static void loadPsRuntime(){
        try{
            PSRuntime.load();
        } catch (Exception ex){
            Analytics.logException(ex);
        }
    }

    /**
     * Changes only the time of day, in the calendar's own time zone; the date stays as it is.
     */
    public static void setCalendarTime(Calendar cal, int hour, int minute, int sec, int millisecond){
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, sec);
        cal.set(Calendar.MILLISECOND, millisecond);
    }

    /**
     * Starts a planning pass and must run before getTimeForNotifBasedOnUserAction. Codes already
     * in the user's clicked list are skipped, so "24:28" with 28 clicked keeps only 24.
     */
    public static void setUserBasedOnAction(String typeOfAction) {
        //first clearing data for notifs
        emptyUserInfoArray();
        loadNotifInfraRuntime();
        String[] typeOfUserFromJS = typeOfAction.split(":");
        List<Integer> userClickedNotifs = Util.getUserNotifClickInfo();
        //fetching user from js side
        try {
            for (int i = 0; i < typeOfUserFromJS.length; i++) {
                if(!userClickedNotifs.contains(Integer.parseInt(typeOfUserFromJS[i]))) {
                    typeOfUser.add(Integer.parseInt(typeOfUserFromJS[i]));
                }
            }
            //  at last adding user 6
            if (getIsEligibleForUser6() && !userClickedNotifs.contains(33)) {
                typeOfUser.add(33);
            }
        }catch (Exception ex){
            Log.i("DTC", "notifs: error in fetching user from js side");
        }
    }

    /**
     * Moves a time past the first two days. Times already after d1End come back unchanged. With
     * d0End at day 0 23:00 and d1End at day 1 23:00, day 0 20:00 becomes day 1 20:00; without the
     * first-slot check it is then pushed on to day 2 20:00.
     */
    public static long settingDefaultNotifTime(long timeStamp, boolean checkFirstNotifTime) {
        long d0EndTimeStamp = getD0EndTimeStamp();
        long d1EndTimeStamp = getD1EndTimeStamp();
        if (timeStamp > d1EndTimeStamp) {
            return timeStamp;
        }
        if (timeStamp < d0EndTimeStamp) {
            timeStamp += 86400000L;
        }
        if (!checkFirstNotifTime) {
            // push the time past the end of day 1, a day at a time
            while (timeStamp <= d1EndTimeStamp) {
                timeStamp += 86400000L;
            }
            return timeStamp;
        }
        // the 07:30 slot of the next day is already moved on, so shift by one more day
        return !compareTime(getFirstNotifOfNextDayTime(), 7, 30) ? timeStamp + 86400000L : timeStamp;
    }

    /**
     * Maps an incoming code to another code: for example, 28 or 29 become 33, and 34 or 35 become
     * 29. 36 and 37 map to themselves, and any unlisted code maps to 30.
     */
    public static int getTypeOfUser(int userType){
        switch (userType){
            case 23:
            case 24:
            case 25:
                return 23;
            case 26:
            case 27:
                return 24;
            case 28:
            case 29:
                return 33;
            case 30:
            case 31:
                return 26;
            case 32:
                return 27;
            case 33:
                return 28;
            case 34:
            case 35:
                return 29;
            case 36:
                return 36;
            case 37:
                return 37;
            default:
                return 30;
        }
    }

    /**
     * Returns an offset for a code, or -1. Code 23 always gets time1, while the other groups get
     * time2, time3 or time4 only the first time in a pass. With codes 25 and 27, only 25 gets 4
     * hours; 27 gets -1 and the caller drops it. Unlisted codes return -1 without setting a flag.
     */
    public static int getTimeBySubType(int subType) {
        int time = -1;
        switch (subType) {
            case 23:
                time = notifInfraTime1;
                break;
            case 24:
            case 26:
                if (!isTime2NotifSet) {
                    time = notifInfraTime2;
                }
                isTime2NotifSet = true;
                break;
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 34:
                if (!isTime3NotifSet) {
                    time = notifInfraTime3;
                }
                isTime3NotifSet = true;
                break;
            case 32:
            case 35:
                if (!isTime4NotifSet) {
                    time = notifInfraTime4;
                }
                isTime4NotifSet = true;
                break;
        }
        return time;
    }

    public static long getUser6TimeStamp() {
        // user 6 gets the notification at 19:00 of the next day
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Util.getCurrentTimestampMs());
        cal.add(Calendar.DATE, 1);
        setCalendarTime(cal, 19, 0, 0, 0);
        return cal.getTimeInMillis();
    }


    /**
     * Converts Game's creation value to milliseconds and falls back to the current time when it is
     * zero. 23:00 of that day is cached and recomputed only when the cache is zero or the creation
     * value changes. With a zero creation value, it stays fixed at the day of the first call.
     */
    public static long getD0EndTimeStamp() {
        Game game = null;
        try {
            game = Game.get();
        } catch (Exception ex) {
        }

        if (d0endTimestamp == 0 || userCreatedForNotifTimeStamp != game.getUserCreatedForNotif() ) {
            long userCreatedForNotifTimeStamp1 = (game.getUserCreatedForNotif()*1000L);
            userCreatedForNotifTimeStamp = game.getUserCreatedForNotif();
            Log.i("DTC","notifs : d0endTimestamp  2:" +userCreatedForNotifTimeStamp1);
            userCreatedForNotifTimeStamp1 = userCreatedForNotifTimeStamp1 == 0 ? Util.getCurrentTimestampMs() : userCreatedForNotifTimeStamp1;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(userCreatedForNotifTimeStamp1);
            setCalendarTime(cal, 23, 0, 0, 0);
            d0endTimestamp = cal.getTimeInMillis();
        }
        Log.i("DTC","notifs : d0endTimestamp:" +d0endTimestamp);
        return d0endTimestamp;
    }

    private static long d1BaseD0Timestamp = 0;

    /**
     * One calendar day after the end of day 0, cached after the first call; a zero value or a
     * changed end of day 0 triggers a new computation.
     */
    public static long getD1EndTimeStamp() {
        // Reading the end of day 0 first lets a changed creation time flow through, and
        // d1BaseD0Timestamp records which value the cache was built from. Adding one calendar date
        // keeps the 23:00 wall time rather than adding a fixed 24 hours.
        long d0End = getD0EndTimeStamp();
        if (d1endTimestamp == 0 || d1BaseD0Timestamp != d0End) {
            d1BaseD0Timestamp = d0End;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(d0End);
            cal.add(Calendar.DATE, 1);
            d1endTimestamp = cal.getTimeInMillis();
        }
        return d1endTimestamp;
    }


    public static int getD1NotifGap() {
       return  d1NotifGap;
    }

    /**
     * Builds the pairs in typeOfUser order. Code 33 gets tomorrow 19:00; other codes get their
     * runtime offset through getExactNotifTime, and codes with no offset are left out. An
     * exception stops the loop and returns the pairs built so far.
     */
    public static Vector<Pair<Long, Integer>> getTimeForNotifBasedOnUserAction(){
        isAnyMorningNotifRedirected = false;
        Vector<Pair<Long, Integer>> dataFromShared = new Vector<Pair<Long, Integer>>();
        try {
            for (int i = 0; i < typeOfUser.size(); i++) {
                int timeFromRuntime;
                int type = typeOfUser.get(i);
                if (type == 33) {
                    dataFromShared.add(new Pair<Long, Integer>(getUser6TimeStamp(), type));
                } else {
                    timeFromRuntime = getTimeBySubType(type);
                    if (timeFromRuntime != -1) {
                        dataFromShared.add(new Pair<Long, Integer>(getExactNotifTime(timeFromRuntime), type));
                    }
                }
            }
        }catch (Exception ex){
            Log.i("DTC", "notifs: error in geting time for user from js side"+ex);
        }
        return dataFromShared;
    }

    /**
     * Adds the offset to the current time and fits the result into today's window. At 21:00 with 4
     * hours, 01:00 passes 23:00 and becomes tomorrow 07:30, and the next-day slot moves to 08:30
     * with a 60-minute gap. At 03:00 with 1 hour, 04:00 is before today's 07:30 and takes that
     * slot instead.
     */
    public static long getExactNotifTime(int timeFromSharedPrefs){
        long timeStampNotif;
        // Refreshes today's 23:00 cutoff before the comparison below uses it.
        lastNotifForDayTime();
        // time1 is taken in seconds, the other times in hours
        timeStampNotif =  timeFromSharedPrefs == notifInfraTime1 ? Util.getCurrentTimestamp() + timeFromSharedPrefs : Util.getCurrentTimestamp() + timeFromSharedPrefs * 3600;
        // The sum is in seconds; this converts it to milliseconds to match the calendar values.
        timeStampNotif*=1000;
        // if scheduled time is greater than last notif of this day, then schedule at next day's morning time
        if(timeStampNotif >= lastNotifOfDayTime) {
            timeStampNotif = getFirstNotifOfNextDayTime();
            setFirstNotifOfNextDayTime(timeStampNotif + getD1NotifGap() * 60 * 1000);
        }
        // if scheduled time is before today's morning time (or a morning notif was already redirected), then schedule in today's morning slots
        else if((timeStampNotif <= getFirstNotifTriggeredTime()) || isAnyMorningNotifRedirected){
            // Once set, later times in the pass that stay before 23:00 take the next today slot
            // instead of their own time.
            isAnyMorningNotifRedirected = true;
            timeStampNotif = getFirstNotifOfDayTimeToday();
            setFirstNotifForDayTimeToday(timeStampNotif + getD1NotifGap()*60*1000);
        }
        return timeStampNotif;
    }

    /**
     * Resets the per-pass state: the code list, the three offset flags and the next-day slot.
     * Today's slot and the cached day ends are kept.
     */
    public static void emptyUserInfoArray(){
        typeOfUser.clear();
        setFirstNotifOfNextDayTime(0);
        isTime2NotifSet = false;
        isTime3NotifSet = false;
        isTime4NotifSet = false;
    }

    /**
     * Compares only hour and minute in the default time zone; the date and seconds are ignored.
     */
    public static boolean compareTime(long timeStamp, int expectedHour, int expectedMin){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        return  (cal.get(Calendar.HOUR_OF_DAY) == expectedHour) && (cal.get(Calendar.MINUTE) == expectedMin);
    }

    /**
     * Codes outside the seven listed give "default_user".
     */
    public static String typeOfUserTracking(int userType){
        switch(userType){
            case 23:
                return "User_1";
            case 24:
                return "User_2";
            case 33:
                return "User_3";
            case 26:
                return "User_4";
            case 27:
                return "User_5";
            case 28:
                return "User_6";
            case 29:
                return "User_7";
            default:
                return "default_user";
        }
    }

    /**
     * Groups codes as getTimeBySubType does, labelling them "1" to "4", with 33 as "5" and 36 and
     * 37 as morning and evening. Any other code gives an empty string.
     */
    public static String trackNotifType(int type){
        String trackingNotifType = "";
        switch(type) {
            case 23:
                trackingNotifType =  "1";
                break;
            case 24:
            case 26:
                trackingNotifType =  "2";
                break;
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 34:
                trackingNotifType =  "3";
                break;
            case 32:
            case 35:
                trackingNotifType =  "4";
                break;
            case 33:
                trackingNotifType =  "5";
                break;
            case 36:
                trackingNotifType =  "morning";
                break;
            case 37:
                trackingNotifType = "evening";
                break;
        }
        return trackingNotifType;
    }

}
