/*
 * Declares the callbacks for an ad's events: SDK initialization, load, load failure, display,
 * display failure, click, hide and reward. Every ad event carries the ad id and network name.
 */
package in.mellavo.admon.adSources.postbid;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CallbackInterface {


    void onAdLoaded(@NotNull String adId, double revenue, @NotNull String networkName, @NotNull String currencyCode, @Nullable String meta);


    void onAdLoadFailed(@NotNull String adId, @NotNull String networkName, @NotNull String errorMessage);

    void onAdClicked(@NotNull String adId, @NotNull String networkName, int adType);


    void onAdDisplayed(@NotNull String adId, double revenue, @NotNull String networkName, @NotNull String currencyCode, int adType);

    void onAdHidden(@NotNull String adId, @NotNull String networkName, int adType);



    /**
     * A display failure reports a numeric error code, whereas a load failure reports a message
     * string.
     */
    void onAdDisplayFailed(@NotNull String adId, @NotNull String networkName, int errorCode);

     void onUserRewarded(@NotNull String adId, @NotNull String networkName, int rewardAmount);



    /**
     * This is the only callback not tied to an ad; it takes just the SDK name.
     */
    void onSdkInitialized(@NotNull String sdk);
}
