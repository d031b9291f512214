/*
 * Keeps MAX interstitial ad objects by ad unit id and uses them to load, price and show units held
 * in the InterstitialAdModel that Mediation exposes. An ad object must be stored with
 * updateAdUnitIdToAdObjMap before a ready check or show can find it. setDynamicBidForAdView always
 * applies the price ceiling to the ad object but applies the floor only while floorSwitch is on.
 * setFloorSwitch(true) must therefore come before prices are set if a floor should reach the ad
 * object.
 */
package in.mellavo.admon.src.admonNetwork.max.model.interstitials.multipleAdUnitV3;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.ads.MaxInterstitialAd;

import in.mellavo.admon.model.adTypeModel.InterstitialAdModel;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.HashMap;
import java.util.Locale;

public class MaxMediationInterstitialModelV3 {

    private final MaxAds _maxAds;
    /**
     * Held per instance, so each object sees only the ad objects registered on it.
     */
    private final HashMap<String, MaxInterstitialAd> _adUnitIdToAdObjMap = new HashMap<>();
    /**
     * Starts off, so no floor reaches an ad object until setFloorSwitch(true) is called.
     */
    private boolean floorSwitch = false;

    protected MaxMediationInterstitialModelV3(MaxAds maxAds) {
        _maxAds = maxAds;
    }

    protected MaxInterstitialAd getAdObjForAdUnitId(String adUnitId) {
        if (!_adUnitIdToAdObjMap.containsKey(adUnitId)) {
            return null;
        } else {
            return _adUnitIdToAdObjMap.get(adUnitId);
        }
    }

    protected HashMap<String, MaxInterstitialAd> getAdUnitIdToAdObjMap() {
        return _adUnitIdToAdObjMap;
    }

    protected boolean getFloorSwitch() {
        return floorSwitch;
    }

    /**
     * True only when the unit's loaded flag is set, an object is registered, and that object
     * reports isReady.
     */
    protected boolean isAdUnitAvailable(AdUnit adUnit) {
        MaxInterstitialAd adObj = getAdObjForAdUnitId(adUnit.getAdUnitId());
        return adUnit.getLoaded() && adObj != null && adObj.isReady();
    }

    /**
     * Returns true only when a request was issued: the ad object must be non-null and its id known
     * to the InterstitialAdModel, otherwise nothing is sent or tracked.
     */
    protected boolean load(MaxInterstitialAd adObj, String placement) {
        boolean toReturn = false;

        if (adObj != null) {

            InterstitialAdModel model = Mediation.getInstance().getInterstitialAdModel();
            AdUnit adUnit = model.getAdUnitForAdUnitId(adObj.getAdUnitId());
            if (adUnit != null) {
                Mediation.getInstance().getFeatureController().sendDataBeforeAdLoad();

                // Video interstitials go through Amazon bidding first when APS is ready
                if (_maxAds.maxMediationAPS.getInitDone() && _maxAds.maxMediationAPS.isAmazonVIAdsEnabled() && adUnit.getPsAdType() == Mediation.PS_AD_TYPE_INTERSTITIAL) {
                    _maxAds.maxMediationAPSVideoInterstitials.getAmazonVideoInterstitialBids(adObj);
                } else {
                    adObj.loadAd();
                }

                Log.d("DTC", "mediation log: max: multiple interstitials V3: request interstitial " + adUnit.getName());
                _maxAds.sendAdTrackingWithAdUnitId(adUnit, "request", "" + adUnit.getRequestCount(), "");
                Mediation.getInstance().getUnifiedTracking().requestTracking(adUnit, placement);
                toReturn = true;
            }
        }
        return toReturn;
    }

    /**
     * Nothing happens unless the ad object, both prices and a matching AdUnitIt exist.
     */
    protected void setDynamicBidForAdView(Activity activity, MaxInterstitialAd adObj, String cpmCeil, String cpmFloor) {
        if (adObj != null && cpmCeil != null && cpmFloor != null) {

            InterstitialAdModel model = Mediation.getInstance().getInterstitialAdModel();
            AdUnitIt adUnit = model.getAdUnitForAdUnitId(adObj.getAdUnitId());
            if (adUnit != null) {
                // These formatted copies only feed the log line; "%5f" prints six decimals, so
                // "2.5" logs as "2.500000". Any string that passes isStringValid must parse as a
                // number here.
                String ceil = MediationUtil.isStringValid(cpmCeil) ? String.format(Locale.US, "%5f", Double.parseDouble(cpmCeil)) : "";
                String floor = MediationUtil.isStringValid(cpmFloor) ? String.format(Locale.US, "%5f", Double.parseDouble(cpmFloor)) : "";

                Log.d("DTC", "mediation log: max: multiple interstitials V3: setDynamicBid data " + adObj.getAdUnitId() + " ceil: " + ceil + " floor: " + floor);
                cpmCeil = MediationUtil.isStringValid(cpmCeil) ? cpmCeil : "1000.0";
                adObj.setExtraParameter("mCv4b", cpmCeil);
                // With floorSwitch off, no floor is set on the ad object, yet the raw cpmFloor,
                // even an empty one, is still stored on the unit below. With it on, an invalid
                // floor becomes "0.0" first.
                if (floorSwitch) {
                    cpmFloor = MediationUtil.isStringValid(cpmFloor) ? cpmFloor : "0.0";
                    adObj.setExtraParameter("jC7Fp", cpmFloor);
                }
                adUnit.setCpmCeil(cpmCeil);
                adUnit.setCpmFloor(cpmFloor);
                Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
            }
        }
    }

    protected void setFloorSwitch(boolean fs) {
        floorSwitch = fs;
    }

    /**
     * True means the show was posted to the UI thread. This method leaves the unit's loaded flag
     * and cpm unchanged. A missing ad object only records a debug counter and returns false.
     */
    protected boolean showAdForAdUnit(AdUnit adUnit) {
        boolean toReturn = false;
        MaxInterstitialAd adObj = getAdObjForAdUnitId(adUnit.getAdUnitId());

        if (adObj != null) {
            Mediation.getInstance().getMActivity().runOnUiThread(()-> adObj.showAd(adUnit.getName(), Mediation.getInstance().getMActivity()));

            Mediation.getInstance().getUnifiedTracking().viewRequest(adUnit);

            _maxAds.sendAdTrackingWithAdUnitId(adUnit, "view_request", "", "" + PSUtil.isOnline(), adUnit.getAdUnitId());
            toReturn = true;
        } else {
            try {
                Track.trackCounter("ad_tracking_debug", MediationUtil.getAdTypeNameForGamePlacement(adUnit.getCurrentlyUsedAs()), "null_value_tracking", "", adUnit.getName(), "adObj_null", "", "", "");
            } catch (Exception ex) {
                Analytics.logException(ex);
            }
        }

        return toReturn;
    }

    /**
     * Replaces any object already stored under the same id.
     */
    protected void updateAdUnitIdToAdObjMap(String adUnitId, MaxInterstitialAd adObj) {
        _adUnitIdToAdObjMap.put(adUnitId, adObj);
        Log.d("DTC", "mediation log: max: multiple interstitials V3: updateAdUnitIdToAdObjMap: " + _adUnitIdToAdObjMap);
    }
}
