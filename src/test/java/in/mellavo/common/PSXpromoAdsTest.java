/*
 * Checks the cross-promotion ad bridge. Initialisation and placements go to Dart as JSON with the
 * host game's details, and Dart's method calls come back as JS strings. canShowPSXpromoAds depends
 * on both the eligibility flag set from the game and the creativesAvailable value Dart reports.
 * The other tests cover which unit lists produce placement tracking and how calls without args
 * behave.
 */
package in.mellavo.common;

import static in.mellavo.common.flutter.Dart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import in.mellavo.Util;
import in.mellavo.common.flutter.Dart;

@RunWith(RobolectricTestRunner.class)
public class PSXpromoAdsTest {

    @Test
    public void xpromoAdsInitAndShowThroughDartAndDartActionsReachJs() throws Exception {
        StartApp.launch();
        Util.initJSComplete();
        int from = StartApp.dartMessages().size();
        // The init message adds platform, isTablet and hostGameId to the fields given here.
        PSXpromoAds.initialisePSXpromoAds("{\"isStaging\":false,\"isLAT\":false,\"adId\":\"ad-1\"}");
        PSXpromoAds.setEligibleForPSXpromoAdsVariables("{\"eligibleForPSXpromoAds\":true,\"phylumForTracking\":\"ph\"}");
        // Dart's args arrive URI-encoded, so the test encodes the JSON the same way.
        Dart.call("PSXpromoAds", args("method", "initComplete", "args", Uri.encode("{\"creativesAvailable\":true}")));
        // True here needs both the eligibility set above and creatives reported as available.
        assertTrue(PSXpromoAds.canShowPSXpromoAds());
        PSXpromoAds.showPlacement();
        assertEquals(List.of("{\"route\":\"PSXpromoAds\",\"action\":\"init\",\"platform\":0,\"isTablet\":false,\"hostGameId\":\"8\",\"isStaging\":false,\"isLAT\":false,\"adId\":\"ad-1\"}",
                "{\"route\":\"PSXpromoAds\",\"action\":\"showPlacement\",\"phylumString\":\"ph\"}"), Dart.messagesFrom(from));

        int js = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        // grantVideoReward yields two JS calls, first to the mediation object and then to the
        // xpromo object.
        Dart.call("PSXpromoAds", args("method", "grantVideoReward"));
        Dart.call("PSXpromoAds", args("method", "redirectToStore", "args", Uri.encode("{\"gameIdToRedirectTo\":\"11\"}")));
        Dart.call("PSXpromoAds", args("method", "closeRewardedVideo"));
        assertEquals(List.of("mediationObj.afterSuccessfulViewOfPSXpromoAds(\"\")", "psXpromoAdsObj.grantVideoReward(\"\")",
                "psXpromoAdsObj.redirectToStoreUsingGameId(\"11\")", "psXpromoAdsObj.rewardedVideoClosed(\"\")"), Dart.jsFrom(js));
    }

    @Test
    public void eligibilityAndPlacementTrackingFollowTheirRules() throws Exception {
        StartApp.launch();
        Util.initJSComplete();
        Dart.call("mediation", args("a", "initMediationSdkDefault"));
        int js = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        // A list of video units alone is tracked, with pspn_video_player and VP in the event; the
        // mixed list and the unknown unit add no JS.
        PSXpromoAds.showPlacement(new String[]{"VIDEO_1", "VIDEO_2"}, "hint");
        PSXpromoAds.showPlacement(new String[]{"VIDEO_1", "BANNER"}, "mixed");
        PSXpromoAds.showPlacement(new String[]{"NO_SUCH_UNIT"}, "unknown");
        assertEquals(List.of("trackObj.processNativeTracking(\"X_ad_tracking::view:pspn_video_player::hint:VP::\")"), Dart.jsFrom(js));

        PSXpromoAds.setEligibleForPSXpromoAdsVariables("{\"eligibleForPSXpromoAds\":true,\"phylumForTracking\":\"ph\"}");
        // With creatives reported as unavailable, eligibility alone is not enough.
        Dart.call("PSXpromoAds", args("method", "initComplete", "args", Uri.encode("{\"creativesAvailable\":false}")));
        assertFalse(PSXpromoAds.canShowPSXpromoAds());
    }

    @Test
    public void dartCallsWithoutArgsKeepTheFlagAndRedirectWithNoGame() throws Exception {
        StartApp.launch();
        Util.initJSComplete();
        Dart.call("PSXpromoAds", args("method", "initComplete", "args", Uri.encode("{\"creativesAvailable\":true}")));
        int js = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        // Without args the availability flag keeps the value the earlier call set, and
        // redirectToStore passes an empty game id.
        Dart.call("PSXpromoAds", args("method", "initComplete"));
        Dart.call("PSXpromoAds", args("method", "redirectToStore"));
        assertTrue(PSXpromoAds.arePSXpromoAdsCreativesAvailable);
        assertEquals(List.of("psXpromoAdsObj.redirectToStoreUsingGameId(\"\")"), Dart.jsFrom(js));
    }
}
