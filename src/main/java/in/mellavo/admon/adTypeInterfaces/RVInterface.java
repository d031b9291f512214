/*
 * Declares operations on an AdUnitRv: creating an ad object by unit id, loading with an optional
 * position, reloading, showing and availability checks. It also declares the event callbacks for
 * display, hide, click, load and failures.
 */
package in.mellavo.admon.adTypeInterfaces;

import in.mellavo.admon.model.adUnitModel.AdUnitRv;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RVInterface {

    boolean checkAndLoad(@NotNull AdUnitRv adUnit, @Nullable String pos);

    void createRvAdObj(@NotNull String adUnitID);

    void reload(@NotNull AdUnitRv adUnit, @Nullable String pos);

    boolean showAd(@NotNull AdUnitRv adUnit);


    void onAdDisplayed(@NotNull String adId, @NotNull String priceStr);

    void onAdHidden();

    void onAdClicked(@NotNull String adId);

    void onAdLoadFailed(@NotNull String adId, @NotNull String error);




    void onAdDisplayFailed(@NotNull String adId, @NotNull String error, @NotNull String error2);

    /**
     * Unlike the other event callbacks, it returns a boolean and receives revenue as a double,
     * while onAdDisplayed receives the price as a string.
     */
    boolean onAdLoaded(@NotNull String adId, double  revenue);



    boolean isAdUnitAvailable(@NotNull AdUnitRv adUnit);
    // Check ad unit availability


    boolean isAdUnitActive();    // Check if ad is active

}
