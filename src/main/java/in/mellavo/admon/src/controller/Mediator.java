package in.mellavo.admon.src.controller;

import android.app.Activity;

import in.mellavo.admon.src.model.MediationInstanceHandler;
import in.mellavo.admon.src.model.MonitorAdUnit;

import io.flutter.plugin.common.MethodCall;

import java.util.Objects;

/**
 * Holds per-session mediation settings and state, each set through its own setter. Field defaults
 * apply until the matching setter runs.
 */
class Mediator {

    /**
     * These names are joined with SEPARATOR into colon-separated placement lists; see
     * getAppOpenPlacementNames.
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
     * Both sets of ad type codes use 1 to 4 for the same ad kinds: interstitial, banner, rewarded,
     * app open.
     */
    public static final int MEDIATION_AD_TYPE_INTERSTITIAL = 1;
    public static final int MEDIATION_AD_TYPE_BANNER = 2;
    public static final int MEDIATION_AD_TYPE_REWARDED = 3;
    public static final int MEDIATION_AD_TYPE_APP_OPEN = 4;
    public static String AD_MEDIATION_MAX = "max";
    public static String AD_MEDIATION_IRON_SOURCE = "ironSource";
    public static final String SEPARATOR = ":";

    /**
     * uid stays null until setUid runs.
     */
    private String uid;
    /**
     * screen and puzzleInfo start as empty strings, not null.
     */
    private String screen = "";
    private String puzzleInfo = "";
    /**
     * These boxed Boolean fields accept null through their setters. Their primitive boolean
     * getters then throw NullPointerException on unboxing.
     */
    private Boolean dartUnitsComputed = false;
    private Boolean isSessionDataReceived = false;
    private Boolean rvCachingEnabledForUser = false;
    private Boolean itCachingEnabledForUser = false;
    private Boolean rvButtonFillEnabledForUser= false;
    private String itColonSeparatedPlacementNames= "";
    private String rvColonSeparatedPlacementNames= "";
    private boolean rvReloadSwitch=false;
    private boolean itReloadSwitch=false;
    private boolean rvAsItEnabled=false;
    private boolean rvbAsItEnabled= false;
    private double rvMultiplierValue=0.0;
    private double rvbMultiplierValue=0.0;
    private Boolean isITAsAppOpenBackFillEnabled = false;
    private Boolean appOpenExpEligible = false;
    /**
     * This is the only multiplier with a non-zero default; the RV and RVB multipliers start at
     * 0.0.
     */
    private double itAsAppOpenMultiplierValue= 1.2;
    private Boolean isAdAppPause =false;
    private Boolean isItAdUnitsEnabledForAppOpen =false;
    private boolean isITImpsPerDauOn= false;
    private boolean itImprovementImpression= false;
    private boolean isItImprovementCurrentImpression= false;
    private int itImprovementsCoolDownTime =0;
    private boolean viewFailItRetrySwitch =false;
    private boolean viewFailRvRetrySwitch =false;
    private int itRetryCount =0;
    private int rvRetryCount =0;

    private int memoryTrackingUnderSamplingRate =0;
    private boolean memoryTrackingViewSwitch =false;

    /**
     * Both activities stay null until their setters run, so callers must handle null.
     */
    private Activity mActivity = null;
    private Activity mFlutterActivity = null;
    private boolean isGamePause = false;
    public String _getUid() {
        return uid;
    }

    public boolean getAppOpenExpEligible() {
        return appOpenExpEligible;
    }

    /**
     * With IT units enabled this returns e.g. "APP_OPEN:<first interstitial
     * placement>:RV_BACKFILL"; otherwise it returns just "APP_OPEN".
     */
    public String getAppOpenPlacementNames() {
        if(isItAdUnitsEnabledForAppOpen) {
            return APP_OPEN + Mediator.SEPARATOR + MediationInstanceHandler.mediationProvider.getFirstInterstitialPlacementName() + Mediator.SEPARATOR + Mediator.RV_BACKFILL;
        }
        else {
            return APP_OPEN;
        }
    }

    public boolean getInterstitialReloadSwitch() {return itReloadSwitch;}

    public boolean getIsAdAppPause() {
        return isAdAppPause;
    }

    public boolean getIsGamePause() {
        return isGamePause;
    }
    public boolean getIsITImpsPerDauOn() {
        return isITImpsPerDauOn;
    }

    public boolean getIsSessionDataReceived() {
        return isSessionDataReceived;
    }

    public double getItAsAppOpenMultiplierValue() {
        return itAsAppOpenMultiplierValue;
    }

    public String getItColonSeparatedPlacementNames() {
        return itColonSeparatedPlacementNames;
    }

    public boolean getItImprovementCurrentImpression() {
        return isItImprovementCurrentImpression;
    }

    public boolean getItImprovementImpression() {
        return itImprovementImpression;
    }

    public int getItImprovementsCoolDownTime() {
        return itImprovementsCoolDownTime;
    }

    public int getItRetryCount() {
        return itRetryCount;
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

    public boolean getRewardedVideoReloadSwitch() { return rvReloadSwitch;}

    public boolean getRvAsItEnabled() {
        return rvAsItEnabled;
    }

    public String getRvColonSeparatedPlacementNames() {
        return rvColonSeparatedPlacementNames;
    }

    public double getRvMultiplierValue() {
        return rvMultiplierValue;
    }

    public int getRvRetryCount() {
        return rvRetryCount;
    }

    public boolean getRvbAsItEnabled() {
        return rvbAsItEnabled;
    }

    public double getRvbMultiplierValue() {
        return rvbMultiplierValue;
    }

    public String getScreen() {
        return screen;
    }

    public boolean getViewFailItRetrySwitch() {return viewFailItRetrySwitch;}

    public boolean getViewFailRvRetrySwitch() {return viewFailRvRetrySwitch;}

    public boolean isDartUnitsComputed() {
        return dartUnitsComputed;
    }

    public boolean isItAsAppOpenBackFillEnabledForUser() {
        return isITAsAppOpenBackFillEnabled;
    }

    public boolean isItCachingEnabledForUser() {
        return itCachingEnabledForUser;
    }

    public boolean isRVButtonFillEnabledForUser() {
        return rvButtonFillEnabledForUser;
    }

    public boolean isRvCachingEnabledForUser() { return rvCachingEnabledForUser;}

    public void setAppOpenExpEligible(boolean appOpenExpEligible) {
        this.appOpenExpEligible = appOpenExpEligible;
    }

    public void setDartUnitsComputed(Boolean dartUnitsComputed) {
        this.dartUnitsComputed = dartUnitsComputed;
    }

    public void setInterstitialReloadSwitch(boolean switchResponse) {this.itReloadSwitch = switchResponse;}

    /**
     * This also records adId with the ad unit monitor, even when the pause is being cleared.
     */
    public void setIsAdAppPause(boolean isAdAppPause, String adId) {
        this.isAdAppPause = isAdAppPause;
        MonitorAdUnit.getMonitorAdUnitObj().setAdTypeDisplayed(adId);
    }

    public void setIsGamePause(boolean gamePause) {
        this.isGamePause = gamePause;
    }

    public void setIsItAdUnitsEnabledForAppOpen(Boolean itAdUnitsEnabledForAppOpen) {
        isItAdUnitsEnabledForAppOpen = itAdUnitsEnabledForAppOpen;
    }

    /**
     * This is a one-way switch: nothing in this class turns it back off.
     */
    public void setIsItImpsPerDauOn() {
        this.isITImpsPerDauOn= true;
    }

    public void setIsSessionDataReceived(Boolean isSessionDataReceived) {
        this.isSessionDataReceived = isSessionDataReceived;
    }

    public void setItAsAppOpenBackFillEnabledForUser(Boolean userEnabledForITasAppOpen) {
        this.isITAsAppOpenBackFillEnabled = userEnabledForITasAppOpen;
    }

    public void setItAsAppOpenMultiplierValue(double multiplierValue) {
        this.itAsAppOpenMultiplierValue = multiplierValue;
    }

    public void setItCachingEnabledForUser(Boolean itCachingEnabledForUser) {
        this.itCachingEnabledForUser = itCachingEnabledForUser;
    }

    public void setItColonSeparatedPlacementNames(String itColonSeparatedPlacementNames) {
        this.itColonSeparatedPlacementNames = itColonSeparatedPlacementNames;
    }

    public void setItImprovementCurrentImpression(boolean itImprovementCurrentImpression) {
        this.isItImprovementCurrentImpression = itImprovementCurrentImpression;
    }

    public void setItImprovementImpression(boolean itImprovementImpression) {
        this.itImprovementImpression = itImprovementImpression;
    }

    public void setItImprovementsCoolDownTime(int itImprovementsCoolDownTime) {
        this.itImprovementsCoolDownTime = itImprovementsCoolDownTime;
    }

    public void setItRetryCount(int itRetryCount) {
        this.itRetryCount = itRetryCount;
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

    /**
     * Only the exact string "1" turns the switch on. A missing argument, a numeric 1 or "true" all
     * turn it off.
     */
    public void setRewardedVideoReloadSwitch(MethodCall flutterData) {this.rvReloadSwitch = Objects.equals(flutterData.argument("rvReloadSwitch"), "1");}

    public void setRvAsItEnabled(Boolean rvAsItEnabled) {
        this.rvAsItEnabled = rvAsItEnabled;
    }

    public void setRvCachingEnabledForUser(Boolean rvCachingEnabledForUser) {
        this.rvCachingEnabledForUser = rvCachingEnabledForUser;
    }

    public void setRvColonSeparatedPlacementNames(String rvColonSeparatedPlacementNames) {
        this.rvColonSeparatedPlacementNames = rvColonSeparatedPlacementNames;
    }

    public void setRvMultiplierValue(double rvMultiplierValue) {
        this.rvMultiplierValue = rvMultiplierValue;
    }

    public void setRvRetryCount(int rvRetryCount) {
        this.rvRetryCount = rvRetryCount;
    }

    public void setRvbAsItEnabled(Boolean rvbAsItEnabled) {
        this.rvbAsItEnabled = rvbAsItEnabled;
    }

    public void setRvbMultiplierValue(double rvbMultiplierValue) {
        this.rvbMultiplierValue = rvbMultiplierValue;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setViewFailItRetrySwitch(boolean viewFailItRetrySwitch) {
        this.viewFailItRetrySwitch = viewFailItRetrySwitch;
    }

    public void setViewFailRvRetrySwitch(boolean viewFailRvRetrySwitch) {
        this.viewFailRvRetrySwitch = viewFailRvRetrySwitch;
    }
    /**
     * true selects the Flutter activity and false the main one; either may still be null.
     */
    public Activity getMActivity(boolean isFlutterActivity) {
        return isFlutterActivity ? mFlutterActivity : mActivity;
    }
}
