/*
 * Keeps the mediation's per-session flags, screen and puzzle context, placement lists,
 * memory-tracking settings and the current host activities in plain fields, while several
 * accessors hold nothing and forward to handlers reached through the Mediation singleton. Setting
 * the ad pause flag also reports the ad id to the MonitorAdUnit singleton. The string and int
 * constants name ad kinds and mediation networks for use by other classes.
 */
package in.mellavo.admon.src.controller;

import android.app.Activity;

import in.mellavo.admon.src.model.MonitorAdUnit;
import in.mellavo.admon.src.supplemental.MediationConstants;

/**
 * Holds per-session mediation settings and state, each set through its own setter. Field defaults
 * apply until the matching setter runs. The interstitial, rewarded, app-open, view-fail-retry and
 * IT-improvement state lives in their handlers and features; the accessors here that other
 * classes still call read and write it there.
 */
class Mediator {

    /**
     * String labels whose values equal their own constant names, except FLUTTER_ROUTE_NAME just
     * below.
     */
    public final static String RV_BACKFILL = "RV_BACKFILL";
    public static final String FLUTTER_ROUTE_NAME = "mediation";
    public static final String BANNER = "BANNER";
    public static final String SEGMENT = "SEGMENT";
    public static final String BANNER_FLUTTER = "BANNER_FLUTTER";
    public static final String INTERSTITIAL = "INTERSTITIAL";
    public static final String W2E = "W2E";
    public static final String MULTIPLE_BANNER = "MULTIPLE_BANNER";
    public static final String REWARDED = "REWARDED";
    public static final String MULTIPLE_INTERSTITIAL = "MULTIPLE_INTERSTITIAL";
    public static final String VIDEO = "VIDEO";
    public static final String VIDEO_1 = "VIDEO_1";
    public static final String VIDEO_2 = "VIDEO_2";
    public static final String VIDEO_3 = "VIDEO_3";
    public static final String APP_OPEN = "APP_OPEN";


    // Ad Mediation constants
    public static final int PS_AD_TYPE_INTERSTITIAL = 1;
    public static final int PS_AD_TYPE_BANNER = 2;
    public static final int PS_AD_TYPE_REWARDED = 3;
    public static final int PS_AD_TYPE_APP_OPEN = 4;
    /**
     * The mediation type codes reuse the same numbers as the PS_ codes, 1 to 4 in the same order,
     * so a code maps across unchanged.
     */
    public static final int MEDIATION_AD_TYPE_INTERSTITIAL = 1;
    public static final int MEDIATION_AD_TYPE_BANNER = 2;
    public static final int MEDIATION_AD_TYPE_REWARDED = 3;
    public static final int MEDIATION_AD_TYPE_APP_OPEN = 4;
    /**
     * Copied from MediationConstants when the class initialises; as it is not final, any later
     * assignment changes it for every reader.
     */
    public static String AD_MEDIATION_MAX = MediationConstants.AD_MEDIATION_MAX;
    public static String AD_MEDIATION_IRON_SOURCE = "ironSource";
    public static final String SEPARATOR = ":";

    /**
     * Stays null until setUid runs, so _getUid returns null before that.
     */
    private String uid;
    private String screen = "";
    private String puzzleInfo = "";
    /**
     * These flags are boxed Boolean while their getters return boolean, so passing null to a
     * Boolean setter makes the matching getter throw NullPointerException on unboxing.
     */
    private Boolean dartUnitsComputed = false;
    private Boolean isSessionDataReceived = false;
    private Boolean rvButtonFillEnabledForUser= false;
    /**
     * Placement names kept as single strings, empty until set; nothing here splits or checks them.
     */
    private String itColonSeparatedPlacementNames= "";
    private String rvColonSeparatedPlacementNames= "";
    private Boolean isAdAppPause =false;

    /**
     * Zero until set; the setter accepts any int without a range check.
     */
    private int memoryTrackingUnderSamplingRate =0;
    private boolean memoryTrackingViewSwitch =false;

    /**
     * Both activities are null until their setters run, and getMActivity hands back that null as
     * is.
     */
    private Activity mActivity = null;
    private Activity mFlutterActivity = null;
    private boolean isGamePause = false;
    public String _getUid() {
        return uid;
    }

    /**
     * Holds no state here; reads the flag from the app-open handler of the Mediation singleton on
     * every call.
     */
    public boolean getAppOpenExpEligible() {
        return Mediation.getInstance().getMediationAoHandler().getAppOpenExpEligible();
    }

    /**
     * Forwards each call to the interstitial handler of the Mediation singleton.
     */
    public boolean getInterstitialReloadSwitch() {return Mediation.getInstance().getMediationItHandler().getInterstitialReloadSwitch();}

    public boolean getIsAdAppPause() {
        return isAdAppPause;
    }

    public boolean getIsGamePause() {
        return isGamePause;
    }

    public boolean getIsSessionDataReceived() {
        return isSessionDataReceived;
    }

    public String getItColonSeparatedPlacementNames() {
        return itColonSeparatedPlacementNames;
    }

    public Activity getMActivity() {
        return mActivity;
    }

    public Activity getMFlutterActivity() {
        return mFlutterActivity;
    }

    public int getMemoryTrackingUnderSamplingRate() {
        return memoryTrackingUnderSamplingRate;
    }

    public boolean getMemoryTrackingViewSwitch() {return memoryTrackingViewSwitch;}

    public String getPuzzleInfo() {
        return puzzleInfo;
    }

    public String getRvColonSeparatedPlacementNames() {
        return rvColonSeparatedPlacementNames;
    }

    public String getScreen() {
        return screen;
    }

    /**
     * Unboxes the Boolean field, so it throws if setDartUnitsComputed was given null.
     */
    public boolean isDartUnitsComputed() {
        return dartUnitsComputed;
    }

    public boolean isRVButtonFillEnabledForUser() {
        return rvButtonFillEnabledForUser;
    }

    public void setDartUnitsComputed(Boolean dartUnitsComputed) {
        this.dartUnitsComputed = dartUnitsComputed;
    }

    /**
     * Records the flag first, then passes adId to the MonitorAdUnit singleton on both pause and
     * resume, so the monitor sees an id even when the flag is cleared.
     */
    public void setIsAdAppPause(boolean isAdAppPause, String adId) {
        this.isAdAppPause = isAdAppPause;
        MonitorAdUnit.getMonitorAdUnitObj().setAdTypeDisplayed(adId);
    }

    public void setIsGamePause(boolean gamePause) {
        this.isGamePause = gamePause;
    }

    public void setIsSessionDataReceived(Boolean isSessionDataReceived) {
        this.isSessionDataReceived = isSessionDataReceived;
    }

    public void setItColonSeparatedPlacementNames(String itColonSeparatedPlacementNames) {
        this.itColonSeparatedPlacementNames = itColonSeparatedPlacementNames;
    }

    public void setMActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public void setMFlutterActivity(Activity mActivity) {
        this.mFlutterActivity = mActivity;
    }

    public void setMemoryTrackingUnderSamplingRate(int underSamplingRate) {
        this.memoryTrackingUnderSamplingRate = underSamplingRate;
    }

    public void setMemoryTrackingViewSwitch(boolean memoryTrackingViewSwitch) {
        this.memoryTrackingViewSwitch = memoryTrackingViewSwitch;
    }

    public void setPuzzleInfo(String puzzleInfo) {
        this.puzzleInfo = puzzleInfo;
    }

    public void setRVButtonFillEnabledForUser(Boolean rvbuttonFillEnabledForUser) {
        this.rvButtonFillEnabledForUser = rvbuttonFillEnabledForUser;
    }

    public void setRvColonSeparatedPlacementNames(String rvColonSeparatedPlacementNames) {
        this.rvColonSeparatedPlacementNames = rvColonSeparatedPlacementNames;
    }

    /**
     * Stores nothing in this class; the multiplier lives in the handler of the Mediation
     * singleton.
     */
    public void setRvMultiplierValue(double rvMultiplierValue) {
        Mediation.getInstance().getMediationItHandler().setRvMultiplierValue(rvMultiplierValue);
    }

    public void setRvbMultiplierValue(double rvbMultiplierValue) {
        Mediation.getInstance().getMediationItHandler().setRvbMultiplierValue(rvbMultiplierValue);
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * True picks the Flutter activity and false the plain one; either may be null if its setter
     * has not run.
     */
    public Activity getMActivity(boolean isFlutterActivity) {
        return isFlutterActivity ? mFlutterActivity : mActivity;
    }
}
