/*
 * Routes every banner call to one of two back ends, picked again on each call by whether
 * multiple-banner caching is on: the multiple-banners object this handler holds, or the shared
 * single-banner object MaxMediationBanners.maxBNObj. One static instance is made on first request.
 * It keeps two flags of its own: whether the delayed first load is still pending, and whether the
 * first successful load has been tracked. Init, show, hide, price and ad-event calls pass straight
 * through. Counts and availability checks report the single banner in the same terms the multiple
 * banners use.
 */
package in.mellavo.admon.src.admonNetwork.max.model.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

import in.mellavo.admon.model.adUnitModel.AdUnitBanner;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.admonNetwork.max.features.banner.loadFailRetry.BannerLoadFailRetry;
import in.mellavo.admon.src.admonNetwork.max.model.banners.singleAdUnit.MaxMediationBanners;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Sends each banner call to the multiple banners while Dart has turned their caching on, and to
 * the single banner otherwise. With the banner retry feature on, it also holds the first banner
 * load for bannerStartDelay seconds and, bannerShowFailRetryDelay seconds after the first request,
 * shows again a banner that was wanted but did not come up.
 */
public class MaxMediationBannerHandler {

    /**
     * Lazily created and never reset, so the MaxAds given on the first call is the one every later
     * caller shares.
     */
    private static MaxMediationBannerHandler maxMediationBannerHandler;
    private final MaxAds _maxAds;
    private final MaxMediationMultipleBanners _maxMediationMultipleBanners;
    /**
     * True only between scheduling the delayed first load and that load running; it is never set
     * in caching mode.
     */
    private boolean firstBannerLoadScheduled = false;
    /**
     * Makes the first_load event fire at most once for this handler's lifetime.
     */
    private boolean firstLoadSuccessTracked = false;

    private MaxMediationBannerHandler(MaxAds maxAds) {
        _maxAds = maxAds;
        _maxMediationMultipleBanners = MaxMediationMultipleBanners.getMaxMediationMultipleBannersInstance(maxAds);
    }

    /**
     * Later calls return the first instance and ignore their argument; the unsynchronized null
     * check assumes calls come from one thread.
     */
    public static MaxMediationBannerHandler getMaxMediationBannerHandler(MaxAds maxAds) {
        if (maxMediationBannerHandler == null) {
            maxMediationBannerHandler = new MaxMediationBannerHandler(maxAds);
        }
        return maxMediationBannerHandler;
    }

    public MaxMediationMultipleBanners getMaxMediationMultipleBanners() {
        return _maxMediationMultipleBanners;
    }

    public boolean isMultipleBannerCachingOn() {
        return _maxMediationMultipleBanners.isMultipleBannerCachingOn();
    }

    /**
     * Read through MaxAds on each use rather than cached, so it reflects the feature controller's
     * current instance.
     */
    private BannerLoadFailRetry getBannerLoadFailRetry() {
        return _maxAds.getMaxFeatureControllerInstance().getBannerLoadFailRetryInstance();
    }

    /**
     * Multiple banners get their units from Dart's ad unit ids; the single banner is built here.
     */
    public void checkAndInitAdUnits() {
        // Caching mode returns here, so neither the start delay nor the single banner's init
        // applies to it.
        if (isMultipleBannerCachingOn()) {
            _maxMediationMultipleBanners.init();
            return;
        }
        if (getBannerLoadFailRetry().isFeatureEnabled()) {
            // Set before maxBNObj.init() runs below, so the flag is already true during init and
            // stays true until the delayed load fires.
            firstBannerLoadScheduled = true;
            // The runtime gives seconds; a bannerStartDelay of 5 becomes 5000 ms.
            long delay = TimeUnit.SECONDS.toMillis(getBannerLoadFailRetry().getBannerLoadFailRetryRuntime().bannerStartDelay);
            // Posted to the main looper so the load runs on the UI thread, whatever thread called
            // init.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                firstBannerLoadScheduled = false;
                MaxMediationBanners.maxBNObj.load("initial_request");
            }, delay);
        }
        MaxMediationBanners.maxBNObj.init();
    }

    public boolean getFirstBannerLoadScheduled() {
        return firstBannerLoadScheduled;
    }

    /**
     * Each call schedules its own delayed check, so several calls give several independent
     * retries.
     */
    public void checkAndRetryForBannerShowCall() {
        if (!getBannerLoadFailRetry().isFeatureEnabled()) return;
        long delay = TimeUnit.SECONDS.toMillis(getBannerLoadFailRetry().getBannerLoadFailRetryRuntime().bannerShowFailRetryDelay);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Retries only when a show is still wanted and no banner has loaded by the time the
            // delay ends; otherwise the posted task does nothing.
            if (MaxMediationBanners.maxBNObj.getShouldShowBanner() && !MaxMediationBanners.getIsBannerLoaded()) {
                Log.d("DTC", "mediation log: max: banner: retrying the banner show call");
                // The third field records whether a load was already in progress when the retry
                // fired, as "true" or "false".
                _maxAds.sendAdTracking("banner", "show_fail_retry", "" + MaxMediationBanners.maxBNObj.isAnyBannerLoadInProgress(), "", "", "");
                MaxMediationBanners.maxBNObj.showBanner();
            }
        }, delay);
    }

    public void sendTrackingOnFirstLoadSuccess(AdUnitBanner adUnit) {
        // A null unit returns without setting the flag, so a later non-null unit can still be
        // tracked as the first load.
        if (firstLoadSuccessTracked || adUnit == null) return;
        firstLoadSuccessTracked = true;
        _maxAds.sendAdTracking("banner", "first_load", adUnit.getRequestCount() + "", adUnit.getRetryAttempt() + "", adUnit.getAdUnitId(), "");
    }

    public int getAdUnitsActive() {
        return isMultipleBannerCachingOn() ? _maxMediationMultipleBanners.getAdUnitsActive() : MaxMediationBanners.maxBNObj.getAdUnitsActive();
    }

    public int getTotalAdUnitsAllowedInSession() {
        // The single-banner path always counts as one allowed unit.
        return isMultipleBannerCachingOn() ? _maxMediationMultipleBanners.getTotalAdUnitsAllowedInSession() : 1;
    }

    public int getNumberOfAdUnitsInitialised() {
        // In single mode the initialised count and the active count are the same value.
        return isMultipleBannerCachingOn() ? _maxMediationMultipleBanners.getNumberOfAdUnitsInitialised() : MaxMediationBanners.maxBNObj.getAdUnitsActive();
    }

    public int getNumberOfLoadedAdUnits() {
        if (isMultipleBannerCachingOn()) return _maxMediationMultipleBanners.getNumberOfLoadedAdUnits();
        // The single banner counts as one loaded unit or none.
        return MaxMediationBanners.getIsBannerLoaded() ? 1 : 0;
    }

    public boolean isAnyBannerAvailable() {
        return getNumberOfLoadedAdUnits() > 0;
    }

    public boolean isAnyBannerLoadInProgress() {
        if (!isMultipleBannerCachingOn()) return MaxMediationBanners.maxBNObj.isAnyBannerLoadInProgress();
        // Null map entries are skipped; the first unit with a load in progress ends the scan.
        for (AdUnitBanner adUnit : _maxMediationMultipleBanners.getAdUnitsMap().values()) {
            if (adUnit != null && adUnit.getLoadInProgress()) return true;
        }
        return false;
    }

    public boolean showAd() {
        return isMultipleBannerCachingOn() ? _maxMediationMultipleBanners.checkAndShowBanner(null, true) : MaxMediationBanners.maxBNObj.showBanner();
    }

    public boolean hidePlacement() {
        return isMultipleBannerCachingOn() ? _maxMediationMultipleBanners.hidePlacement() : MaxMediationBanners.maxBNObj.hideBanner();
    }

    public void setShouldShowBanner(boolean shouldShow) {
        // Both back ends get the wish whatever the mode, so each holds the same value if the mode
        // read by later calls differs.
        _maxMediationMultipleBanners.setShouldShowBanner(shouldShow);
        MaxMediationBanners.maxBNObj.setShouldShowBanner(shouldShow);
    }

    /**
     * A show asked for before any banner unit exists is kept, so the banner comes up once built.
     */
    public void setBannerShowStatusAtStart(boolean status) {
        setShouldShowBanner(status);
    }

    public void addBannerToFlutterView(Activity activity) {
        if (isMultipleBannerCachingOn()) _maxMediationMultipleBanners.addBannerToFlutterView(activity);
        else MaxMediationBanners.maxBNObj.addBannerToFlutterView(activity);
    }

    public void showOrHideFlutterBanner(Activity activity, boolean show) {
        if (isMultipleBannerCachingOn()) _maxMediationMultipleBanners.showOrHideFlutterBanner(activity, show);
        else MaxMediationBanners.maxBNObj.showOrHideFlutterBanner(activity, show);
    }

    public void setBannerPriceCeilingCPM(String bannerAdUnitId, String cpmCeil, String cpmFloor, String avgCpm) {
        // Caching mode uses the ceiling and floor, single mode the ceiling and average;
        // bannerAdUnitId reaches only the single banner.
        if (isMultipleBannerCachingOn()) _maxMediationMultipleBanners.handlePriceCeilingUpdates(cpmCeil, cpmFloor);
        else MaxMediationBanners.maxBNObj.setPriceCeilingCPM(bannerAdUnitId, cpmCeil, avgCpm);
    }

    /**
     * Only the ceiling that follows an impression is kept; the floor Dart sends with it is not used.
     */
    public void newCPMCeilAfterBannerImpressionReceived(String cpmCeil, String cpmFloor) {
        if (isMultipleBannerCachingOn()) _maxMediationMultipleBanners.newCPMCeilAfterBannerImpressionReceived(cpmCeil);
        else MaxMediationBanners.maxBNObj.newCPMCeilAfterBannerImpressionReceived(cpmCeil);
    }

    public void updateAdUnit(JSONObject adUnits) {
        // Always goes to the multiple banners, whichever mode is on.
        _maxMediationMultipleBanners.updateAdUnit(adUnits);
    }

    /**
     * Mode is read when the callback arrives, so each event goes to whichever back end is active
     * at that moment.
     */
    public void onAdLoaded(MaxAd ad) {
        if (isMultipleBannerCachingOn()) _maxMediationMultipleBanners.onLoaded(ad);
        else MaxMediationBanners.maxBNObj.onLoaded(ad);
    }

    public void onAdLoadFailed(String adUnitId, MaxError error) {
        if (isMultipleBannerCachingOn()) _maxMediationMultipleBanners.onAdLoadFailed(adUnitId, error);
        else MaxMediationBanners.maxBNObj.onAdLoadFailed(adUnitId, error);
    }

    public void onAdClicked(MaxAd ad) {
        if (isMultipleBannerCachingOn()) _maxMediationMultipleBanners.onAdClicked(ad);
        else MaxMediationBanners.maxBNObj.onAdClicked(ad);
    }

    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        if (isMultipleBannerCachingOn()) _maxMediationMultipleBanners.onAdDisplayFailed(ad, error);
        else MaxMediationBanners.maxBNObj.onAdDisplayFailed(ad, error);
    }
}
