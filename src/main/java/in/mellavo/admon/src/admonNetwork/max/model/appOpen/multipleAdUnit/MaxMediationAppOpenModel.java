package in.mellavo.admon.src.admonNetwork.max.model.appOpen.multipleAdUnit;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.sdk.AppLovinSdk;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitAo;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.HashMap;

/**
 * Keeps MAX app-open objects by ad unit id for the app-open caching controller and runs their load,
 * floor and show steps; the units themselves live in the app-open ad model. A null object marks a
 * unit that waits to be created.
 */
public class MaxMediationAppOpenModel {

    private static MaxMediationAppOpenModel _maxMediationMultipleAppOpen;
    private final MaxAds _maxAds;
    private final HashMap<String, MaxAppOpenAd> _adUnitIdToAdObjMap = new HashMap<>();

    private MaxMediationAppOpenModel(MaxAds maxAds) {
        _maxAds = maxAds;
    }

    public static MaxMediationAppOpenModel getMaxMediationMultipleAppOpenInstance(MaxAds maxAds) {
        if (_maxMediationMultipleAppOpen == null) {
            _maxMediationMultipleAppOpen = new MaxMediationAppOpenModel(maxAds);
        }
        return _maxMediationMultipleAppOpen;
    }

    public MaxAppOpenAd getAdObjForAdUnitId(String adUnitId) {
        return _adUnitIdToAdObjMap.get(adUnitId);
    }

    public HashMap<String, MaxAppOpenAd> getAdUnitIdToAdObjMap() {
        return _adUnitIdToAdObjMap;
    }

    public void updateAdUnitIdToAdObjMap(String adUnitId, MaxAppOpenAd adObj) {
        _adUnitIdToAdObjMap.put(adUnitId, adObj);
    }

    /**
     * The unit must be flagged loaded and its object ready.
     */
    public boolean isAdUnitAvailable(AdUnit adUnit) {
        MaxAppOpenAd adObj = getAdObjForAdUnitId(adUnit.getAdUnitId());
        return adUnit.getLoaded() && adObj != null && adObj.isReady();
    }

    /**
     * Returns false, requesting nothing, for a null object or an id the app-open model does not
     * know. The controller has already stamped the request for its tracking.
     */
    public boolean load(MaxAppOpenAd adObj) {
        if (adObj == null) return false;
        AdUnitAo adUnit = Mediation.getInstance().getAppOpenAdModel().getAdUnitForAdUnitId(adObj.getAdUnitId());
        if (adUnit == null) return false;
        Mediation.getInstance().getFeatureController().sendDataBeforeAdLoad();
        adObj.loadAd();
        Log.d("DTC", "mediation log: max: multiple appOpen: request appOpen " + adUnit.getName());
        _maxAds.sendAdTrackingWithAdUnitId(adUnit, "request", "" + adUnit.getRequestCount(), "");
        return true;
    }

    /**
     * An empty floor sends none; a floor also keeps b2b loading off for the unit.
     */
    public void setDynamicBidForAdView(Activity activity, MaxAppOpenAd adObj, String cpmFloor) {
        if (adObj == null || cpmFloor == null) return;
        Log.d("DTC", "mediation log: max: multiple appOpen: setDynamicBid floor " + adObj.getAdUnitId() + " " + cpmFloor);
        adObj.setExtraParameter("jC7Fp", cpmFloor);
        if (!cpmFloor.isEmpty()) {
            AppLovinSdk.getInstance(activity).getSettings().setExtraParameter("disable_b2b_ad_unit_ids", adObj.getAdUnitId());
        }
    }

    /**
     * On success the unit is at once unloaded with CPM 0, so it is not picked again before it
     * shows. Returns false when no object is stored for it.
     */
    public boolean showAdForAdUnit(AdUnitAo adUnit) {
        MaxAppOpenAd adObj = getAdObjForAdUnitId(adUnit.getAdUnitId());
        if (adObj == null) {
            try {
                Track.trackCounter("ad_tracking_debug", MediationUtil.getAdTypeNameForGamePlacement(adUnit.getCurrentlyUsedAs()), "null_value_tracking", "", adUnit.getName(), "adObj_null", "", "", "");
            } catch (Exception e) {
                Analytics.logException(e);
            }
            return false;
        }
        Mediation.getInstance().getMActivity().runOnUiThread(() -> adObj.showAd(adUnit.getName(), Mediation.getInstance().getMActivity()));
        Mediation.getInstance().getUnifiedTracking().viewRequest(adUnit);
        adUnit.setCpm(0.0);
        adUnit.setLoaded(false);
        Mediation.getInstance().getAppOpenAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
        _maxAds.sendAdTrackingWithAdUnitId(adUnit, "view_request", "", "" + PSUtil.isOnline(), adUnit.getAdUnitId());
        return true;
    }
}
