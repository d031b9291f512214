/*
 * Tests, on a started mediation under Robolectric, that what AdsSdk is told (impressions, clicks,
 * puzzle clears, purchases, user info) comes back from the historic client per day and over the
 * lifetime. They also cover the latest-N and average queries filtered by ad type and placement,
 * and initialize pruning old days and importing Flutter's stored history. The tests read baselines
 * first and assert on differences from them. Records appear only after a delay, so the tests poll
 * with await.
 */
package in.mellavo.admon.features.historicClient;

import static in.mellavo.admon.AdmonMediationTest.await;
import static in.mellavo.admon.AdmonMediationTest.startAdmon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.russhwolf.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import in.mellavo.admon.AndroidData;
import in.mellavo.admon.MainAppDatabase;
import in.mellavo.admon.features.DataBaseHelper;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.feature.adsSdk.AdsSdk;
import in.mellavo.admon.util.MediationUtil;
import kotlin.Pair;

@RunWith(RobolectricTestRunner.class)
public class HistoricClientTest {
    /**
     * Milliseconds in a day; shifts today's local midnight by whole days.
     */
    private static final long DAY = 86400000L;

    private static AdsSdk adsSdk() throws Exception {
        startAdmon();
        return Mediation.getInstance().getFeatureController().getAdsSdk();
    }

    private static long today() {
        // Passing this as both bounds of a range limits a query to today.
        return MediationUtil.INSTANCE.getTodayMidNightTimeStampLocalMs();
    }

    @Test
    public void adEventsPurchasesClearsAndSessionsAreStoredPerDayAndLifetime() throws Exception {
        AdsSdk adsSdk = adsSdk();
        HistoricClient client = adsSdk.getHistoricClient();
        Settings settings = DataBaseHelper.Companion.getInstance().getPrimitiveSettings();
        // Flushes any held full-screen impression first, so the interstitial count below rises by
        // exactly one.
        adsSdk.updatePendingImpressionDetails();
        double revenue = client.getAdRevenueLastNDays(today(), today());
        int bannerImps = client.getImpsCountLastNDays(2, today(), today());
        Pair<Integer, Integer> lifetime = client.getLifetimeImpsClickForAdType(2);
        // With no banner recorded yet the pair is null and clicks count as 0.
        int bannerClicks = lifetime == null ? 0 : lifetime.getSecond();
        int interstitials = client.getRecordCountForAdType(1);
        Pair<Long, Long> clears = client.getPuzzleClearCount("main", today(), today());
        double iap = client.getIapRevLastNDays(today(), today());

        adsSdk.onImpressionReceived("BANNER", 2, 2, 1, 0.002, 1.0);
        adsSdk.onAdClick(2, 2, 1, "BANNER");
        adsSdk.onImpressionReceived("INTERSTITIAL", 1, 1, 1, 0.01, 1.0);
        adsSdk.onPuzzleClear("main", "30", 5, true);
        adsSdk.onUserPurchase(4.99, false, false);
        // The await below expects this update to leave a wallet balance sum of 12 for today.
        adsSdk.updateUserInfo("1:0:12:1000:0.7:1:2", false);
        // The settings key shows that the interstitial is held, not yet counted.
        await(() -> client.getLifetimeImpsClickForAdType(2) != null && client.getLifetimeImpsClickForAdType(2).getSecond() == bannerClicks + 1
                && client.getImpsCountLastNDays(2, today(), today()) == bannerImps + 1 && settings.hasKey("FULL_SCREEN_IMPRESSION_DATA_STORE")
                && client.getPuzzleClearCount("main", today(), today()).getFirst() == clears.getFirst() + 1
                && client.getWalletBalanceSumLastNDays(today(), today()) == 12);

        // Only the banner's 0.002 counts here; the interstitial's 0.01 arrives after the flush,
        // giving 0.012.
        assertEquals(revenue + 0.002, client.getAdRevenueLastNDays(today(), today()), 1e-9);
        // The clear's "30" is added to the second value of the pair.
        assertEquals(clears.getSecond() + 30, (long) client.getPuzzleClearCount("main", today(), today()).getSecond());
        assertEquals(iap + 4.99, client.getIapRevLastNDays(today(), today()), 1e-9);
        assertTrue(client.getUserPayerStatus());
        // An interstitial's impression waits until the ad is hidden.
        assertEquals(interstitials, client.getRecordCountForAdType(1));
        adsSdk.updatePendingImpressionDetails();
        assertEquals(interstitials + 1, client.getRecordCountForAdType(1));
        assertEquals(revenue + 0.012, client.getAdRevenueLastNDays(today(), today()), 1e-9);
        assertFalse(settings.hasKey("FULL_SCREEN_IMPRESSION_DATA_STORE"));
    }

    @Test
    public void averagesCountsAndLatestImpressionsFollowTheirFiltersAndWindows() throws Exception {
        AdsSdk adsSdk = adsSdk();
        HistoricClient client = adsSdk.getHistoricClient();
        long since = 0;
        double[] revenues = {0.001, 0.002, 0.006};
        for (int i = 0; i < 3; i++) {
            int stored = i + 1;
            if (i == 2) {
                since = MediationUtil.INSTANCE.getCurrentTimestamp() + 1;
                while (MediationUtil.INSTANCE.getCurrentTimestamp() < since) Thread.sleep(20);
            }
            adsSdk.onImpressionReceived("BANNER_Q", 2, 42, 9, revenues[i], i == 2 ? 2.0 : 1.0);
            // Waits for each write, so the order of impressions is fixed.
            await(() -> client.getRevenueLatestNImps(2, 5, 42, 9).size() == stored);
        }

        // Newest first: the third (0.006), then the second (0.002).
        assertEquals(List.of(0.006, 0.002), client.getRevenueLatestNImps(2, 2, 42, 9));
        // (0.006 + 0.002) / 2 = 0.004 over the latest two.
        assertEquals(0.004, client.getAvgRevenue(2, 42, 9, 2, 2, 0), 1e-9);
        // With the last argument 1, the third impression's 2.0 applies: (0.006 × 2.0 + 0.002) / 2
        // = 0.007.
        assertEquals(0.007, client.getAvgRevenue(2, 42, 9, 2, 2, 1), 1e-9);
        // Asking for 4 impressions when 3 exist gives -1.
        assertEquals(-1.0, client.getAvgRevenue(2, 42, 9, 4, 4, 0), 1e-9);
        // (0.001 + 0.002 + 0.006) / 3 = 0.003.
        assertEquals(0.003, client.getAverageRevenueOfLastNImpressions(2, 42, 9, 3), 1e-9);
        assertEquals(new Pair<>(3, 0.009), roundedSecond(client.getImpsRevenueSumForAdType(2, 10, 42, 9)));
        assertEquals(new Pair<>(3, 0.009), roundedSecond(client.getPlacementImpsLastNDays(42, 9, today(), today())));
        // A window that ends before today holds none of today's impressions.
        assertEquals(new Pair<>(0, 0.0), client.getPlacementImpsLastNDays(42, 9, today() - 7 * DAY, today() - DAY));
        assertEquals(1, client.getImpsSinceTimeStampForAdType(2, since));
        assertEquals(1, client.getDauDaysLastNDays(today(), today()));
    }

    @Test
    public void aClientNotYetInitializedAnswersAnUnknownPuzzleNumber() {
        // Before initialize there is no model; the puzzle number reads as unknown (-1), as ScreenTransitionAds expects.
        assertEquals(-1, new HistoricClient().getPuzzleNumber());
    }

    /**
     * Rounds to six decimals so that floating sums compare exactly with 0.009.
     */
    private static Pair<Integer, Double> roundedSecond(Pair<Integer, Double> pair) {
        return new Pair<>(pair.getFirst(), Math.round(pair.getSecond() * 1e6) / 1e6);
    }

    @Test
    public void nextStartDropsDaysOlderThan28AndImportsTheFlutterDataOnce() throws Exception {
        HistoricClient client = adsSdk().getHistoricClient();
        MainAppDatabase database = DataBaseHelper.Companion.getInstance().getDatabase();
        Settings settings = DataBaseHelper.Companion.getInstance().getPrimitiveSettings();
        database.getAggregatedImpressionDataQueries().insert(today() - 30 * DAY, 9L, 9L, 9L, 1.0, 1L, 0L);
        database.getAggregatedImpressionDataQueries().insert(today() - 27 * DAY, 9L, 9L, 9L, 2.0, 1L, 0L);

        client.initialize(database, settings);
        assertEquals(new Pair<>(1, 2.0), client.getPlacementImpsLastNDays(9, 9, today() - 40 * DAY, today()));

        // The Flutter data keys its days in seconds, not milliseconds.
        long twoDaysAgo = (today() - 2 * DAY) / 1000;
        AndroidData.INSTANCE.getContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.historic_client_data_8", "{\"bannerCPMs\":[2.0,4.0],\"timeToCPMnImpsBN\":{\"" + twoDaysAgo
                        + "\":{\"first\":6.0,\"second\":2}},\"timeToPuzzleClearNCount\":{},\"crashesDataPerDauDay\":[],"
                        + "\"last100PuzzleType\":[],\"last100PuzzleClearTime\":[],\"last100PuzzleClearInterstitialRelation\":[]}").commit();
        // Without this key the next initialize imports the Flutter data; calling it twice checks
        // that the import happens once, as the counts stay at 2.
        settings.remove("FLUTTER_MIGRATION_STATUS_v2");
        client.initialize(database, settings);
        client.initialize(database, settings);

        assertEquals(2, client.getRecordCountForAdType(2));
        // The Flutter banner CPMs 2.0 and 4.0 become per-impression revenues of 0.002 and 0.004.
        assertEquals(List.of(0.002, 0.004), client.getRevenueLatestNImps(2, 5));
        // The day entry's 2 impressions and 6.0 come back as 2 impressions and 0.006 revenue two
        // days ago.
        assertEquals(2, client.getImpsCountLastNDays(2, today() - 2 * DAY, today() - 2 * DAY));
        assertEquals(0.006, client.getAdRevenueLastNDays(today() - 2 * DAY, today() - 2 * DAY), 1e-9);
    }
}
