package in.mellavo.admon.src.interfaces;

import android.app.Activity;

/**
 * Banner calls of a mediation network: the banner on Flutter screens and hiding the game's banner.
 */
public interface BannerInterface {
    void addBannerToFlutterView(Activity curActivity);

    void showOrHideFlutterBanner(Activity curActivity, boolean status);

    boolean hideBanner();
}
