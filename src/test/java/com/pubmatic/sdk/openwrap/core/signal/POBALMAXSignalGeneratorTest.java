/*
 * Checks the JSON signal the generator builds for the banner, interstitial and rewarded formats.
 * Each check reads the first entry of the signal's imp array and compares its format objects and
 * ext fields.
 */
package com.pubmatic.sdk.openwrap.core.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.DisplayMetrics;

import com.pubmatic.sdk.common.POBAdFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class POBALMAXSignalGeneratorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The impression of the signal that the generator builds for the format. */
    private JSONObject impression(POBAdFormat format, String gpid) throws Exception {
        String signal = new POBALMAXSignalGenerator().generateSignal(context, new POBSignalConfig(format, gpid));
        return new JSONObject(signal).getJSONArray("imp").getJSONObject(0);
    }

    /**
     * Checks the video fields common to the interstitial and rewarded formats. Width and height
     * are the screen size in pixels divided by the density and rounded. For example, 1080 pixels
     * at density 3 gives 360. The impression's pos and the ext vcn are fixed values here.
     */
    private void assertFullScreenVideo(JSONObject impression) throws Exception {
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        JSONObject video = impression.getJSONObject("video");
        assertEquals(5, video.getInt("placement"));
        assertEquals(3, video.getInt("plcmt"));
        assertEquals(Math.round(screen.widthPixels / screen.density), video.getInt("w"));
        assertEquals(Math.round(screen.heightPixels / screen.density), video.getInt("h"));
        assertEquals(7, impression.getInt("pos"));
        assertEquals(1, impression.getJSONObject("ext").getInt("vcn"));
    }

    @Test
    public void buildsTheSignalOfBannerInterstitialAndRewarded() throws Exception {
        // The banner impression has a banner object and no video. The gpid passed in comes back
        // unchanged in ext, and both mfs and vcn are 0.
        JSONObject banner = impression(POBAdFormat.BANNER, "/1234/home/banner");
        assertTrue(banner.has("banner"));
        assertFalse(banner.has("video"));
        assertEquals("/1234/home/banner", banner.getJSONObject("ext").getString("gpid"));
        assertEquals(0, banner.getJSONObject("ext").getInt("mfs"));
        assertEquals(0, banner.getJSONObject("ext").getInt("vcn"));

        // The interstitial carries both a banner and a full-screen video, with mfs 0. Its gpid is
        // null.
        JSONObject interstitial = impression(POBAdFormat.INTERSTITIAL, null);
        assertTrue(interstitial.has("banner"));
        assertFullScreenVideo(interstitial);
        assertEquals(0, interstitial.getJSONObject("ext").getInt("mfs"));

        // Rewarded carries only the video. It is the only one of the three formats with mfs 1.
        JSONObject rewarded = impression(POBAdFormat.REWARDEDAD, null);
        assertFalse(rewarded.has("banner"));
        assertFullScreenVideo(rewarded);
        assertEquals(1, rewarded.getJSONObject("ext").getInt("mfs"));
    }
}
