/*
 * Keeps one instance of each MAX feature object and hands them out through getters, so callers
 * share the same feature state. Three features are built in the constructor from the Mediation and
 * MaxAds passed on first creation, and the other two with no arguments. init then initializes all
 * five in a fixed order.
 */
package in.mellavo.admon.src.admonNetwork.max.features;

import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.admonNetwork.max.features.adsSoundController.AdsSoundController;
import in.mellavo.admon.src.admonNetwork.max.features.appOpen.caching.AppOpenAdUnitCaching;
import in.mellavo.admon.src.admonNetwork.max.features.banner.loadFailRetry.BannerLoadFailRetry;
import in.mellavo.admon.src.admonNetwork.max.features.selectiveInit.SelectiveInit;
import in.mellavo.admon.src.admonNetwork.max.features.sequentialAdLoading.SequentialAdLoading;
import in.mellavo.admon.src.controller.Mediation;

/**
 * Holds the MAX feature objects, built once with MaxAds. init runs on every MaxAds.init call and
 * sets each feature up from its switch, experiment and runtime; sequential loading and banner
 * retry read the user's calendar day, so the ads SDK must be initialized first.
 */
public class MaxFeatureController {

    /**
     * Process-wide instance, created lazily by getMaxFeatureControllerInstance and never replaced.
     */
    private static MaxFeatureController maxFeatureController;
    private final SelectiveInit selectiveInit;
    private final SequentialAdLoading sequentialAdLoading = new SequentialAdLoading();
    private final AdsSoundController adsSoundController;
    private final AppOpenAdUnitCaching appOpenAdUnitCaching;
    private final BannerLoadFailRetry bannerLoadFailRetry = new BannerLoadFailRetry();

    private MaxFeatureController(Mediation mediation, MaxAds maxAds) {
        selectiveInit = new SelectiveInit(mediation, maxAds);
        adsSoundController = new AdsSoundController(mediation);
        appOpenAdUnitCaching = new AppOpenAdUnitCaching(mediation);
    }

    /**
     * The arguments matter only on the first call; later calls return the existing instance and
     * ignore them.
     */
    public static MaxFeatureController getMaxFeatureControllerInstance(Mediation mediation, MaxAds maxAds) {
        if (maxFeatureController == null) {
            maxFeatureController = new MaxFeatureController(mediation, maxAds);
        }
        return maxFeatureController;
    }

    /**
     * Nothing here records that init ran, so each call re-runs every feature's setup in this
     * order.
     */
    public void init() {
        selectiveInit.init();
        adsSoundController.init();
        appOpenAdUnitCaching.init();
        sequentialAdLoading.initialize();
        bannerLoadFailRetry.initialize();
    }

    /**
     * The getters return the same objects every time, built in the constructor or at field
     * initialisation.
     */
    public SelectiveInit getSelectiveInitInstance() {
        return selectiveInit;
    }

    public SequentialAdLoading getSequentialAdLoadingInstance() {
        return sequentialAdLoading;
    }

    public AdsSoundController getAdsSoundControllerInstance() {
        return adsSoundController;
    }

    public AppOpenAdUnitCaching getAppOpenCachingInstance() {
        return appOpenAdUnitCaching;
    }

    public BannerLoadFailRetry getBannerLoadFailRetryInstance() {
        return bannerLoadFailRetry;
    }
}
