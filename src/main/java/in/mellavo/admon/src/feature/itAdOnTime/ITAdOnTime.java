/*
 * Decides when to ask the game to show a timed interstitial ad, and drives this with a single
 * delayed task on a main-thread Handler. Two gates must both be open before anything is scheduled.
 * The first is initDone, set once the feature is enabled and a runtime config loads. The second is
 * canSendFeatureStatusToGame, set by updateFeatureFlagToGame, and whichever gate opens second
 * starts initFeatureFlow. Each schedule records its delay and start time, so onAppPause can save
 * the unused cooldown to shared preferences and later scheduling can read it back. Delays are in
 * seconds and become milliseconds only when posted.
 */
package in.mellavo.admon.src.feature.itAdOnTime;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.controller.TrackingHandler;
import in.mellavo.admon.src.feature.forceCloseAds.ForceCloseAds;
import in.mellavo.admon.src.model.FileManager;
import in.mellavo.admon.src.supplemental.MediationUtil;

public class ITAdOnTime {
    private final ITAdOnTimeRuntime itAdOnTimeRuntime;
    private Handler handler;

    private boolean initDone = false;
    private boolean isInitAttempted = false;

    /**
     * Delay of the task now posted and the timestamp when it was posted; onAppPause subtracts the
     * elapsed time from the delay. Both stay -1 until the first schedule.
     */
    private long currCooldownVal = -1;
    private long lastItScheduleTime = -1;

    private boolean canSendFeatureStatusToGame = false;

    public ITAdOnTime() {
        itAdOnTimeRuntime = new ITAdOnTimeRuntime();
    }

    private boolean loadRuntime() {
        String runtime1 = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_it_time_cooldown_set_1");
        String runtime2 = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_it_time_cooldown_set_2");
        String runtime3 = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_it_time_cooldown_set_3");
        // All three variant strings must be present even though only one is used. A variant other
        // than 1, 2 or 3 passes the empty string, which splits into one field, fails the runtime's
        // eight-field check and so returns false.
        if (!MediationUtil.isStringValid(runtime1) || !MediationUtil.isStringValid(runtime2) || !MediationUtil.isStringValid(runtime3)) {
            return false;
        }

        String runtimeVersionValueToLoad = "";
        int runtimeVariant = Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_it_time_only_cooldown");
        if (runtimeVariant == 1) {
            runtimeVersionValueToLoad = runtime1;
        } else if (runtimeVariant == 2) {
            runtimeVersionValueToLoad = runtime2;
        } else if (runtimeVariant == 3) {
            runtimeVersionValueToLoad = runtime3;
        }

        if (itAdOnTimeRuntime.loadRuntime(runtimeVersionValueToLoad)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the delay in seconds for the next check. On session start, or on a resume after a
     * long background stretch, it uses the session-start delay and sends the session-start
     * tracking event. A negative configured delay is turned into -1 so that the cooldown fallback
     * below takes over.
     */
    private long getDelayCallTimeForItAd(boolean isSessionStart) {
        boolean sendTrackingParamsOnDelay;
        int delayTime = -1;
        if (isSessionStart) {
            sendTrackingParamsOnDelay = true;
            delayTime = itAdOnTimeRuntime.sessionStartDelay;
            if (delayTime < 0) {
                delayTime = -1;
            }
        } else {
            sendTrackingParamsOnDelay = false;
            // A stored value of -1 is treated as no recorded pause, so such a resume is never
            // counted as a new session.
            long lastAppPauseTime = FileManager.getLongDataFromSharedPref("prefs_mediation", "last_app_pause_time");
            long lastAppResumeTime = MediationUtil.getCurrentTimestamp();

            // a resume after more than 10 minutes in the background counts as a new session
            if (lastAppPauseTime != -1 && (lastAppResumeTime-lastAppPauseTime) > 10*60) {
                sendTrackingParamsOnDelay = true;
                delayTime = itAdOnTimeRuntime.sessionStartDelay;
                if (delayTime < 0) {
                    delayTime = -1;
                }
            }
        }

        // A positive cooldown saved at the last pause wins; otherwise the full cooldown is used.
        // Example: a 120 s cooldown paused 50 s after scheduling saves 70, so a short resume posts
        // after 70 s. Had the pause come 130 s in, it would save -10 and the full 120 s would be
        // used.
        if (delayTime == -1) {
            long itCooldownTimeLeft = FileManager.getLongDataFromSharedPref("prefs_mediation", "it_cooldown_time_left");
            if (itCooldownTimeLeft > 0) {
                delayTime = (int)itCooldownTimeLeft;
            } else {
                delayTime = itAdOnTimeRuntime.itCooldownTime;
            }
        }

        if (sendTrackingParamsOnDelay) {
            sendSessionStartTracking(delayTime);
        }

        return delayTime;
    }

    private void initFeatureFlow(ForceCloseAds forceCloseAds) {
        forceCloseAds.initializeItAd(itAdOnTimeRuntime.forceCloseITVariant);
        Mediation.getInstance().gameSpecificAdmonCallback.setItAdOnTimeDataStatusInGame(itAdOnTimeRuntime.toasterSwitch, itAdOnTimeRuntime.coinGrantVal);
        // The handler must exist before scheduling, because scheduleNextITAd does nothing while it
        // is null. It runs on the main looper, since the flow can start from a thread without one.
        handler = new Handler(Looper.getMainLooper());
        // The session-start delay is computed here, so the session-start tracking event fires
        // every time this flow starts.
        scheduleNextITAd(getDelayCallTimeForItAd(true));
    }

    /**
     * Checks whether an interstitial is available. If one is, the task hands the show to the game
     * with a force-close time; if not, it tracks a not-sent request and reposts itself after the
     * full cooldown. After a hand-off it posts nothing, so the next cycle needs another schedule,
     * such as checkAndScheduleNextItCall or onAppResume.
     */
    private final Runnable sendCheckAndShowItCallRunnable = new Runnable() {
        @Override
        public void run() {
            ForceCloseAds forceCloseAds = Mediation.getInstance().getFeatureController().getForceCloseAds();
            // The default of 7 applies unless the force-close IT switch is on.
            int forceCloseTime = 7;
            if(forceCloseAds.getItSwitch()) {
                forceCloseTime = forceCloseAds.getItForceCloseTime();
            }
            boolean isItAdAvailable = Mediation.isAnyAdAvailableNative(1, Mediation.getInstance().getScreen(), false);
            if (isItAdAvailable) {
                Mediation.getInstance().gameSpecificAdmonCallback.checkAndShowItAd(forceCloseTime);
            } else {
                sendShowRequestTracking(false);
                scheduleNextITAd(itAdOnTimeRuntime.itCooldownTime);
            }
        }
    };

    public void initialize(final ForceCloseAds forceCloseAds) {
        // isInitAttempted makes this a one-shot. After the first call, even a failed one, later
        // calls return at once, so a config that fails to load is not retried by this instance.
        if (initDone || isInitAttempted) {
            return;
        }

        isInitAttempted = true;
        // Each early return below ends the single attempt. initDone is set only if the feature
        // flag is on, a runtime loads, and in a DT build the runtime's inclusion switch allows it.
        if (!Mediation.getInstance().gameSpecificAdmonCallback.getIsItAdOnTimeFeatureEnabled()) {
            return;
        }

        if (!loadRuntime()) {
            return;
        }
        if (Mediation.getInstance().gameSpecificAdmonCallback.getIsDtBuild() &&
                !itAdOnTimeRuntime.dtBuildInclusionSwitch) {
            return;
        }

        initDone = true;

        if (canSendFeatureStatusToGame) {
            initFeatureFlow(forceCloseAds);
        }
    }

    /**
     * Opens the second gate. If initialize already succeeded the flow starts here; otherwise
     * initialize starts it. Each later call after success runs initFeatureFlow again.
     */
    public void updateFeatureFlagToGame(ForceCloseAds forceCloseAds) {
        canSendFeatureStatusToGame = true;
        if (initDone) {
            initFeatureFlow(forceCloseAds);
        }
    }

    public boolean getFeatureEligibility() {
        return initDone;
    }

    public void onAppPause() {
        if (!initDone) {
            return;
        }
        if (handler != null) {
            handler.removeCallbacks(sendCheckAndShowItCallRunnable);
        }
        // The saved value can be zero or negative once the cooldown has passed, and both readers
        // then treat it as nothing left.
        long timeElapsed = MediationUtil.getCurrentTimestamp()-lastItScheduleTime;
        long itCooldownTimeLeft = currCooldownVal - timeElapsed;
        FileManager.saveLongDataInSharedPref("prefs_mediation", "it_cooldown_time_left", itCooldownTimeLeft);
    }

    public void onAppResume(final ForceCloseAds forceCloseAds) {
        // Before init succeeds this only reaches initialize, which does nothing after its first
        // attempt.
        if (!initDone) {
            initialize(forceCloseAds);
            return;
        }
        scheduleNextITAd(getDelayCallTimeForItAd(false));
    }

    private void sendSessionStartTracking(int delayTime) {
        TrackingHandler.getInstance().sendAdTracking("ad_tracking",
                "it_cooldown_time",
                "",
                "" + delayTime,
                "" + itAdOnTimeRuntime.sessionStartDelay,
                "",
                "");
    }

    /**
     * Normally waits the full cooldown. If the last rewarded video is more recent than
     * minCooldownSinceLastRv, it waits the larger of that minimum and the saved cooldown left.
     * Example: minimum 30, 10 s since the RV and 20 left gives 30, while 50 left gives 50. At 40 s
     * since the RV it stays the full cooldown.
     */
    public void checkAndScheduleNextItCall(boolean sendTracking) {
        long nextScheduleTime = itAdOnTimeRuntime.itCooldownTime;

        if (sendTracking) {
            sendShowRequestTracking(false);
        }

        long timeSinceLastRv = Mediation.getInstance().getMediationRvHandler().getTimeSinceLastRv();
        long itCooldownTimeLeft = FileManager.getLongDataFromSharedPref("prefs_mediation", "it_cooldown_time_left");
        int nextScheduleTimeFromRv = itAdOnTimeRuntime.minCooldownSinceLastRv;
        if (nextScheduleTimeFromRv > timeSinceLastRv) {
            if (nextScheduleTimeFromRv > itCooldownTimeLeft) {
                nextScheduleTime = nextScheduleTimeFromRv;
            } else {
                nextScheduleTime = itCooldownTimeLeft;
            }
        }

        scheduleNextITAd(nextScheduleTime);
    }

    private void scheduleNextITAd(long delaySeconds) {
        if (!initDone || !canSendFeatureStatusToGame || handler == null) {
            return;
        }

        // Removing first keeps at most one task pending, so a reschedule replaces the earlier
        // check rather than adding a second one.
        handler.removeCallbacks(sendCheckAndShowItCallRunnable);
        Log.d("DTC", "mediation log: feature: interstitial time: scheduleNextITAd " + delaySeconds);
        currCooldownVal = delaySeconds;
        lastItScheduleTime = MediationUtil.getCurrentTimestamp();
        handler.postDelayed(sendCheckAndShowItCallRunnable, delaySeconds*1000L);
    }

    public void sendShowRequestTracking(boolean isItAdSuccessfullyShownByGame) {
        // Sends nothing until both gates are open.
        if (!initDone || !canSendFeatureStatusToGame) {
            return;
        }

        boolean isItAdAvailable = Mediation.isAnyAdAvailableNative(1, Mediation.getInstance().getScreen(), false);

        TrackingHandler.getInstance().sendAdTracking("ad_tracking",
                "it_cooldown_time",
                "it_show_request",
                Mediation.getInstance().getMediationItHandler().getTimeSinceLastIT() + "@" +
                        Mediation.getInstance().getMediationRvHandler().getTimeSinceLastRv(),
                "",
                "" + isItAdAvailable,
                isItAdSuccessfullyShownByGame ? "show_request_sent" : "show_request_not_sent");
    }
}
