/*
 * Runs BidMachine header-bidding auctions before MoPub loads banner, interstitial and rewarded
 * video ads. init must run first: it stores the activity used by every request, sets privacy
 * flags, optionally registers Amazon demand, builds the price-rounding tables that roundBids
 * reads, and starts the SDK. On success, each auction listener sets the rounding step for the
 * winning price and hands the fetched bid parameters to the matching MoPub wrapper before
 * triggering its load. Failed auctions and auctions with no parameters still load. Every stage is
 * counted through Track.
 */
package in.mellavo.common.bidmachine;

import android.util.Log;

import androidx.annotation.NonNull;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.BidMachineMediationSettings;
import com.mopub.mobileads.BidMachineUtils;

import in.mellavo.AdsGameSpecific;
import in.mellavo.Track;
import in.mellavo.Util;
import in.mellavo.common.PSUtil;
import in.mellavo.common.mopub.PSMopubAds;
import in.mellavo.common.mopub.PSMopubBanners;
import in.mellavo.common.mopub.PSMopubInterstitials;
import in.mellavo.common.mopub.PSMopubRewardedVideos;

import io.bidmachine.AdRequest;
import io.bidmachine.AdsFormat;
import io.bidmachine.BidMachine;
import io.bidmachine.BidMachineFetcher;
import io.bidmachine.ads.networks.AmazonConfig;
import io.bidmachine.banner.BannerRequest;
import io.bidmachine.banner.BannerSize;
import io.bidmachine.interstitial.InterstitialRequest;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.rewarded.RewardedRequest;
import io.bidmachine.utils.BMError;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;

public class PSBidMachine {

    private static AppActivity activity;
    /**
     * Rounding config format: ad-type segments are separated by ':', entries within a segment by
     * '^', and each entry is threshold-step. Segment order gives ad types 1, 2 and 3 as roundBids
     * uses them: interstitial, banner and rewarded.
     */
    private static String defaultRounding = "20-1^40-2^100-5^0-10:7-0.1^0-0.2:20-1^40-2^100-5^150-10^0-25";
    /**
     * bidsRounding[t][i] is the step for ad type t+1, entry i. It runs parallel to
     * bidsRoundingThresholds[t][i], and updateRoundingConfig rebuilds both together.
     */
    private static double[][] bidsRounding;
    private static double[][] bidsRoundingThresholds;

    public static void init(AppActivity a) {
        activity = a;
        // Test mode and logging are off. The user is marked as subject to GDPR and COPPA until
        // grantConsent changes the GDPR flag.
        BidMachine.setTestMode(false);
        BidMachine.setLoggingEnabled(false);
        BidMachine.setSubjectToGDPR(true);
        BidMachine.setCoppa(true);

        // Amazon demand is registered only when the game enables it, with a mediation config for
        // each of four ad formats.
        if(AdsGameSpecific.isAmazonAdsEnabled()) {
            AmazonConfig amazonConfig = new AmazonConfig("").withMediationConfig(AdsFormat.Banner_320x50, "")
                    .withMediationConfig(AdsFormat.Banner_728x90, "").withMediationConfig(
                            AdsFormat.InterstitialStatic, "").withMediationConfig(AdsFormat.InterstitialVideo, "");

            BidMachine.registerNetworks(amazonConfig);
        }

        // The tables are built before the SDK starts, so they exist before any auction can
        // succeed.
        updateRoundingConfig();

        BidMachine.initialize(activity, "116");
    }

    public static boolean isBidMachineEnabled() {
        return false;
    }

    public static void grantConsent() {
        // Returns at once while isBidMachineEnabled is false. Otherwise the GDPR subject flag
        // follows MoPub's consent manager, and the consented IAB vendor list is passed on only
        // when GDPR applies.
        if(!isBidMachineEnabled()) { return; }
        Log.i("DTC","mopub log: grantBidMachine consent called");
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        if (manager != null && manager.gdprApplies()) {
            Log.d("DTC","mopub log: grantBidMachine consent gdpr applies");
            BidMachine.setSubjectToGDPR(true);
            BidMachine.setConsentConfig(true, MoPub.getPersonalInformationManager().getConsentData().getConsentedVendorListIabFormat());
        } else {
            BidMachine.setSubjectToGDPR(false);
        }
    }
    
    /**
     * Returns a new empty map on each call.
     */
    public static Map<String, String> getBidMachineConfiguration() {
        Map<String, String> localExtras = new HashMap<String, String>();
        return localExtras;
    }

    public static void getBannerBids(final boolean loadBanner) {
        // Tablets request the 728x90 size; other devices request 320x50.
        BannerSize bannerSize = BannerSize.Size_320x50;
        if(PSUtil.isTablet()) {
            bannerSize = BannerSize.Size_728x90;
        }

        BannerRequest bannerRequest = new BannerRequest.Builder()
                .setSize(bannerSize)
                .setListener(new AdRequest.AdRequestListener<BannerRequest>(){
                    @Override
                    public void onRequestSuccess(@NonNull BannerRequest bannerRequest, @NonNull AuctionResult auctionResult) {
                        Log.i("DTC", "mopub log: banner: BidMachine: request success");
                        // ad type 2 is banner in the rounding config
                        roundBids(2, auctionResult.getPrice());
                        // The bm_pf entry of the fetched parameters is what gets reported as the
                        // rounded price. When fetch returns null, the banner still loads, but
                        // without bid keywords.
                        Map<String, String> params = BidMachineFetcher.fetch(bannerRequest);
                        if (params != null) {
                            trackSuccessResponse("banner", "response", auctionResult.getDemandSource(), auctionResult.getPrice()+"", auctionResult.getSeat());
                            trackSuccessResponse("banner", "rounded", auctionResult.getDemandSource(), params.get("bm_pf")+"", auctionResult.getSeat());
                            // Keywords and a copy of the parameters reach the banner wrapper
                            // before load, so the MoPub request carries the bid.
                            PSMopubBanners.setKeywords(BidMachineUtils.toMoPubKeywords(params));
                            PSMopubBanners.setLocalExtras(new HashMap<String, String>(params));
                            // Loads only when the caller asked for it. With loadBanner false, the
                            // bid is only staged on the wrapper for a later load.
                            checkAndLoadBanner(loadBanner);
                        } else {
                            trackAction("banner", "error");
                            Log.i("DTC", "mopub log: banner: BidMachine: params fetching failed");
                            checkAndLoadBanner(loadBanner);
                        }
                    }

                    @Override
                    public void onRequestFailed(@NonNull BannerRequest bannerRequest, @NonNull BMError bmError) {
                        trackAction("banner", "fail");
                        Log.i("DTC", "mopub log: banner: BidMachine: request failed - "+bmError.getMessage());
                        checkAndLoadBanner(loadBanner);
                    }

                    // Expiry is only tracked and triggers no load, unlike success and failure.
                    @Override
                    public void onRequestExpired(@NonNull BannerRequest bannerRequest) {
                        Log.i("DTC", "mopub log: banner: BidMachine: request expired - "+bannerRequest.toString());
                        trackAction("banner", "expired");
                    }
                }).build();
        Log.i("DTC","mopub log: banner: BidMachine: making banner request"+bannerRequest.toString());
        // Uses the activity stored by init, so init must already have run.
        bannerRequest.request(activity);
        trackAction("banner", "request");
    }

    private static void checkAndLoadBanner(boolean loadBanner) {
        if(!loadBanner) {
            return;
        }
        PSMopubBanners.load();
    }

    /**
     * psAdType is passed unchanged to PSMopubInterstitials.load in all three cases: success,
     * missing parameters and failure.
     */
    public static void getInterstitialBids(final int psAdType) {
        InterstitialRequest interstitialRequest = new InterstitialRequest.Builder()
                .setListener(new AdRequest.AdRequestListener<InterstitialRequest>(){
                    @Override
                    public void onRequestSuccess(@NonNull InterstitialRequest interstitialRequest, @NonNull AuctionResult auctionResult) {
                        Log.i("DTC","mopub log: interstitial: BidMachine: request success");
                        // ad type 1 is interstitial in the rounding config
                        roundBids(1, auctionResult.getPrice());
                        Map<String, String> params = BidMachineFetcher.fetch(interstitialRequest);
                        if (params != null) {
                            trackSuccessResponse("interstitial", "response", auctionResult.getDemandSource(), auctionResult.getPrice()+"", auctionResult.getSeat());
                            trackSuccessResponse("interstitial", "rounded", auctionResult.getDemandSource(), params.get("bm_pf")+"", auctionResult.getSeat());
                            PSMopubInterstitials.setKeywords(BidMachineUtils.toMoPubKeywords(params));
                            PSMopubInterstitials.setLocalExtras(new HashMap<String, String>(params));
                            PSMopubInterstitials.load(psAdType);
                        } else {
                            trackAction("interstitial", "error");
                            PSMopubInterstitials.load(psAdType);
                        }
                    }

                    @Override
                    public void onRequestFailed(@NonNull InterstitialRequest interstitialRequest, @NonNull BMError bmError) {
                        trackAction("interstitial", "fail");
                        Log.i("DTC","mopub log: interstitial: BidMachine: request failed - "+bmError.getMessage());
                        PSMopubInterstitials.load(psAdType);
                    }

                    @Override
                    public void onRequestExpired(@NonNull InterstitialRequest interstitialRequest) {
                        Log.i("DTC","mopub log: interstitial: BidMachine: request expired - "+interstitialRequest.toString());
                        trackAction("interstitial", "expired");
                    }
                }).build();

        interstitialRequest.request(activity);
        trackAction("interstitial", "request");
    }

    public static void getRewardedBids(final int psAdType) {
        RewardedRequest rewardedRequest = new RewardedRequest.Builder()
                .setListener(new AdRequest.AdRequestListener<RewardedRequest>(){
                    @Override
                    public void onRequestSuccess(@NonNull RewardedRequest rewardedRequest, @NonNull AuctionResult auctionResult) {
                        Log.i("DTC","mopub log: video: BidMachine: request success");
                        // ad type 3 is rewarded video in the rounding config
                        roundBids(3, auctionResult.getPrice());
                        Map<String, String> params = BidMachineFetcher.fetch(rewardedRequest);
                        if (params != null) {
                            trackSuccessResponse("w2e", "response", auctionResult.getDemandSource(), auctionResult.getPrice()+"", auctionResult.getSeat());
                            trackSuccessResponse("w2e", "rounded", auctionResult.getDemandSource(), params.get("bm_pf")+"", auctionResult.getSeat());
                            PSMopubRewardedVideos.setKeywords(BidMachineUtils.toMoPubKeywords(params));
                            // Rewarded bids are passed to MoPub as mediation settings rather than
                            // local extras.
                            PSMopubRewardedVideos.setMediationSettings(new BidMachineMediationSettings(params));
                            PSMopubRewardedVideos.load(psAdType);
                        } else {
                            trackAction("w2e", "error");
                            PSMopubRewardedVideos.load(psAdType);
                        }
                    }

                    @Override
                    public void onRequestFailed(@NonNull RewardedRequest rewardedRequest, @NonNull BMError bmError) {
                        trackAction("w2e", "fail");
                        Log.i("DTC","mopub log: video: BidMachine: request failed - "+bmError.getMessage());
                        PSMopubRewardedVideos.load(psAdType);
                    }

                    @Override
                    public void onRequestExpired(@NonNull RewardedRequest rewardedRequest) {
                        Log.i("DTC","mopub log: video: BidMachine: request expired - "+rewardedRequest.toString());
                        trackAction("w2e", "expired");
                    }
                }).build();

        rewardedRequest.request(activity);
        trackAction("w2e", "request");
    }

    private static void trackAction(String adname, String action) {
        // Counter fields are, in order: the ad name, the action, the current MoPub screen, the
        // online flag and the bidmachine source label.
        Track.trackCounter("ad_tracking", adname, action, PSMopubAds.screen, Util.isOnline()+"", "bidmachine", "", "", "");
    }

    private static void trackSuccessResponse(String placement, String stage, String networkName, String cpm, String experiment) {
        Log.i("DTC","mopub log: BidMachine success:"+placement+" - "+stage+" - "+networkName+" - "+cpm+" - "+experiment);
        // The auction's seat value is reported in the experiment slot of the counter.
        Track.trackCounter("ad_tracking", placement, stage, networkName, cpm, "bidmachine",""+experiment, "", "");
    }

    public static void updateRoundingConfig() {
        String rConfig = AdsGameSpecific.getBidMachineRounding();
        // A null config falls back to defaultRounding; an empty or malformed string is parsed as
        // given.
        if(rConfig == null) {
            rConfig = defaultRounding;
        }

        String[] adTypesRConfig = rConfig.split(":");
        bidsRounding = new double[adTypesRConfig.length][];
        bidsRoundingThresholds = new double[adTypesRConfig.length][];
        for(int at=0;at<adTypesRConfig.length;at++) {
            String[] configs = adTypesRConfig[at].split("\\^");
            bidsRounding[at] = new double[configs.length];
            bidsRoundingThresholds[at] = new double[configs.length];
            for(int c=0;c<configs.length;c++) {
                String[] bc = configs[c].split("-");
                // The threshold is assigned before the step is parsed, so an entry without '-'
                // keeps its threshold with a step of 0.0. An unparsable threshold leaves both
                // values at 0.0. Errors are logged and parsing continues with the next entry.
                try {
                    bidsRoundingThresholds[at][c] = Double.parseDouble(bc[0]);
                    // The step is kept to one decimal place: 1.04 becomes 1.0, and 0.25 becomes
                    // 0.3.
                    bidsRounding[at][c] = Math.round(Double.parseDouble(bc[1]) * 10.0) / 10.0;
                    Log.i("DTC","mopub log: Bid rounding - "+bidsRoundingThresholds[at][c]+" - "+bidsRounding[at][c]);
                } catch (Exception e) {
                    Log.i("DTC","mopub log: Bid rounding - Exception in rounding of bids - "+e.getMessage());
                }
            }
        }
    }

    /**
     * Passes BidMachineFetcher the step of the first entry, in config order, whose threshold is
     * above the price; entries are not sorted. A threshold of 0 never matches a non-negative
     * price, so it only matters as the last entry, which is used when nothing matches. With the
     * default table, interstitial price 25 misses 20, matches 40 and gets a step of 2, while price
     * 150 matches nothing and gets 10. For banners, price 5 gets 0.1 and price 9 gets 0.2.
     */
    public static void roundBids(int adType, double price) {
        Log.i("DTC","mopub log: Bid rounding start - rounding for adType - "+adType+" - price - "+price);
        // Ad types are 1-based. An adType below 1, or above the number of config segments, throws
        // ArrayIndexOutOfBoundsException.
        int typeIndex = adType - 1;
        boolean rounded = false;
        for(int at =0;at<bidsRoundingThresholds[typeIndex].length;at++) {
            if(price < bidsRoundingThresholds[typeIndex][at]) {
                Log.i("DTC","mopub log: Bid rounding - rounding for adType - "+adType+" - price - "+price+" - rounding - "+bidsRounding[typeIndex][at]);
                BidMachineFetcher.setPriceRounding(bidsRounding[typeIndex][at]);
                rounded = true;
                break;
            }
        }

        if(!rounded) {
            BidMachineFetcher.setPriceRounding(bidsRounding[typeIndex][bidsRounding[typeIndex].length-1]);
            Log.i("DTC","mopub log: Bid rounding - rounding for adType - "+adType+" - price - "+price+" - rounding - "+bidsRounding[typeIndex][bidsRounding[typeIndex].length-1]);
        }
    }
}
