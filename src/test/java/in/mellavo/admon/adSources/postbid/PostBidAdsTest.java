package in.mellavo.admon.adSources.postbid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.AdmonMediationTest;
import in.mellavo.admon.features.DataBaseHelper;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.flutter.Dart;
import in.mellavo.admon.multiMediation.MultiMediationTest;

/**
 * Post-bid auctions from the program's start, for a user outside multi-mediation. Post-bid starts
 * once a process, so this class has its own sandbox (the extra instrumented package only sets it
 * apart).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "in.mellavo.admon.adSources.postbid.networks")
public class PostBidAdsTest {
    @Test
    public void auctionsRunEveryIntervalAndTheWinnerShows() throws Exception {
        // A user with 6 interstitials at CPM 2 in the old client's history, in variant 1 of post-bid
        // with BidMachine and InMobi asked every second, starts the app; Dart starts mediation.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.historic_client_data_8", "{\"interstitialCPMs\":[2,2,2,2,2,2],\"timeToPuzzleClearNCount\":{},"
                        + "\"crashesDataPerDauDay\":[],\"last100PuzzleType\":[],\"last100PuzzleClearTime\":[],"
                        + "\"last100PuzzleClearInterstitialRelation\":[]}").commit();
        ActivityController<AppActivity> app = StartApp.launch();
        Util.initJSComplete();
        GameSpecific.saveToLocalStorage("wc_experiments.json", "{\"arr\":[{\"expName\":\"admon_postbid\",\"chosenVariant\":\"1\"}]}");
        Experiment.get();
        GameSpecific.saveToLocalStorage("wc_runtime.json", "{\"rawRuntime\":{\"admon_pb_it_var1\":\"0_0:bd_im:25:1:-1:1.1:1.0_1.05:0.9_0.95:0\"}}");
        PSRuntime.load();
        int js = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        Dart.call("mediation", Map.of("a", "initMediationSdkDefault"));
        Dart.call("mediation", Map.of("a", "grantAllConsents"));
        PostBidAds postBid = AdmonMediation.Companion.getInstance().getPosBidAds();
        String name = PostBidConstants.Companion.getPB_INTERSTITIAL_AD_UNIT_NAME();
        // The first auction goes out before the clock moves, so the 5 s fallback for a first request
        // that waits on the networks' init can't send a second one beside it.
        AdmonMediationTest.await(() -> MultiMediationTest.sent(js, "ad_tracking_pb:INTERSTITIAL_PB:request:"));
        MultiMediationTest.await(() -> postBid.isAnyAdUnitAvailable(name));

        // The first auction asks 1.1x the average CPM; BidMachine (bidding 1.1x the floor) beats
        // InMobi (1.05x), which is told it lost.
        AdUnit unit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(name);
        assertEquals(2.2, Double.parseDouble(unit.getCpmFloor()), 1e-9);
        assertEquals(2.431, unit.getCpm(), 1e-9);
        assertTrue(MultiMediationTest.sent(js, "ad_tracking_pb:INTERSTITIAL_PB:loss:im:2"));

        // With interstitial caching from Dart, the highest unit shows: the held BidMachine ad.
        Dart.call("mediation", Map.of("a", "itCaching", "rvEnabled", "0", "rvbEnabled", "0", "rvMultiplier", "1", "rvbMultiplier", "1", "itReloadSwitch", "0"));
        int shown = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        assertTrue(Mediation.showAnyAdAvailableNative(1, "home", ""));
        MultiMediationTest.await(() -> MultiMediationTest.sent(shown, "adsObj.interstitialExitCallBack"));
        assertTrue(MultiMediationTest.sent(shown, "ad_tracking_pb:INTERSTITIAL_PB:view:bd:2"));
        assertTrue(MultiMediationTest.sent(shown, "ad_tracking_pb:INTERSTITIAL_PB:close:bd:2"));
        assertTrue(MultiMediationTest.sent(shown, "postbid_ilrd:"));
        // The shown ad is let go, and the next auction runs at the new average.
        MultiMediationTest.await(() -> MultiMediationTest.sent(shown, "ad_tracking_pb:INTERSTITIAL_PB:load:bd:3"));
        assertTrue(postBid.isAnyAdUnitAvailable(name));

        // A pause keeps the request id for the next session.
        app.pause();
        MultiMediationTest.await(() -> String.valueOf(DataBaseHelper.Companion.getFromSettings("PB_RID_1")).matches("\\d+"));
        assertTrue(Integer.parseInt(DataBaseHelper.Companion.getFromSettings("PB_RID_1")) >= 3);
        app.resume();
    }

    @Test
    public void runtimeParsingPicksTheUsersHalfAndRefusesBadSets() {
        PostBidRuntimes payer = new PostBidRuntimes();
        assertTrue(payer.loadRuntimes("5_10:bd_im:20:15:US_IN:1.2:1.0_1.1:0.9_0.95:3", true, 1));
        assertEquals(5, payer.getUserMinDiff());
        assertEquals(List.of("us", "in"), payer.getCountries());
        PostBidRuntimes nonPayer = new PostBidRuntimes();
        assertTrue(nonPayer.loadRuntimes("5_10:bd_im:20:15:US_IN:1.2:1.0_1.1:0.9_0.95:3", false, 3));
        assertEquals(10, nonPayer.getUserMinDiff());
        // Networks "-1" turn post-bid off; short sets and broken pairs are refused.
        assertFalse(new PostBidRuntimes().loadRuntimes("0_0:-1:25:15:-1:1.1:1.0_1.05:0.9_0.95:0", false, 1));
        assertFalse(new PostBidRuntimes().loadRuntimes("0_0:bd:25:15:-1:1.1:1.0_1.05", false, 1));
        assertFalse(new PostBidRuntimes().loadRuntimes("0_0:bd:25:15:-1:1.1:1.0:0.9_0.95:0", false, 1));
    }
}
