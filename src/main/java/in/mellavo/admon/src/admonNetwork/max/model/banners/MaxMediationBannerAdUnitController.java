package in.mellavo.admon.src.admonNetwork.max.model.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitBanner;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.DeviceInfo;
import in.mellavo.admon.src.supplemental.MediationUtil;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Ad units, ad views and Dart's caching data for multiple banners (banner_0, banner_1, ...). The
 * units live in the banner ad model, so the decision maker finds them by name and id; this keeps
 * each unit's MAX view. banner_0 gets its view at once and the others one at a time, 30 seconds
 * apart, while more than minMemory MB is free and the session allows more units.
 */
public class MaxMediationBannerAdUnitController {

    private final MaxMediationMultipleBanners _maxMediationMultipleBanners;
    private final MaxAds _maxAds;
    private final HashMap<String, MaxAdView> _adUnitIdToAdViewMap = new HashMap<>();
    private boolean _multipleBannerCachingOn = false;
    private int _memoryThreshold = 0;
    private int _totalAdUnitsAllowedInSession = 0;
    private int _bannerThreshold = 0;
    private int _bannerRefreshInterval = 0;
    private int _bannerReloadInterval = 0;
    private int _sendTrackingFlag = 0;

    MaxMediationBannerAdUnitController(MaxMediationMultipleBanners maxMediationMultipleBanners, MaxAds maxAds) {
        _maxMediationMultipleBanners = maxMediationMultipleBanners;
        _maxAds = maxAds;
    }

    /**
     * Turns multiple banners on. Each value comes as a string; a missing or unparsable one keeps
     * the value held before.
     */
    public void setMultipleBannersCachingData(MethodCall call) {
        Log.d("DTC", "mediation log: max: multiple banners: setMultipleBannersCachingData: " + call.arguments());
        _multipleBannerCachingOn = true;
        _memoryThreshold = MediationUtil.tryParseInt(call.argument("minMemory"), _memoryThreshold);
        _totalAdUnitsAllowedInSession = MediationUtil.tryParseInt(call.argument("maxBannerUnits"), _totalAdUnitsAllowedInSession);
        _bannerThreshold = MediationUtil.tryParseInt(call.argument("bannerThreshold"), _bannerThreshold);
        _bannerRefreshInterval = MediationUtil.tryParseInt(call.argument("bannerRefreshInterval"), _bannerRefreshInterval);
        _bannerReloadInterval = MediationUtil.tryParseInt(call.argument("bannerReloadInterval"), _bannerReloadInterval);
        _sendTrackingFlag = MediationUtil.tryParseInt(call.argument("sendTrackingFlag"), _sendTrackingFlag);
    }

    public void resetMultipleBannerCachingStatus() {
        _multipleBannerCachingOn = false;
    }

    public boolean isMultipleBannerCachingOn() {
        return _multipleBannerCachingOn;
    }

    public int getBannerThreshold() {
        return _bannerThreshold;
    }

    public int getBannerRefreshInterval() {
        return _bannerRefreshInterval;
    }

    public int getBannerReloadInterval() {
        return _bannerReloadInterval;
    }

    public boolean shouldFireTrackingForFeature() {
        return _sendTrackingFlag == 1;
    }

    public int getTotalAdUnitsAllowedInSession() {
        return _totalAdUnitsAllowedInSession;
    }

    public HashMap<String, AdUnitBanner> getNameToAdUnitMap() {
        HashMap<String, AdUnitBanner> map = new HashMap<>();
        for (Map.Entry<String, AdUnitBanner> entry : Mediation.getInstance().getBannerAdModel().getNameToAdUnitMap(1).entrySet()) {
            if (entry.getKey().startsWith("BANNER".toLowerCase() + "_")) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }

    public AdUnitBanner getAdUnitForAdUnitId(String adUnitId) {
        return Mediation.getInstance().getBannerAdModel().getAdUnitForAdUnitId(adUnitId);
    }

    public AdUnitBanner getAdUnitForName(String name) {
        return Mediation.getInstance().getBannerAdModel().getAdUnitForName(name);
    }

    public void updateNameToAdUnitMap(String name, AdUnitBanner adUnit) {
        Mediation.getInstance().getBannerAdModel().updateNameToAdUnitMap(name, adUnit);
    }

    public MaxAdView getAdViewForAdUnitId(String adUnitId) {
        return _adUnitIdToAdViewMap.get(adUnitId);
    }

    public MaxAdView getAdViewForPlacementName(String name) {
        AdUnit adUnit = getAdUnitForName(name);
        return adUnit == null ? null : _adUnitIdToAdViewMap.get(adUnit.getAdUnitId());
    }

    public int getNumberOfAdUnitsInitialised() {
        int count = 0;
        for (MaxAdView maxAdView : _adUnitIdToAdViewMap.values()) {
            if (maxAdView != null) count++;
        }
        return count;
    }

    /**
     * An empty ceiling or floor clears that side, so a request carries only the side the caller
     * names. The unit keeps the values for its load tracking.
     */
    public void setDynamicBidForAdView(MaxAdView maxAdView, String cpmCeil, String cpmFloor) {
        maxAdView.setExtraParameter("mCv4b", cpmCeil);
        maxAdView.setExtraParameter("jC7Fp", cpmFloor);
        AdUnit adUnit = getAdUnitForAdUnitId(maxAdView.getAdUnitId());
        if (adUnit != null) {
            adUnit.setCpmCeil(cpmCeil);
            adUnit.setCpmFloor(cpmFloor);
        }
    }

    /**
     * Registers the unit. With load available it also gets its view and a load, and the other units
     * are then given views one at a time; without, it waits with no view.
     */
    public void initialiseAdUnit(Activity activity, String adUnitName, String adUnitId, boolean isLoadAvailable) {
        AdUnitBanner adUnit = new AdUnitBanner(3, adUnitName, 2, adUnitId, "banner", "max_banner", 2, 1);
        Mediation.getInstance().getBannerAdModel().updateNameToAdUnitMap(adUnitName, adUnit);
        Mediation.getInstance().getBannerAdModel().updateAdUnitIdToNameMap(adUnitId, adUnitName);
        _adUnitIdToAdViewMap.put(adUnitId, null);
        if (!isLoadAvailable) return;

        createAdView(activity, adUnit);
        _maxMediationMultipleBanners.load(adUnitId, false);
        new Handler(Looper.getMainLooper()).postDelayed(() -> scheduleBannerAdUnitInitializer(activity), TimeUnit.SECONDS.toMillis(30));
    }

    private void createAdView(Activity activity, AdUnitBanner adUnit) {
        MaxAdView maxAdView = new MaxAdView(adUnit.getAdUnitId(), activity);
        GameSpecific.setFlutterBannerBackgroundColor(maxAdView);
        maxAdView.setExtraParameter("adaptive_banner", "true");
        int heightPx = AppLovinSdkUtils.dpToPx(activity, MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
        layoutParams.gravity = AdsGameSpecific.getIsBannerAtTop() ? Gravity.TOP : Gravity.BOTTOM;
        maxAdView.setLayoutParams(layoutParams);
        maxAdView.setVisibility(View.GONE);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(maxAdView);
        maxAdView.setPlacement(adUnit.getName());
        maxAdView.setRevenueListener(_maxAds);
        maxAdView.setListener(_maxAds);
        maxAdView.setAdReviewListener(_maxAds);
        _adUnitIdToAdViewMap.put(adUnit.getAdUnitId(), maxAdView);
        Mediation.getInstance().getUnifiedTracking().sendAdUnitInitTracking(adUnit);
    }

    /**
     * Gives the next waiting unit, by name, its view and a load, and comes back 30 seconds later,
     * until no unit waits or the session allows no more. Low memory skips a turn.
     */
    private void scheduleBannerAdUnitInitializer(Activity activity) {
        if (!_multipleBannerCachingOn) return;
        List<String> names = new ArrayList<>(getNameToAdUnitMap().keySet());
        Collections.sort(names);
        AdUnitBanner waiting = null;
        for (String name : names) {
            AdUnitBanner adUnit = getAdUnitForName(name);
            if (adUnit != null && getAdViewForAdUnitId(adUnit.getAdUnitId()) == null) {
                waiting = adUnit;
                break;
            }
        }
        String counts = _totalAdUnitsAllowedInSession + "@" + getNumberOfAdUnitsInitialised();
        if (waiting == null || getNumberOfAdUnitsInitialised() >= _totalAdUnitsAllowedInSession) {
            _maxAds.sendAdTracking("multiple_banners", "ad_unit_init", counts, "completed", "", "");
            return;
        }
        long availableMemory = DeviceInfo.getAvailableMemory(activity);
        String adUnitInfo = waiting.getAdUnitId() + "@" + waiting.getName();
        if (_memoryThreshold != -1 && availableMemory <= _memoryThreshold) {
            _maxAds.sendAdTracking("multiple_banners", "ad_unit_init", counts, "failed", adUnitInfo, "" + availableMemory);
        } else {
            createAdView(activity, waiting);
            _maxMediationMultipleBanners.load(waiting.getAdUnitId(), false);
            _maxAds.sendAdTracking("multiple_banners", "ad_unit_init", counts, "success", adUnitInfo, "" + availableMemory);
            _maxAds.sendCustomAdUnitInitTracking("banner_init");
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> scheduleBannerAdUnitInitializer(activity), TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * Destroys the unit's view and drops the unit. Returns false when it has no view.
     */
    public boolean deInitAdUnit(AdUnit adUnit) {
        MaxAdView maxAdView = _adUnitIdToAdViewMap.get(adUnit.getAdUnitId());
        if (maxAdView == null) return false;
        maxAdView.destroy();
        _adUnitIdToAdViewMap.remove(adUnit.getAdUnitId());
        Mediation.getInstance().getBannerAdModel().deInitAdUnit(adUnit);
        Log.d("DTC", "mediation log: max: cait: destroyed banner adUnit successfully " + adUnit.getName());
        return true;
    }
}
