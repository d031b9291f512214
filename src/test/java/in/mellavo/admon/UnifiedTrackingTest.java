/*
 * Checks that UnifiedTracking turns an interstitial unit's request, load and view events into
 * ad_tracking_max JS strings carrying the unit's fields. The unit is built by hand after the
 * mediation starts. It is marked as requested, given a CPM and finally shown in placement 3, and
 * each step is tracked in that order.
 */
package in.mellavo.admon;

import static in.mellavo.admon.AdmonMediationTest.await;
import static in.mellavo.admon.AdmonMediationTest.jsCalls;
import static in.mellavo.admon.AdmonMediationTest.startAdmon;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.src.controller.Mediation;

@RunWith(RobolectricTestRunner.class)
public class UnifiedTrackingTest {

    @Test
    public void adEventsBecomeTrackingRowsWithTheUnitsFields() throws Exception {
        startAdmon();
        UnifiedTracking tracking = Mediation.getInstance().getUnifiedTracking();
        // "INTERSTITIAL_UT" is the name that every tracking string carries and that the wait below
        // counts.
        AdUnitIt unit = new AdUnitIt(1, "INTERSTITIAL_UT", 1, "it_unit_id", "interstitial", "max_vi", 1, 1);

        // The request counts in today's historic data, which gives the unit its request ids.
        unit.updateDataBeforeRequest("initial_request");
        tracking.requestTracking(unit, "initial_request");
        unit.setCpm(0.0123);
        tracking.loadTracking(unit);
        // Shown in the rewarded placement, an interstitial tracks as w2e.
        unit.setCurrentlyUsedAs(3);
        tracking.viewTracking(unit, 0.0125, 7);
        // The ids are read after all three events and must end the request line.
        String ids = unit.getAdUnitRequestId() + "@" + unit.getAdTypeRequestId();
        await(() -> jsCalls("INTERSTITIAL_UT").size() == 3);

        assertEquals(1, unit.getAdUnitRequestId());
        assertEquals(1, jsCalls("ad_tracking_max:interstitial:request:INTERSTITIAL_UT:initial_request:0.0@no_floor@0.0@no_ceil@0:" + ids).size());
        assertEquals(1, jsCalls("ad_tracking_max:interstitial:load:INTERSTITIAL_UT:0.0123:").size());
        // The view carries the CPM 0.0125 and the 7 passed to viewTracking.
        assertEquals(1, jsCalls("ad_tracking_max:w2e:view:INTERSTITIAL_UT:0.0125:7@").size());
    }
}
