/*
 * Wraps one AppLovin MAX rewarded ad object for a rewarded ad unit behind the RVInterface
 * contract. createRvAdObj must run first: it builds the MaxRewardedAd, routes its callbacks to the
 * MaxAds singleton and sets isInitDone, and until then loading, availability, showing and most
 * callbacks return false or do nothing. checkAndLoad and showAd do their checks on the calling
 * thread but make the SDK calls inside runOnUiThread, so a true result means the work was queued,
 * not that it finished. reload destroys and recreates the ad object, then asks MaxAds to load
 * again.
 */
package in.mellavo.admon.src.admonNetwork.max.model.videos.generic;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.ads.MaxRewardedAd;

import in.mellavo.admon.adTypeInterfaces.RVInterface;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitRv;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.admonNetwork.max.customAdapter.networks.ExternalCustomAdapterController;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.feature.adsSdk.AdsSdk;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

public class MaxMediationGenericVideoModel implements RVInterface {
    /**
     * Set to true in createRvAdObj and never reset in this class; nearly every method returns
     * early while it is false.
     */
    private boolean isInitDone = false;
    /**
     * Set by onAdDisplayed, cleared by onAdHidden, and read only in log output.
     */
    private boolean isAdPlaying = false;
    /**
     * Null until createRvAdObj runs and replaced on each reload; the UI-thread lambdas read
     * whichever object is current when they run.
     */
    private MaxRewardedAd rewardedAd = null;

    @Override
    public boolean checkAndLoad(@NonNull final AdUnitRv adUnit, String from) {
        if (!isInitDone) {
            return false;
        }

        try {
            Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": is loading " + adUnit.getAdUnitId());

            // A ready ad is kept, so no new request is made while one is cached.
            if (null != rewardedAd && rewardedAd.isReady()) {
                Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": rewarded video not loading - playing or present:" + adUnit.getAdUnitId() + " - " + isAdPlaying);
                return false;
            }

            Mediation.getInstance().getMActivity().runOnUiThread(() -> {
                // Read again when the lambda runs, which can be after reload has swapped the
                // object; with no object nothing is requested.
                if (rewardedAd == null) {
                    return;
                }

                AdsSdk adSdkObj = Mediation.getInstance().getFeatureController().getAdsSdk();

                // The price floor is applied only when all three checks pass: multiple rewarded
                // caching V2 is on, multiple ad units are allowed, and the floor switch is set.
                // The unit records the floor type, the multiplier from the feature config and the
                // handler's floor value, and the same floor value goes to the SDK as an extra
                // parameter.
                if (adSdkObj.isCachingMultipleRewardedV2On() && adSdkObj.getCachingMultipleRewardedV2Obj().canUseMultipleAdUnits() && adSdkObj.getCachingMultipleRewardedV2Obj().getFloorSwitch()) {

                    String floorValue = Mediation.getInstance().getMediationRvHandler().getFloorValue();
                    adUnit.setFloorType("floor_multiplier_1");
                    adUnit.setCpmFloorMultiplier(String.valueOf(adSdkObj.getCachingMultipleRewardedV2Obj().getFloorValue()));
                    adUnit.setCpmFloor(floorValue);

                    Log.d("DTC", "mediation log: max: video: loading adUnit with priceFloor: " + adUnit.getAdUnitId()+ " " + floorValue);
                    rewardedAd.setExtraParameter("jC7Fp", floorValue);
                }

                // Tells the custom adapter controller about the load for this ad unit id before
                // the request is made.
                ExternalCustomAdapterController.getInstance().processLoadAdEvent(adUnit.getAdUnitId(), "w2e");

                // The Amazon bid path is taken only when Amazon rewarded ads are enabled, the
                // unit's PS ad type is rewarded and APS init is done; the ad object is handed to
                // that bid request instead of calling loadAd here.
                if (MaxAds.getInstance().maxMediationAPS.isAmazonRVAdsEnabled() && adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED && MaxAds.getInstance().maxMediationAPS.getInitDone()) {
                    MaxAds.getInstance().maxMediationAPSRewardedVideos.getAmazonRewardedVideoBids(rewardedAd);
                } else {
                    rewardedAd.loadAd();
                }
                Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": request video");
            });

            // Returned as soon as the request is queued, before the SDK has loaded anything.
            return true;
        } catch (Exception e) {
            // Scheduling failures are sent to ad tracking with the exception message and then to
            // analytics, and the method falls through to false.
            Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": exception when loading video " + adUnit.getAdUnitId());
            MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "exception", e.getMessage(), "");
            Analytics.logException(e);
        }

        return false;
    }

    @Override
    public void createRvAdObj(@NonNull String adUnitId) {
        // The MaxAds singleton is registered as the revenue, event and ad review listener, so all
        // SDK callbacks for this object go there.
        rewardedAd = MaxRewardedAd.getInstance(adUnitId, Mediation.getInstance().getMActivity());
        Log.i("DTC", "mediation log: max: video: init logic: ad object is created: " + adUnitId);
        rewardedAd.setRevenueListener(MaxAds.getInstance());
        rewardedAd.setListener(MaxAds.getInstance());
        rewardedAd.setAdReviewListener(MaxAds.getInstance());
        AdUnit adUnit = Mediation.getInstance().getRewardedAdModel().getAdUnitForAdUnitId(adUnitId);

        // When the AdUnit lookup returns null, both this auto-retry step and the init tracking
        // below are skipped, but init is still marked done.
        if (adUnit != null && MaxAds.getInstance().getMaxFeatureControllerInstance().getSequentialAdLoadingInstance().shouldDisableRvAutoRetries()) {
            Log.d("DTC", "mediation log: max: multiple interstitials V3: disabling auto retry for adUnitId " + adUnit.getAdUnitId());
            rewardedAd.setExtraParameter("disable_auto_retries", "true");
            MaxAds.getInstance().sendAdTracking("", "autoretries_status", "", adUnit.getAdUnitId(), "", "");
        }

        // reload calls this method again with isInitDone already true, so init tracking is sent
        // only for the first object.
        if (!isInitDone && adUnit != null) {
            Mediation.getInstance().getUnifiedTracking().sendAdUnitInitTracking(adUnit);
        }

        isInitDone = true;
    }

    @Override
    public boolean isAdUnitActive() {
        return isInitDone;
    }

    @Override
    public boolean isAdUnitAvailable(@NonNull final AdUnitRv rv) {
        if (!isInitDone) {
            return false;
        }

        try {
            if (null == rewardedAd) {
                return false;
            }
            return rewardedAd.isReady();
        } catch (Exception e) {
            MaxAds.getInstance().sendAdTrackingWithAdUnitId(rv, "exception", "generic_rv_model", "");
            Log.d("DTC", "mediation log: max: video: is video available exception " + e.getMessage());
            Analytics.logException(e);
        }

        return false;
    }

    @Override
    public void onAdClicked(@NonNull String adNetwork) {
        if (!isInitDone) {
            return;
        }

        Log.d("DTC", "mediation log: max: video: " + adNetwork + ": clicked");
    }

    @Override
    public void onAdDisplayFailed(@NonNull String adNetwork, @NonNull String adType, @NonNull String errMessage) {
        if (!isInitDone) {
            return;
        }

        Log.d("DTC", "mediation log: max: video: " + adType + ": playback error," + adNetwork + " " + errMessage);
    }

    @Override
    public void onAdDisplayed(@NonNull String adNetwork, @NonNull String adType) {
        if (!isInitDone) {
            return;
        }

        isAdPlaying = true;
        Log.d("DTC", "mediation log: max: video: " + adNetwork + ": onAdDisplayed, network " + adType);
    }

    @Override
    public void onAdHidden() {
        if (!isInitDone) {
            return;
        }

        // Clears the playing flag set in onAdDisplayed.
        isAdPlaying = false;

    }

    @Override
    public void onAdLoadFailed(@NonNull String adNetwork, @NonNull String adType) {
        Log.d("DTC", "mediation log: max: video: onAdLoadFailed" + adNetwork + " " + adType);
    }

    @Override
    public boolean onAdLoaded(@NonNull String adNetwork, double adCpm) {
        if (!isInitDone) {
            return false;
        }

        Log.i("DTC", "mediation log: checking onAdLoaded rewarded");
        return rewardedAd != null;
    }

    @Override
    public void reload(@NonNull final AdUnitRv adUnit, @Nullable String from) {
        Log.d("DTC", "mediation log: max: video: reload " + adUnit.getName() + " " + adUnit.getAdUnitId());

        if (rewardedAd != null) {
            rewardedAd.destroy();
            Mediation.getInstance().getUnifiedTracking().destroyTracking(adUnit, "rvcv2", "NOT_SHOWN_TIMER", 3);
            // The CPM is reset to 0.0 and the loaded flag cleared so the unit is not treated as
            // filled until the new object loads.
            adUnit.setCpm(0.0);
            adUnit.setLoaded(false);
            // Recreating through createRvAdObj reattaches the listeners and extra parameters
            // before MaxAds requests a new load with the same from value.
            createRvAdObj(adUnit.getAdUnitId());
            MaxAds.getInstance().checkAndLoad(adUnit, from);
        }
    }

    @Override
    public boolean showAd(@NonNull final AdUnitRv adUnit) {
        if (!isInitDone) {
            return false;
        }

        try {
            // Availability is checked on the calling thread; the show itself runs later on the UI
            // thread with the unit name as placement.
            if (isAdUnitAvailable(adUnit)) {
                Log.d("DTC", "mediation log: max: video: showing rewarded video for " + adUnit.getName());

                Mediation.getInstance().getMActivity().runOnUiThread(() -> {
                    try {
                        if (rewardedAd != null) {
                            rewardedAd.showAd(adUnit.getName(), Mediation.getInstance().getMActivity());
                        } else {
                            // If the object is gone by the time the lambda runs, a debug counter
                            // is tracked instead of showing, while the caller has already received
                            // true.
                            try {
                                Track.trackCounter("ad_tracking_debug", MediationUtil.getAdTypeNameForGamePlacement(adUnit.getCurrentlyUsedAs()), "null_value_tracking", "", adUnit.getName(), "adObj_null", "generic_rv_model", "", "");
                            } catch (Exception e) {
                                Analytics.logException(e);
                            }
                        }
                    } catch (Exception e) {
                        Log.d("DTC", "mediation log: max: exception when showing video, " + e.getMessage());
                        Analytics.logException(e);
                    }
                });

                return true;
            }
        } catch (Exception e) {
            MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            Log.d("DTC", "mediation log: max: video: exception when showing rewarded video -> " + e.getMessage());
            Analytics.logException(e);
        }
        return false;
    }

}
