/*
 * Tracks MAX interstitial ad objects by ad unit id and uses them to load, price, show and remove
 * units held in the InterstitialAdModel that Mediation exposes. An ad object must be stored with
 * updateAdUnitIdToAdObjMap before any lookup, ready check or show can find it. load issues the
 * request and reports it to tracking. setDynamicBidForAdView writes price limits to both the ad
 * object and the stored unit. showAdForAdUnit posts the show to the UI thread and clears the
 * unit's loaded state.
 */
package in.mellavo.admon.src.admonNetwork.max.model.interstitials.multipleAdUnit;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;

import in.mellavo.admon.model.adTypeModel.InterstitialAdModel;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.admonNetwork.max.customAdapter.CustomAdapterController;
import in.mellavo.admon.src.admonNetwork.max.customAdapter.networks.ExternalCustomAdapterController;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.HashMap;

public class MaxMediationInterstitialModel {

    private final MaxAds _maxAds;
    /**
     * Static, so every instance, including ones made through the public constructor, reads and
     * writes the same entries.
     */
    private static final HashMap<String, MaxInterstitialAd> _adUnitIdToAdObjMap = new HashMap<>();

    private static MaxMediationInterstitialModel _maxMediationMultipleInterstitials;

    public MaxMediationInterstitialModel(MaxAds maxAds) {
        _maxAds = maxAds;
    }

    /**
     * Only the first call creates the instance, so a different MaxAds passed on any later call is
     * ignored.
     */
    public static MaxMediationInterstitialModel getMaxMediationMultipleInterstitialsInstance(MaxAds maxAds) {
        if (_maxMediationMultipleInterstitials == null) {
            _maxMediationMultipleInterstitials = new MaxMediationInterstitialModel(maxAds);
        }
        return _maxMediationMultipleInterstitials;
    }

    public MaxInterstitialAd getAdObjForAdUnitId(String adUnitId) {
        if (!_adUnitIdToAdObjMap.containsKey(adUnitId)) {
            return null;
        } else {
            return _adUnitIdToAdObjMap.get(adUnitId);
        }
    }

    public HashMap<String, MaxInterstitialAd> getAdUnitIdToAdObjMap() {
        return _adUnitIdToAdObjMap;
    }

    /**
     * All three must hold: the unit's own loaded flag, a registered ad object, and that object's
     * isReady; a loaded flag with no registered object still gives false.
     */
    public boolean isAdUnitAvailable(AdUnit adUnit) {
        MaxInterstitialAd adObj = getAdObjForAdUnitId(adUnit.getAdUnitId());
        return adUnit.getLoaded() && adObj != null && adObj.isReady();
    }

    /**
     * Returns true only when a request was actually issued, which needs a non-null ad object whose
     * id the InterstitialAdModel knows; otherwise nothing is sent or tracked.
     */
    public boolean load(MaxInterstitialAd adObj, String placement) {
        boolean toReturn = false;

        if (adObj != null) {

            InterstitialAdModel model = Mediation.getInstance().getInterstitialAdModel();
            AdUnit adUnit = model.getAdUnitForAdUnitId(adObj.getAdUnitId());
            if (adUnit != null) {
                Mediation.getInstance().getFeatureController().sendDataBeforeAdLoad();

                // The SDK-wide setting is applied before the request starts so that it already
                // holds for this load.
                if (CustomAdapterController.getInstance().shouldDisableSequentialLoadingForInternalFlowLogic("interstitial")) {
                    Log.d("admon", "mediation log: max: customAdapter: turning off sequential loading for IT");
                    AppLovinSdk.getInstance(Mediation.getInstance().getMActivity()).getSettings().setExtraParameter("disable_b2b_ad_unit_ids", adUnit.getAdUnitId());
                }

                ExternalCustomAdapterController.getInstance().processLoadAdEvent(adUnit.getAdUnitId(), "interstitial");

                // Video interstitials go through Amazon bidding first when APS is ready
                if (_maxAds.maxMediationAPS.getInitDone() && _maxAds.maxMediationAPS.isAmazonVIAdsEnabled() && adUnit.getPsAdType() == Mediation.PS_AD_TYPE_INTERSTITIAL) {
                    _maxAds.maxMediationAPSVideoInterstitials.getAmazonVideoInterstitialBids(adObj);
                } else {
                    adObj.loadAd();
                }
                Log.d("DTC", "mediation log: max: multiple interstitials: request interstitial " + adUnit.getName());
                _maxAds.sendAdTrackingWithAdUnitId(adUnit, "request", "" + adUnit.getRequestCount(), "");
                Mediation.getInstance().getUnifiedTracking().requestTracking(adUnit, placement);
                toReturn = true;
            }
        }
        return toReturn;
    }

    /**
     * The name is read before removal because the model keeps unit data by name, not by id.
     */
    public void removeAdUnitFromMaps(String adUnitId) {
        InterstitialAdModel model = Mediation.getInstance().getInterstitialAdModel();
        String nameForUnitId = model.getNameForAdUnitId(adUnitId);

        _adUnitIdToAdObjMap.remove(adUnitId);
        _adUnitIdToAdObjMap.remove(adUnitId);

        model.removeAdUnitData(nameForUnitId);
    }

    /**
     * Does nothing unless the ad object, both prices and a matching AdUnitIt exist. An empty price
     * takes a default: ("", "2.5") puts ceiling "1000.0" and floor "2.5" on both the ad object and
     * the unit.
     */
    public void setDynamicBidForAdView(Activity activity, MaxInterstitialAd adObj, String cpmCeil, String cpmFloor) {
        if (adObj != null && cpmCeil != null && cpmFloor != null) {

            InterstitialAdModel model = Mediation.getInstance().getInterstitialAdModel();
            AdUnitIt adUnit = model.getAdUnitForAdUnitId(adObj.getAdUnitId());
            if (adUnit != null) {
                Log.d("DTC", "mediation log: max: multiple interstitials: setDynamicBid data " + adObj.getAdUnitId() + " ceil: " + cpmCeil + " floor: " + cpmFloor);
                cpmCeil = !cpmCeil.isEmpty() ? cpmCeil : "1000.0";
                adObj.setExtraParameter("mCv4b", cpmCeil);
                cpmFloor = !cpmFloor.isEmpty() ? cpmFloor : "0.0";
                adObj.setExtraParameter("jC7Fp", cpmFloor);
                AppLovinSdk.getInstance(activity).getSettings().setExtraParameter("disable_b2b_ad_unit_ids", adUnit.getAdUnitId());
                adUnit.setCpmCeil(cpmCeil);
                adUnit.setCpmFloor(cpmFloor);
                // Writing the unit back under its name lets later lookups by name see the new
                // prices.
                Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
            }
        }
    }

    /**
     * True means the show was posted to the UI thread, not that the ad appeared. A missing ad
     * object only records a debug counter and returns false.
     */
    public boolean showAdForAdUnit(AdUnitIt adUnit) {
        boolean toReturn = false;
        MaxInterstitialAd adObj = getAdObjForAdUnitId(adUnit.getAdUnitId());

        if (adObj != null) {
            Mediation.getInstance().getMActivity().runOnUiThread(()-> adObj.showAd(adUnit.getName(), Mediation.getInstance().getMActivity()));

            Mediation.getInstance().getUnifiedTracking().viewRequest(adUnit);
            // Clearing the loaded flag right away makes isAdUnitAvailable return false for this
            // unit, whatever the ad object reports.
            adUnit.setCpm(0.0);
            adUnit.setLoaded(false);
            Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);

            _maxAds.sendAdTrackingWithAdUnitId(adUnit, "view_request", "", "" + PSUtil.isOnline(), adUnit.getAdUnitId());
            toReturn = true;
        } else {
            try {
                // A failure while recording the counter is logged and swallowed, so the method
                // still returns false.
                Track.trackCounter("ad_tracking_debug", MediationUtil.getAdTypeNameForGamePlacement(adUnit.getCurrentlyUsedAs()), "null_value_tracking", "", adUnit.getName(), "adObj_null", "", "", "");
            } catch (Exception ex) {
                Analytics.logException(ex);
            }
        }

        return toReturn;
    }

    public void updateAdUnitIdToAdObjMap(String adUnitId, MaxInterstitialAd adObj) {
        _adUnitIdToAdObjMap.put(adUnitId, adObj);
        Log.d("DTC", "mediation log: max: multiple interstitials: updateAdUnitIdToAdObjMap: " + _adUnitIdToAdObjMap);
    }
}
