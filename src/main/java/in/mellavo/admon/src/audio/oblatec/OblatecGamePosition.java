/*
 * Works out where an audio logo ad sits on screen and applies that placement to an AdUnit.
 * setLogoPosition first runs updateLogoPosition, which writes the anchor position, x and y offsets
 * and size into the four fields. It then passes those fields to AdUnit.setLogo, so the fields hold
 * meaningful values only after that call. The placement depends on layoutId, on whether the
 * direction is portrait, on tablet versus phone, on the height-to-width ratio and, for one layout,
 * on the display cutout.
 */
package in.mellavo.admon.src.audio.oblatec;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;

import com.playon.bridge.AdUnit;

import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

public class OblatecGamePosition {
    AdUnit.Position position;
    int xOffset;
    int yOffset;
    int size;

    /**
     * Any layoutId not listed falls to the default top-left anchor with zero offsets. Size is set
     * after the switch, so every case gets 70, or 90 on a tablet.
     */
    private void updateLogoPosition(int layoutId, int layoutDirection) {
        boolean isTablet = PSUtil.isTablet();
        int height = PSUtil.getDeviceHeight();
        int width = PSUtil.getDeviceWidth();
        // A height of 1920 and a width of 1080 give 1.777..., while 2340 and 1080 give about 2.17.
        double heightWithScalingFactored = height / (double) width;
        switch (layoutId) {
            case 9:
            case 11:
            case 14:
                position = AdUnit.Position.CenterRight;
                if (PSUtil.isTablet()) {
                    xOffset = 0;
                    yOffset = -60;
                } else {
                    xOffset = 0;
                    yOffset = -20;
                }
                break;
            case 17:
                // Any direction value other than portrait, landscape included, takes the top-right
                // branch.
                if (layoutDirection == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    position = AdUnit.Position.CenterLeft;
                    if (isTablet) {
                        xOffset = 5;
                        yOffset = 210;
                    } else {
                        xOffset = 2;
                        yOffset = 140;
                        // h / w ratio thresholds (16:9 and 17:9)
                        if (heightWithScalingFactored <= 1.7777777777777777) {
                            yOffset = 140 - 30;
                        } else if (heightWithScalingFactored <= 1.8888888888888888) {
                            yOffset = 140 - 15;
                        }
                    }
                } else {
                    position = AdUnit.Position.TopRight;
                    if (isTablet) {
                        xOffset = 5;
                        yOffset = 5;
                    } else {
                        xOffset = 0;
                        yOffset = 0;
                    }
                }
                break;
            case 22:
                position = AdUnit.Position.TopRight;
                xOffset = 0;
                if (PSUtil.isTablet()) {
                    yOffset = 135;
                } else {
                    int extraCameraPadding = 0;

                    // The safe inset top comes in pixels, and dividing by density turns it into
                    // dp, so 96 px at density 3 gives 32. Below Q, or when the lookup throws, the
                    // padding stays 0.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            DisplayCutout dc = PSUtil.getActivity().getWindowManager().getDefaultDisplay().getCutout();
                            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
                            if (dc != null) {
                                extraCameraPadding = Math.round(dc.getSafeInsetTop() / displayMetrics.density);
                            }
                        }
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }
                    extraCameraPadding = extraCameraPadding + 66;
                    // The result never falls below 85. A padding of 32 gives 98, while no cutout
                    // gives 66, so 85 is used.
                    yOffset = Math.max(extraCameraPadding, 85);
                }
                break;
            default:
                position = AdUnit.Position.TopLeft;
                xOffset = 0;
                yOffset = 0;
                break;
        }
        size = 70;
        if (isTablet) {
            size = 90;
        }
    }

    public void setLogoPosition(AdUnit adUnit, int layoutId, int layoutDirection) {
        updateLogoPosition(layoutId, layoutDirection);
        adUnit.setLogo(position, xOffset, yOffset, size);
    }
}
