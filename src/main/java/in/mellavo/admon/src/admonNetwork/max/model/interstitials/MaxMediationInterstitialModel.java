/*
 * Keeps a registry of interstitial ad units for one mediation network and drives their load, show
 * and bid-setting steps. The three maps are static, so every instance, including each new one made
 * by the factory method, shares the same entries. Lookups by ad unit id go through the id-to-name
 * map first and then the name-to-AdUnit map, so both must be filled before getAdUnitForAdUnitId,
 * load or setDynamicBidForAdView can find a unit. load then showPlacement is the expected order,
 * and show resets the unit's loaded flag and CPM so it must be loaded again.
 */
package in.mellavo.admon.src.admonNetwork.max.model.interstitials;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;

import in.mellavo.admon.src.admonNetwork.max.MaxMediationProvider;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

import java.util.HashMap;

public class MaxMediationInterstitialModel {
    /**
     * Overwritten on every call to the factory method, so it always refers to the most recently
     * created instance.
     */
    private static MaxMediationInterstitialModel _maxMediationMultipleInterstitials = null;
    private final MaxMediationProvider _maxMediationProvider;

    /*
     * adUnit adUnitId to name Map
     * */
    private final static HashMap<String, String> _adUnitIdToNameMap = new HashMap<>(); // adUnitId -> adUnit.getName()
    private final static HashMap<String, AdUnit> _nameToAdUnitMap = new HashMap<>(); // adUnit.getName() -> adUnit Object
    private final static HashMap<String, MaxInterstitialAd> _adUnitIdToAdObjMap = new HashMap<>(); // adUnitId -> MaxInterstitialAd
    public MaxMediationInterstitialModel(MaxMediationProvider maxMediationProvider){
        _maxMediationProvider = maxMediationProvider;
    }
    /**
     * Builds a fresh instance on each call rather than reusing the stored one; the static maps
     * keep earlier entries either way.
     */
    public static MaxMediationInterstitialModel getMaxMediationMultipleInterstitialsInstance(MaxMediationProvider maxMediationProviderInstance) {
        _maxMediationMultipleInterstitials = new MaxMediationInterstitialModel(maxMediationProviderInstance);
        return _maxMediationMultipleInterstitials;
    }

    /*
     * Getters
     * */
    public MaxInterstitialAd getAdObjForAdUnitId(String adUnitId){
        if(!_adUnitIdToAdObjMap.containsKey(adUnitId)) return null;
        return _adUnitIdToAdObjMap.get(adUnitId);
    }

    /**
     * Resolves in two steps, id to name and then name to AdUnit; a missing link at either step
     * gives null, and any exception is logged and also gives null.
     */
    public AdUnit getAdUnitForAdUnitId(String adUnitId){
        try{
            String name = getNameForAdUnitId(adUnitId);
            if(name != null){
                return getAdUnitForName(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
        return null;
    }

    public AdUnit getAdUnitForName(String name){
        if(!_nameToAdUnitMap.containsKey(name)) return null;
        return _nameToAdUnitMap.get(name);
    }

    public HashMap<String, MaxInterstitialAd> getAdUnitIdToAdObjMap(){
        return _adUnitIdToAdObjMap;
    }

    public HashMap<String, AdUnit> getAdUnitsMap(){
        return _nameToAdUnitMap;
    }

    public String getNameForAdUnitId(String adUnitId){
        if(!_adUnitIdToNameMap.containsKey(adUnitId)) return null;
        return _adUnitIdToNameMap.get(adUnitId);
    }

    /*
     * Utility functions
     * */
    public boolean isPlacementAvailable(AdUnit adUnit){
        // True only when the unit is marked loaded, an ad object is registered for its id, and
        // that object reports ready, so a unit just shown fails here until it loads again.
        MaxInterstitialAd adObj = getAdObjForAdUnitId(adUnit.getAdUnitId());
        return (adUnit.getLoaded() && adObj != null) && adObj.isReady();
    }

    public boolean load(MaxInterstitialAd adObj){
        if(adObj == null) return false;
        // Returns false without requesting anything when the ad object's id has no registered
        // AdUnit.
        AdUnit adUnit = getAdUnitForAdUnitId(adObj.getAdUnitId());
        if(adUnit == null) return false;
        // The bid path is taken only when the bidding helper has finished init, video interstitial
        // ads are enabled, and the unit's ad type is 1; every other case calls loadAd directly.
        if(_maxMediationProvider.maxMediationAPS.getInitDone() && _maxMediationProvider.maxMediationAPS.isAmazonVIAdsEnabled() && adUnit.getPsAdType() == 1){
            _maxMediationProvider.maxMediationAPSVideoInterstitials.getAmazonVideoInterstitialBids(adObj);
        } else {
            adObj.loadAd();
        }
        Log.d("DTC", "mediation log: max: multiple interstitials: request interstitial " + adUnit.getName());
        // The request is tracked with the unit's current request count whichever load path was
        // taken.
        _maxMediationProvider.sendAdTrackingWithAdUnitId(adUnit, "request", adUnit.getRequestCount() + "", "");
        return true;
    }

    public void removeAdUnitFromMaps(String toBeRemovedAdUnitId){
        // The name is read before the id mappings are removed, since the lookup depends on the
        // id-to-name entry that the next lines delete.
        String name = getNameForAdUnitId(toBeRemovedAdUnitId);
        _adUnitIdToAdObjMap.remove(toBeRemovedAdUnitId);
        _adUnitIdToNameMap.remove(toBeRemovedAdUnitId);
        _nameToAdUnitMap.remove(name);
    }

    public void setDynamicBidForAdView(Activity activity, MaxInterstitialAd ad, String amazonCeil, String amazonFloor){
        if(ad == null || amazonCeil == null || amazonFloor == null) return;
        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        if(adUnit == null) return;
        Log.d("DTC", "mediation log: max: multiple interstitials: setDynamicBid data " + ad.getAdUnitId() + " ceil: " + amazonCeil + " floor: " + amazonFloor);
        // An empty ceil becomes 1000.0 and an empty floor becomes 0.0, so a ceil of "" with a
        // floor of "2.5" sends 1000.0 and 2.5; null values return early instead.
        if(amazonCeil.equals("")) amazonCeil = "1000.0";
        ad.setExtraParameter("mCv4b", amazonCeil); // ceil price
        if(amazonFloor.equals("")) amazonFloor = "0.0";
        ad.setExtraParameter("jC7Fp", amazonFloor); // floor price
        AppLovinSdk.getInstance(activity).getSettings().setExtraParameter("disable_b2b_ad_unit_ids", adUnit.getAdUnitId());

        // The final, possibly defaulted, values are copied onto the AdUnit and written back so
        // later reads of the registry see them.
        adUnit.setCpmCeil(amazonCeil);
        adUnit.setCpmFloor(amazonFloor);
        updateNameToAdUnitMap(adUnit.getName(), adUnit);
    }

    public boolean showPlacement(AdUnit adUnit){
        MaxInterstitialAd adObj = getAdObjForAdUnitId(adUnit.getAdUnitId());
        if(adObj != null){
            Activity activity = Mediation.mediation.getMActivity();
            // The show is posted to the UI thread, so the state reset and tracking below run
            // before the ad is actually on screen.
            activity.runOnUiThread(() -> adObj.showAd(adUnit.getName()));
            // Clearing CPM and the loaded flag makes isPlacementAvailable return false for this
            // unit until it is loaded again.
            adUnit.setCpm(0.0);
            adUnit.setLoaded(false);
            updateNameToAdUnitMap(adUnit.getName(), adUnit);
            _maxMediationProvider.sendAdTrackingWithAdUnitId(adUnit, "view_request", "", PSUtil.isOnline() + "", adUnit.getAdUnitId());
            return true;
        }
        return false;
    }

    /*
     * Setters
     * */

    public void updateAdUnitIdToAdObjMap(String adUnitId, MaxInterstitialAd adObj) {
        _adUnitIdToAdObjMap.put(adUnitId, adObj);
        Log.d("DTC", "mediation log: max: multiple interstitials: updateAdUnitIdToAdObjMap: " + _adUnitIdToAdObjMap.toString());
    }

    public void updateAdUnitIdToNameMap(String adUnitId, String name) {
        _adUnitIdToNameMap.put(adUnitId, name);
        Log.d("DTC", "mediation log: max: multiple interstitials: updateAdUnitIdToNameMap: " + _adUnitIdToNameMap.toString());
    }

    public void updateNameToAdUnitMap(String name, AdUnit adUnit) {
        _nameToAdUnitMap.put(name, adUnit);
        // Reads the entry back only to log its JSON form.
        AdUnit printAdUnit = _nameToAdUnitMap.get(name);
        if(printAdUnit != null){
            Log.d("DTC", "mediation log: max: multiple interstitials: updateNameToAdUnitMap: " + printAdUnit.getJSONObject().toString());
        }
    }
}
