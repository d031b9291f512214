/*
 * Rewarded-video state kept in one abstract base and read by its subclasses through accessors. The
 * start time is taken when the object is built and reset by setVideoStartTime. The switches are
 * replaced wholesale each time Dart sends them.
 */
package in.mellavo.admon.src.controller;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.supplemental.MediationUtil;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Rewarded-video state shared by the rewarded handlers: the running view, the floor unit, and the
 * RV caching switches that Dart sends.
 */
public abstract class MediationRvController {
    /**
     * Because it is set at construction, getVideoStartTime has a value before setVideoStartTime is
     * first called.
     */
    private long videoStartTime = MediationUtil.getCurrentTimestamp();
    private boolean videoSeenCompletely = false;
    private AdUnit adUnitUsedForFloor = null;
    /**
     * It is boxed, and the getter unboxes it, so storing null makes isRvCachingEnabledForUser
     * throw NullPointerException.
     */
    private Boolean rvCachingEnabledForUser = false;
    private boolean rvReloadSwitch = false;
    private List<Integer> interstitialInclusionSwitch = new ArrayList<>();

    public long getVideoStartTime() {
        return videoStartTime;
    }

    public void setVideoStartTime() {
        videoStartTime = MediationUtil.getCurrentTimestamp();
    }

    public boolean getVideoSeenCompletely() {
        return videoSeenCompletely;
    }

    public void setVideoSeenCompletely(boolean videoSeenCompletely) {
        this.videoSeenCompletely = videoSeenCompletely;
    }

    public AdUnit getAdUnitUsedForFloor() {
        return adUnitUsedForFloor;
    }

    public void setAdUnitUsedForFloor(AdUnit adUnit) {
        adUnitUsedForFloor = adUnit;
    }

    public boolean isRvCachingEnabledForUser() {
        return rvCachingEnabledForUser;
    }

    public void setRvCachingEnabledForUser(Boolean rvCachingEnabledForUser) {
        this.rvCachingEnabledForUser = rvCachingEnabledForUser;
    }

    public boolean getRewardedVideoReloadSwitch() {
        return rvReloadSwitch;
    }

    public void setRewardedVideoReloadSwitch(MethodCall flutterData) {
        // Only the exact string "1" turns reload on; a missing or other value turns it off.
        rvReloadSwitch = Objects.equals(flutterData.argument("rvReloadSwitch"), "1");
    }

    public List<Integer> getInterstitialInclusionSwitch() {
        return interstitialInclusionSwitch;
    }

    /**
     * One 0/1 entry per extra interstitial unit, '_'-separated, e.g. "1_0_1"; a missing argument
     * includes none.
     */
    public void setInterstitialInclusionSwitch(MethodCall flutterData) {
        List<Integer> inclusionSwitch = new ArrayList<>();
        String value = flutterData.argument("interstitialInclusionSwitch");
        if (MediationUtil.isStringValid(value)) {
            for (String entry : value.split("_")) {
                // Unparsable entries read as 0, e.g. "1_x_1" gives [1, 0, 1], and split drops
                // trailing empties, so "1_0_" gives [1, 0].
                inclusionSwitch.add(MediationUtil.tryParseInt(entry, 0));
            }
        }
        // The list is replaced, not appended to, and the getter returns this same list.
        interstitialInclusionSwitch = inclusionSwitch;
    }
}
