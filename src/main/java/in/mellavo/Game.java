/*
 * Holds one process-wide Game instance whose fields mirror the game state saved as JSON in
 * Cocos2d-x local storage. get() requires setContext() to have run first; it creates the instance
 * lazily and re-reads storage on every call, while getGame() loads only when it first creates the
 * instance. load() reads "wc_native.json", falls back to "wc.json", and marks a first launch when
 * neither exists; init() and onPause() send tracking events based on that flag, and onPause()
 * clears it. Most getters return loaded values unchanged, and a few derive results from
 * colon-separated strings, privacy flags or elapsed timestamps.
 */
package in.mellavo;

import android.content.Context;

import in.mellavo.common.Track;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * Central game class holding the game state read from local storage. This follows a
 * singleton design pattern.
 **/
public class Game {
    /**
     * The shared instance, created by get() and reused by every later get() or getGame() call.
     */
    private static Game game = null;
    private static boolean isGameActive = false;
    /**
     * Set to true by load() only when neither storage key holds data, read by init() and
     * onPause(), and cleared at the end of onPause().
     */
    public static boolean isFirstLaunch = false;
    /**
     * Checked only for null, by get() and isContextSet(); setContext() is the only writer.
     */
    private static Context context = null;

    private int lastLogin = 0;
    private int consecutiveLogins = 0;
    /**
     * Widened from an int, because load() reads "nextNotifTime" with getInt.
     */
    private long notifTime = 0;
    private boolean isPayer = false;
    private long lastPlayedTimeStamp = 0;
    private int lastUnlockedPuzzle = 0;
    private boolean lastUnlockedPuzzleCompleted = false;
    /**
     * Colon-separated keys that line up by position with the colon-separated clues in strClue;
     * getcluefordate() pairs entry i of one with entry i of the other.
     */
    private String strKey = "";
    private String strClue = "";
    /**
     * Rebuilt from strKey on every getcluefordate() call; it holds nothing between calls.
     */
    private List<String> keyList = null;
    private List<String> clueList = null;
    private long userCreatedForNotif;
    private int d0Archive = 0;

    /**
     * Starts at 1, but the key is required by load(), so after a successful load it holds the
     * stored value.
     */
    private int newPurchaseFLow = 1;

    /**
     * Static, so every load() overwrites it for all callers, and it can be read without an
     * instance.
     */
    private static String lastNotifTimestamp = "";

    private int dailyMiniIdForCurrentDay = 0;
    private boolean dailyMiniCompletedForCurrentDay = false;

    private int streakAchievementProximity = 0;
    private int streakAchievementType = 0;

    private int streakPuzzleAchievementProximity = 0;
    private int streakPuzzleAchievementType = 0;

    private int streakWeekAchievementProximity = 0;
    private int streakWeekAchievementType = 0;

    private String mysteryRewardProbability = "";
    private List<String> mysteryRewardProbabilityVariant = null;
    private long lastRewardedVideoTimestamp = 0;
    private long lastRewardedOfferwallTimestamp = 0;
    private long getMysteryW2eCooldown = 0;
    private long installTimeStamp = 0;
    private int mysteryRewardExp = 0;

    private boolean isWeeklyQuestLocked = true;
    private long weeklyQuestStartTime = 0;
    /**
     * Static like lastNotifTimestamp, and assigned by load() from a required key.
     */
    private static int offerwallSaleExp = 0;
    private boolean weeklyQuestCompleted = false;
    private int weeklyQuestExp = 0;

    private boolean isSubscriber = false;

    private boolean privacyPolicyStatus = false;
    private boolean showPrivacyPolicy = false;

    private long weeklyQuestStart = 0;
    private String gameEnv = "";

    private boolean isThirdDpUnlocked = false;
    /**
     * Three colon-separated booleans, indexed by daily puzzle number through
     * getDailyPuzzleViewStatus(); the default reads as all false.
     */
    private String dailyPuzzleViewStatusStr = "false:false:false";

    private long lastDailyBonusGivenTimeStamp = 0;
    private long dbClaimedTimestamp = 0;
    /**
     * Kept as the raw string; nothing in this class parses the two underscore-separated parts.
     */
    private String eligibleForDailyBonusNative = "0_0";
    private int notif_opts_1_exp = 0;
    private String notifJsonDataStr = "";

    private boolean isDwFeatureVisible = false;
    private boolean  allDailyGoalsCompletedDW = false;
    private boolean anyGoalInCompletedStateDW = false;
    private boolean anyGoalAboutToCompleteStateDW = false;
    private int anyGoalAboutToCompletePercentDW = 0;

    private boolean gdprOptedOut = false;

    private boolean w0ContentEligibility = false;
    private boolean dbcEligibility = false; // dbc

    private boolean isPIAPDealRunning = false;
    private boolean isCurrentDealBrewed = false;
    private long pIAPDealStartTS = 0; //piap deal start time
    private int pIAPDealExpireDurationInHrs = 0; //expire time
    private int pIAPdealTimeLeftValueForNotifTrigger = 0; //time remaining for deal expiry
    private long storeVisitedTSWithPIAPDealRunning = 0; //store visited when deal is runnng

    private boolean isInMEOptsVar = false;
    private boolean isUserPlacedInMEOptsLB = false;
    /**
     * Default that remains in effect when stored JSON lacks "meOptsNotifAlarmTime".
     */
    private int meOptsNotifAlarmTime = 21;
    private long meOptsEventEndTimestamp = 0;

    /**
     * Default that remains in effect when stored JSON lacks "seeWrongNotifAlarmTime".
     */
    private int seeWrongNotifAlarmTime = 5;
    private boolean isUserEligibleForW2eRevealLetter = false;
    private boolean eligibleForSSReward = false;
    private long dbcClaimTimeStamp = 0; //dbc ts
    private boolean dbcPopupNotSeenOnce = false; //dbc
    private long installTimeStampDTC = 0;
    private int lastPurchaseTime = 0;
    private String countryCode = "";
    private int notifInfraExp = 0;
    private int showDebugOptions = 0;
    /**
     * Static like lastNotifTimestamp, so the notification texts can read it without an instance.
     */
    private static String weeklyQuestName = "";

    private Game() {
    }

    /**
     * Throws a plain Exception until setContext() has supplied a non-null context. It calls load()
     * on every call, so stored values overwrite the fields each time. Because load() swallows its
     * own failures, the instance comes back even when storage could not be parsed, holding
     * defaults or earlier values for any field that was not reached.
     */
    public static Game get() throws Exception {
        if (context == null) {
            throw new Exception("Game context must be initialized before asking for game object.");
        }
        if (game == null) {
            game = new Game();
        }
        game.load();
        return game;
    }

    /**
     * Reads storage only when no instance exists yet; after that it returns the cached fields
     * without reloading, unlike get(). It still throws when the context is unset and no instance
     * exists.
     */
    public static Game getGame() throws Exception {
        if (game == null) {
            game = get();
        }
        return game;
    }

    public static boolean getIsGameActive() {
        return isGameActive;
    }

    public static String getLastNotifTimestamp() {
        return lastNotifTimestamp;
    }

    public static int getOfferwallSaleExp() {
        return offerwallSaleExp;
    }

    public static String getWeeklyQuestName() {
        return weeklyQuestName;
    }

    /**
     * isFirstLaunch is static, so reading it through game does not dereference the instance. A
     * "first_launch" event carrying the current timestamp and OS version is sent only while the
     * flag is still true, so this should run before onPause() clears it.
     */
    public static void init() {
        if (game.isFirstLaunch) {
            Track.trackCounterImmediate(
                "first_launch",
                "start",
                "",
                "",
                "" + Util.getCurrentTimestamp(),
                Util.getOsVersion(),
                "",
                "",
                ""
            );
        }
    }

    /**
     * Is the current application context set?
     *
     * @return (boolean) Is the current context nonempty?
     */
    public static boolean isContextSet() {
        if (context != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when every required key was read. Required keys use the get* calls, which
     * throw JSONException when a key is missing or has the wrong type. The catch below then
     * records a "crash" counter with the exception text and returns false, and every field after
     * the failing key keeps its previous value. Optional keys are guarded by has(), so their
     * absence changes nothing.
     */
    private boolean load() {
        boolean loaded = false;
        try {
            String jsonStr = Cocos2dxLocalStorage.getItem("wc_native.json");
                JSONObject o;
                // The "wc_native.json" entry takes priority; "wc.json" is consulted only when it
                // is absent, never merged with it.
                if (null != jsonStr) {
                    o = new JSONObject(jsonStr);
                } else {
                    jsonStr = Cocos2dxLocalStorage.getItem("wc.json");

                    if (null != jsonStr) {
                        o = new JSONObject(jsonStr);
                    } else {
                        // nothing stored yet
                        isFirstLaunch = true;
                        // Only this path marks a first launch, and it leaves every field at its
                        // default or previous value.
                        loaded = false;
                        return loaded;
                    }
                }

                // Any missing or mistyped key from here to "offerwallSaleExp" aborts the rest of
                // the load, including all of the optional keys below.
                lastLogin = o.getInt("lastLogin");
                lastPlayedTimeStamp = o.getLong("lastPlayedTimeStamp");
                lastUnlockedPuzzle = o.getInt("lastUnlockedPuzzle");
                lastUnlockedPuzzleCompleted = o.getBoolean("lastUnlockedPuzzleCompleted");
                consecutiveLogins = o.getInt("consecutiveLogins");
                notifTime = o.getInt("nextNotifTime");
                strKey = o.getString("strKey");
                strClue = o.getString("strClue");
                d0Archive = o.getInt("d0_Archive");
                // This key has its own try, so a bad value here is ignored instead of aborting the
                // load, and an absent key leaves the field unchanged.
                try {
                    if (o.has("userCreatedForNotif")) {
                        userCreatedForNotif = o.getLong("userCreatedForNotif");
                    }
                } catch (Exception e) {
                }

                lastNotifTimestamp = o.getString("lastNotifTimestamp");

                newPurchaseFLow = o.getInt("newPurchaseFLow");

                dailyMiniIdForCurrentDay = o.getInt("dailyMiniIdForCurrentDay");
                dailyMiniCompletedForCurrentDay = o.getBoolean("dailyMiniCompletedForCurrentDay");

                streakAchievementProximity = o.getInt("streakAchievementProximity");
                streakAchievementType = o.getInt("streakAchievementType");

                streakPuzzleAchievementProximity = o.getInt("streakPuzzleAchievementProximity");
                streakPuzzleAchievementType = o.getInt("streakPuzzleAchievementType");

                streakWeekAchievementProximity = o.getInt("streakWeekAchievementProximity");
                streakWeekAchievementType = o.getInt("streakWeekAchievementType");

                isPayer = o.getBoolean("isPayer");
                lastRewardedVideoTimestamp = o.getLong("lastRewardedVideoTimestamp");
                lastRewardedOfferwallTimestamp = o.getLong("lastRewardedOfferwallTimestamp");
                getMysteryW2eCooldown = o.getLong("getMysteryW2eCooldown");
                installTimeStamp = o.getLong("installTimeStamp");

                isWeeklyQuestLocked = o.getBoolean("isWeeklyQuestLocked");
                weeklyQuestStartTime = o.getLong("weeklyQuestStartTime");
                weeklyQuestCompleted = o.getBoolean("weeklyQuestCompleted");
                weeklyQuestExp = o.getInt("weeklyQuestExp");

                isSubscriber = o.getBoolean("isSubscriber");
                offerwallSaleExp = o.getInt("offerwallSaleExp");

                // From here on each key is optional: when it is absent, the field keeps its
                // initial default, or on a repeat load the value from an earlier load.
                if (o.has("gameEnv")) {
                    gameEnv = o.getString("gameEnv");
                }

                if (o.has("privacyPolicyStatus")) {
                  privacyPolicyStatus = o.getBoolean("privacyPolicyStatus");
                }

                if (o.has("showPrivacyPolicy")) {
                  showPrivacyPolicy = o.getBoolean("showPrivacyPolicy");
                }

                if (o.has("weeklyQuestStart")) {
                    weeklyQuestStart = o.getLong("weeklyQuestStart");
                }

                if(o.has("isThirdDpUnlocked")) {
                    isThirdDpUnlocked = o.getBoolean("isThirdDpUnlocked");
                }

                if(o.has("dailyPuzzleViewStatus")) {
                    dailyPuzzleViewStatusStr = o.getString("dailyPuzzleViewStatus");
                }

                if(o.has("lastDailyBonusGivenTimeStamp")) {
                    lastDailyBonusGivenTimeStamp = o.getLong("lastDailyBonusGivenTimeStamp");
                }

                if(o.has("dbClaimedTimestamp")) {
                    dbClaimedTimestamp = o.getLong("dbClaimedTimestamp");
                }

                if(o.has("eligibleForDailyBonusNative")) {
                    eligibleForDailyBonusNative = o.getString("eligibleForDailyBonusNative");
                }

                if(o.has("notif_opts_1_exp")) {
                    notif_opts_1_exp = o.getInt("notif_opts_1_exp");
                }

                if(o.has("notifJsonDataStr")) {
                    notifJsonDataStr = o.getString("notifJsonDataStr");
                }

                if(o.has("gdprOptedOut")) {
                    gdprOptedOut = o.getBoolean("gdprOptedOut");
                }

                if(o.has("w0ContentEligibility")) {
                    w0ContentEligibility = o.getBoolean("w0ContentEligibility");
                }

                if(o.has("isDwFeatureVisible")) {
                    isDwFeatureVisible = o.getBoolean("isDwFeatureVisible");
                }

                if(o.has("allDailyGoalsCompletedDW")) {
                    allDailyGoalsCompletedDW = o.getBoolean("allDailyGoalsCompletedDW");
                }

                if(o.has("anyGoalInCompletedStateDW")) {
                    anyGoalInCompletedStateDW = o.getBoolean("anyGoalInCompletedStateDW");
                }

                if(o.has("anyGoalAboutToCompleteStateDW")) {
                    anyGoalAboutToCompleteStateDW = o.getBoolean("anyGoalAboutToCompleteStateDW");
                }

                if(o.has("anyGoalAboutToCompletePercentDW")) {
                    anyGoalAboutToCompletePercentDW = o.getInt("anyGoalAboutToCompletePercentDW");
                }

                //dbc
                if(o.has("eligibleDBC")) {
                    // The stored key is "eligibleDBC", while the getter is getEligibleForDBC().
                    dbcEligibility = o.getBoolean("eligibleDBC");
                }

                if(o.has("eligibleForSSReward")) {
                    eligibleForSSReward = o.getBoolean("eligibleForSSReward");
                }

                //dbc
                if(o.has("dbcClaimTimeStamp")) {
                    dbcClaimTimeStamp = o.getLong("dbcClaimTimeStamp");
                }

                //dbc
                if(o.has("dbcPopupNotSeenOnce")) {
                    dbcPopupNotSeenOnce = o.getBoolean("dbcPopupNotSeenOnce");
                }

                if(o.has("installTimeStampDTC")) {
                    installTimeStampDTC = o.getLong("installTimeStampDTC");
                }

                if(o.has("lastPurchaseTime")) {
                    lastPurchaseTime = o.getInt("lastPurchaseTime");
                }

                if(o.has("isPIAPDealRunning")) {
                    isPIAPDealRunning = o.getBoolean("isPIAPDealRunning");
                }

                if(o.has("isCurrentDealBrewed")) {
                    isCurrentDealBrewed = o.getBoolean("isCurrentDealBrewed");
                }

                if(o.has("pIAPDealStartTS")) {
                    pIAPDealStartTS = o.getLong("pIAPDealStartTS");
                }

                if(o.has("pIAPDealExpireDurationInHrs")) {
                    pIAPDealExpireDurationInHrs = o.getInt("pIAPDealExpireDurationInHrs");
                }

                if(o.has("storeVisitedTSWithPIAPDealRunning")) {
                    storeVisitedTSWithPIAPDealRunning = o.getLong("storeVisitedTSWithPIAPDealRunning");
                }

                if(o.has("pIAPdealTimeLeftValueForNotifTrigger")) {
                    pIAPdealTimeLeftValueForNotifTrigger = o.getInt("pIAPdealTimeLeftValueForNotifTrigger");
                }

                if(o.has("countryCode")) {
                    countryCode = o.getString("countryCode");
                }

                if(o.has("isInMEOptsVar")) {
                    isInMEOptsVar = o.getBoolean("isInMEOptsVar");
                }

                if(o.has("isUserPlacedInMEOptsLB")) {
                    isUserPlacedInMEOptsLB = o.getBoolean("isUserPlacedInMEOptsLB");
                }

                if(o.has("meOptsNotifAlarmTime")) {
                    meOptsNotifAlarmTime = o.getInt("meOptsNotifAlarmTime");
                }

                if(o.has("seeWrongNotifAlarmTime")) {
                    seeWrongNotifAlarmTime = o.getInt("seeWrongNotifAlarmTime");
                }

                if(o.has("isUserEligibleForW2eRevealLetter")) {
                    isUserEligibleForW2eRevealLetter = o.getBoolean("isUserEligibleForW2eRevealLetter");
                }

                if(o.has("mysteryRewardExp")) {
                    mysteryRewardExp = o.getInt("mysteryRewardExp");
                }

                if(o.has("mysteryRewardProbability")) {
                    mysteryRewardProbability = o.getString("mysteryRewardProbability");
                }

                if(o.has("notifInfraExp")) {
                    notifInfraExp = o.getInt("notifInfraExp");
                }

                if(o.has("showDebugOptions")) {
                    showDebugOptions = o.getInt("showDebugOptions");
                }

                if(o.has("weeklyQuestName")) {
                    weeklyQuestName = o.getString("weeklyQuestName");
                }

                if(o.has("eventEndTimestamp")) {
                    // The stored key "eventEndTimestamp" feeds meOptsEventEndTimestamp, which
                    // getMeOptsCurrEventEndTS() returns.
                    meOptsEventEndTimestamp = o.getLong("eventEndTimestamp");
                }

                // Reached only when no required read threw.
                loaded = true;
        } catch (Exception ex) {
            loaded = false;
            // Any parse or type failure is reported as a counter event rather than rethrown, so
            // get() callers cannot tell a failed load from a successful one.
            Track.trackCounterNative(
                    "local",
                    "crash",
                    ex.toString(),
                    "",
                    "",
                    "",
                    "",
                    "",
                    ""
            );
        }

        return loaded;
    }

    public static void onPause() {
        // Like init(), this reads the static flag through the instance reference, so no instance
        // is needed for the check.
        if(game.isFirstLaunch){
            Track.trackCounterImmediate(
                "minimize",
                "start",
                "",
                "",
                "" + Util.getCurrentTimestamp(),
                Util.getOsVersion(),
                "",
                "",
                ""
            );
        }

        // Cleared unconditionally, so only the first pause after a launch with no stored data
        // sends "minimize", and later init() calls no longer send "first_launch".
        isFirstLaunch = false;
    }

    /**
     * Must be called before get() or getGame(), which throw while this is still null.
     */
    public static void setContext(Context context) {
        Game.context = context;
    }

    /**
     * Sets the boolean for whether the game is currently running or currently stopped.
     *
     * @param isGameActive
     *            (boolean) If true, the game is currently running.
     */
    public static void setIsGameActive(boolean isGameActive) {
        Game.isGameActive = isGameActive;
    }

    public boolean getAllDailyGoalsCompletedDW() {
        return allDailyGoalsCompletedDW;
    }

    public int getAnyGoalAboutToCompletePercentDW(){
        return anyGoalAboutToCompletePercentDW;
    }

    public boolean getAnyGoalAboutToCompleteStateDW() {
        return anyGoalAboutToCompleteStateDW;
    }

    public boolean getAnyGoalInCompletedStateDW() {
        return anyGoalInCompletedStateDW;
    }

    public int getConsecutiveLogins() {
        return consecutiveLogins;
    }

    public String getCountryCode(){
        return countryCode;
    }

    public int getD0Archive(){
        return d0Archive;
    }

    public boolean getDBCPopupNotSeenOnce(){
        return dbcPopupNotSeenOnce;
    }

    public boolean getDailyMiniCompletedForCurrentDay() {
        return dailyMiniCompletedForCurrentDay;
    }

    public int getDailyMiniIdForCurrentDay() {
        return dailyMiniIdForCurrentDay;
    }

    public boolean getDailyPuzzleViewStatus(int dailyPuzzleNumber) {
        // For example, "true:false:false" with dailyPuzzleNumber 0 gives true and with 1 gives
        // false. An index at or beyond the number of entries throws IndexOutOfBoundsException.
        // Boolean.parseBoolean returns false for any text other than "true" in any letter case.
        List<String> daiyPuzzleViewStatusList = Arrays.asList(dailyPuzzleViewStatusStr.split(":"));
        return Boolean.parseBoolean(daiyPuzzleViewStatusList.get(dailyPuzzleNumber));
    }

    public long getDbClaimedTimestamp(){
        return dbClaimedTimestamp;
    }

    public boolean getEligibleForDBC(){
        return dbcEligibility;
    }

    public String getEligibleForDailyBonusNative() {
        return eligibleForDailyBonusNative;
    }

    public boolean getEligibleForSSReward(){
        return eligibleForSSReward;
    }

    public String getGameEnv() {
        return gameEnv;
    }

    public long getInstallTimeStamp() {
        return installTimeStamp;
    }

    public long getInstallTimeStampDTC(){
        return installTimeStampDTC;
    }

    public boolean getIsCurrentDealBrewed() {
        return isCurrentDealBrewed;
    }

    public boolean getIsDwFeatureVisible() {
        return isDwFeatureVisible;
    }

    public boolean getIsInMEOptsVar(){
        return isInMEOptsVar;
    }

    public boolean getIsPIAPDealRunning() {
        return isPIAPDealRunning;
    }

    public boolean getIsPayer() {
        return isPayer;
    }

    public String getIsSubscriber() {
        // Returns the flag as the string "1" or "0", not as a boolean.
        return isSubscriber ? "1" : "0";
    }

    public boolean getIsThirdDPUnlocked() {
        return isThirdDpUnlocked;
    }

    public boolean getIsUserEligibleForW2eRevealLetter(){
        return isUserEligibleForW2eRevealLetter;
    }

    public boolean getIsUserPlacedInMEOptsLB() {
        return isUserPlacedInMEOptsLB;
    }

    public boolean getIsWeeklyQuestLocked() {
        return isWeeklyQuestLocked;
    }

    public long getLastDailyBonusGivenTimeStamp() {
        return lastDailyBonusGivenTimeStamp;
    }

    public int getLastLogin() {
        return lastLogin;
    }

    public long getLastPlayedTimeStamp() {
        return lastPlayedTimeStamp;
    }

    public int getLastPurchaseTime(){
        return lastPurchaseTime;
    }

    public int getLastUnlockedPuzzle() {
        return lastUnlockedPuzzle;
    }

    public boolean getLastUnlockedPuzzleCompleted() {
        return lastUnlockedPuzzleCompleted;
    }

    public long getMeOptsCurrEventEndTS(){
        return meOptsEventEndTimestamp;
    }

    public int getMeOptsNotifAlarmTime() { return meOptsNotifAlarmTime; }

    public int getNotifInfraExp() {
        return notifInfraExp;
    }

    public String getNotifJsonDataStr() {
        return notifJsonDataStr;
    }

    public int getNotifOptsExp(){
        return 1;
    }

    public long getNotifTime() {
        return notifTime;
    }

    public int getPIAPDealExpireDurationInHrs() {
        return pIAPDealExpireDurationInHrs;
    }

    public long getPIAPStartTime() {
        return pIAPDealStartTS;
    }

    public boolean getPrivacyPolicyStatus() {
        // A GDPR opt-out forces false whatever the other two flags hold. Otherwise either flag is
        // enough: status false with show true returns true.
        if(gdprOptedOut) {
            return false;
        } else {
            return privacyPolicyStatus || showPrivacyPolicy;
        }
    }

    public String getProbabilityForMysteryReward(int indexVal) {
        // Splits on ':' and keeps the result in mysteryRewardProbabilityVariant until the next
        // call. An indexVal outside the split list throws IndexOutOfBoundsException.
        mysteryRewardProbabilityVariant = Arrays.asList(mysteryRewardProbability.split(":"));
        return mysteryRewardProbabilityVariant.get(indexVal);
    }

    /**
     * Returns -1 when no bucket applies, 0 for payers, or a non-payer bucket from 1 to 6 chosen by
     * the first matching check. The 86400 constant, marked as 24 hours, shows the timestamps are
     * in seconds. Example: a non-payer whose last video reward is older than
     * getMysteryW2eCooldown, whose last offerwall reward was 10 days ago, and who installed 7 days
     * ago (604800 s, above 432000 and at most 864000) gets 4.
     */
    public int getProbabilityIndex(){
        long currTs = Util.getCurrentTimestamp();
        boolean isUsdGt2PerWeek = (currTs - installTimeStamp) < 86400 ? true : false;  // in 24 hrs

        // Within the first day after install, or while mysteryRewardExp is 0, every user gets -1,
        // payers included.
        if(mysteryRewardExp == 0 || isUsdGt2PerWeek){
            return -1;
        }

        if(isPayer){
            return 0;
        } else{  // non-payer bucket
            // Both rewards being recent must be tested before either one alone; without this order
            // the user would get 1 or 2 instead of -1. The offerwall window is 4 days, 345600
            // seconds.
            if((currTs - lastRewardedVideoTimestamp) <= getMysteryW2eCooldown &&
                    ((currTs - lastRewardedOfferwallTimestamp) <= 60 * 60 * 24 * 4)){
                return -1;
            } else if((currTs - lastRewardedVideoTimestamp) <= getMysteryW2eCooldown){
                return 1;
            } else if((currTs - lastRewardedOfferwallTimestamp) <= 60 * 60 * 24 * 4){
                return 2;
            } else if((currTs - installTimeStamp) <= 60 * 60 * 24 * 5){
                return 3;
            } else if((currTs - installTimeStamp) > 60 * 60 * 24 * 5 &&
                        (currTs - installTimeStamp) <= 60 * 60 * 24 * 10){
                return 4;
            } else if((currTs - installTimeStamp) > 60 * 60 * 24 * 10 &&
                    (currTs - installTimeStamp) <= 60 * 60 * 24 * 20){
                return 5;
            } else{
                // Bucket 6 covers installs more than 20 days (1728000 s) old.
                return 6;
            }
        }
    }

    public int getShowDebugOptions() {
        return showDebugOptions;
    }

    public int getSeeWrongNotifAlarmTime(){
        return seeWrongNotifAlarmTime;
    }

    public long getStoreVisitedTSWithPIAPDealRunning(){
        return storeVisitedTSWithPIAPDealRunning;
    }

    public int getStreakAchievementProximity() {
        return streakAchievementProximity;
    }

    public int getStreakAchievementType() {
        return streakAchievementType;
    }

    public int getStreakPuzzleAchievementProximity() {
        return streakPuzzleAchievementProximity;
    }

    public int getStreakPuzzleAchievementType() {
        return streakPuzzleAchievementType;
    }

    public int getStreakWeekAchievementProximity() {
        return streakWeekAchievementProximity;
    }

    public int getStreakWeekAchievementType() {
        return streakWeekAchievementType;
    }

    public long getTimeStampOfDBCLastClaim(){
        return dbcClaimTimeStamp;
    }

    public long getUserCreatedForNotif(){
        return userCreatedForNotif;
    }

    public int getValueOfDealTimeLeftForNotifToTrigger() {
        return pIAPdealTimeLeftValueForNotifTrigger;
    }

    public boolean getW0ContentEligibility() {
        return w0ContentEligibility;
    }

    public long getWeekStartTime() {
        return weeklyQuestStart;
    }

    public boolean getWeeklyQuestCompleted() {
        return weeklyQuestCompleted;
    }

    public int getWeeklyQuestExp() {
        return weeklyQuestExp;
    }

    public long getWeeklyQuestStartTime() {
        return weeklyQuestStartTime;
    }

    /**
     * Searches strKey's entries in order for an exact match with dateSelected and returns the clue
     * at the same position, or "" when there is no match. Example: strKey "a:b" and strClue "x:y"
     * with dateSelected "b" stops at i = 1 and returns "y". String.split drops trailing empty
     * entries, so the clue list can be shorter than the key list; a match past its end throws
     * IndexOutOfBoundsException. A null dateSelected throws NullPointerException.
     */
    public String getcluefordate(String dateSelected) {
        keyList = Arrays.asList(strKey.split(":"));
        clueList = Arrays.asList(strClue.split(":"));
        int i = 0;
        while (i < keyList.size()) {
            if (keyList.get(i).toString().equals(dateSelected.toString())) {
                break;
            }
            i++;
        }
        // An i equal to the list size means the loop ran to the end without a match.
        String currentParam = (i == keyList.size()) ? "" : clueList.get(i);
        return currentParam;
    }

    /**
     * Returns the stored int itself rather than a boolean, and 1 before any successful load has
     * replaced the default.
     */
    public int isNewPurchaseFlowEnabled() {
        return newPurchaseFLow;
    }
}
