/*
 * Keeps a pool of cached banner ad units named banner_0, banner_1 and so on, each backed by a
 * MaxAdView held by MaxMediationBannerAdUnitController, and decides which one is visible.
 * updateAdUnit reads the config and initialises or re-points units, then load requests an ad on
 * the UI thread. The MaxAds callbacks onLoaded and onAdLoadFailed record CPM and flags, or
 * schedule a retry. While shouldShow is set, checkAndShowBanner swaps in the best loaded unit
 * through showPlacement and arms Handler timers for reload and re-show. A separate Flutter path
 * puts its own view for banner_0 into the activity content root.
 */
package in.mellavo.admon.src.admonNetwork.max.model.banners;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitBanner;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationConstants;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import io.flutter.plugin.common.MethodCall;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one banner at a time from a pool of cached MAX banner ad units named banner_0, banner_1,
 * and so on, always picking the loaded unit with the highest CPM. Auto-refresh is kept off, and
 * reloads and re-shows are driven by Handler timers in checkAndShowBanner.
 */
public class MaxMediationMultipleBanners {

	/**
	 * Not a singleton: getMaxMediationMultipleBannersInstance builds a new instance and overwrites
	 * this field on every call.
	 */
	private static MaxMediationMultipleBanners _maxMediationMultipleBanners;
	/**
	 * Owns the name-to-unit map and the MaxAdView lookups, and is built with a reference back to
	 * this object; unit flags changed here are written back through updateNameToAdUnitMap.
	 */
	private final MaxMediationBannerAdUnitController _maxMediationBannerAdUnitController;
	private final MaxAds _maxAds;

	/**
	 * Used only by the Flutter path and separate from the controller's pooled views; it is
	 * replaced on every createFlutterBannerView call.
	 */
	private MaxAdView flutterBannerView;

	/**
	 * shouldShow means the game wants a banner on screen. It gates re-shows from onLoaded, the
	 * re-show timer and the hiding of freshly loaded views in load. showingBanner is only reported
	 * by getShowingBanner.
	 */
	private boolean shouldShow = false; 
	private boolean showingBanner = false; 
	private boolean shouldShowFlutterBanner = false;
	/**
	 * Name of the unit currently on screen, or "" when none. showPlacement sets it on the UI
	 * thread and hidePlacement clears it, and deInitAdUnit refuses to destroy the unit it names.
	 */
	private String placementNameInView = "";
	private String bannerShownScreen = "";

	/**
	 * _bannerShownAt marks when the current show began. _nextBannerAt is that time plus the
	 * refresh interval, and the re-show timer acts only once the current timestamp reaches it.
	 */
	private long _bannerShownAt = 0L;
	private long _nextBannerAt = 0L;

	/**
	 * "" means unset and causes setDynamicBidForAdView to be skipped; cpmCeilPostImpression is
	 * used only in the load tracking string built by onLoaded.
	 */
	private String cpmCeilValueToSet = "";
	private String cpmFloorValueToSet = "";
	private String cpmCeilPostImpression = "";

	public MaxMediationMultipleBanners(MaxAds maxAds) {
		_maxAds = maxAds;
		_maxMediationBannerAdUnitController = new MaxMediationBannerAdUnitController(this, _maxAds);
	}

	/**
	 * A previous Flutter view is detached and destroyed first, so repeated calls never stack views
	 * in the content root. All three listeners are MaxAds, so this view's callbacks go through
	 * MaxAds like the pooled ones.
	 */
	private void createFlutterBannerView(Activity activity, AdUnitBanner adUnit) {
		if (flutterBannerView != null) {
			if (flutterBannerView.getParent() != null) {
				((ViewGroup) flutterBannerView.getParent()).removeView(flutterBannerView);
			}
			flutterBannerView.destroy();
		}

		flutterBannerView = new MaxAdView(adUnit.getAdUnitId(), activity);
		GameSpecific.setFlutterBannerBackgroundColor(flutterBannerView);

		// Retrieve the maximum possible height for the given width from the device.
		flutterBannerView.setExtraParameter("adaptive_banner", "true");
		// getAdaptiveSize gives the height in dp, which is converted to pixels because
		// FrameLayout.LayoutParams take pixels.
		int adViewHeight = AppLovinSdkUtils.dpToPx(activity, MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adViewHeight);
		if (AdsGameSpecific.getIsBannerAtTop()) {
			params.gravity = Gravity.TOP;
		} else {
			params.gravity = Gravity.BOTTOM;
		}
		flutterBannerView.setLayoutParams(params);

		ViewGroup root = activity.findViewById(android.R.id.content);
		root.addView(flutterBannerView);
		flutterBannerView.setPlacement(adUnit.getName());

		flutterBannerView.setRevenueListener(_maxAds);
		flutterBannerView.setListener(_maxAds);
		flutterBannerView.setAdReviewListener(_maxAds);
	}

	/**
	 * Scans the map, skipping null and unloaded units, and keeps the first unit whose CPM strictly
	 * beats the best so far. A loaded unit with CPM 0 or below is never chosen, ties go to
	 * whichever comes first in HashMap order, and "" is returned when nothing qualifies. Example:
	 * loaded 0.8 and 1.2 with an unloaded 3.0 gives the id of the 1.2 unit.
	 */
	private String getAdUnitIdWithBestLoadedCpm() {
		double bestCpm = 0;
		String bestAdUnitId = "";
		for (Map.Entry<String, AdUnitBanner> set : this.getAdUnitsMap().entrySet()) {
			AdUnitBanner updatedAdUnit = set.getValue();
			if (updatedAdUnit == null || !updatedAdUnit.getLoaded()) {
				continue;
			}
			if (bestCpm < updatedAdUnit.getCpm()) {
				bestAdUnitId = updatedAdUnit.getAdUnitId();
				bestCpm = updatedAdUnit.getCpm();
			}

			Log.d("DTC", "mediation log: max: multiple banners: getAdUnitIdWithBestLoadedCpm: " + updatedAdUnit.getName() + " " + updatedAdUnit.getCpm());
		}
		return bestAdUnitId;
	}

	public static MaxMediationMultipleBanners getMaxMediationMultipleBannersInstance(MaxAds maxAds) {
		_maxMediationMultipleBanners = new MaxMediationMultipleBanners(maxAds);
		return _maxMediationMultipleBanners;
	}

	/**
	 * Posted to the UI thread because view visibility must change there; stopping auto-refresh
	 * keeps the hidden view from fetching on its own.
	 */
	private void hideAdView(MaxAdView maxAdView) {
		Mediation.getInstance().getMActivity().runOnUiThread(() -> {
			maxAdView.setVisibility(View.GONE);
			maxAdView.stopAutoRefresh();
		});
	}

	/**
	 * Returns true once the show is posted to the UI thread, and the view change happens later. It
	 * returns false for an unknown unit, a load in progress, a missing view, or a unit not yet
	 * loaded, in which case it starts a load first.
	 */
	private boolean showPlacement(String adUnitId, boolean isFreshShow) {
		Log.d("DTC", "mediation log: max: multiple banners: coming here to show banner ad for " + adUnitId);
		AdUnitBanner adUnit = _maxMediationBannerAdUnitController.getAdUnitForAdUnitId(adUnitId);
		if (adUnit == null) {
			Log.d("DTC", "mediation log: max: multiple banners: adUnit is null for " + adUnitId);
			return false;
		}

		// The screen of the last shown banner is kept, so "view" tracking fires only on a screen
		// change.
		String previousScreen = bannerShownScreen;
		// Read before posting, so the screen recorded is the one current when the show was
		// requested.
		String screen = Mediation.getInstance().getScreen();

		if (adUnit.getLoadInProgress()) {
			Log.d("DTC", "mediation log: max: multiple banners: load already in progress " + adUnitId);
			return false;
		}

		MaxAdView maxAdView = _maxMediationBannerAdUnitController.getAdViewForAdUnitId(adUnitId);
		if (maxAdView == null) {
			Log.d("DTC", "mediation log: max: multiple banners: banner view is null " + adUnitId);
			return false;
		}

		if (AdsGameSpecific.shouldChangeBannerPosition()) {
			changeBannerPosition(maxAdView);
		}

		if (!adUnit.getLoaded()) {
			load(adUnitId, false);
			return false;
		}

		// Analytics
		Mediation.getInstance().getMActivity().runOnUiThread(() -> {
			placementNameInView = adUnit.getName();

			maxAdView.setVisibility(View.VISIBLE);

			// Zeroing CPM and clearing loaded drops the shown unit out of best-CPM selection and
			// the loaded counts. It also lets load accept it again, so the reload timer can fetch
			// a fresh ad into the same view.
			adUnit.setCpm(0.0);
			adUnit.setLoaded(false);
			_maxMediationBannerAdUnitController.updateNameToAdUnitMap(adUnit.getName(), adUnit);

			// Auto-refresh stays off, so refresh timing is set only by the timers in
			// checkAndShowBanner.
			maxAdView.stopAutoRefresh();
			if (isFreshShow) {
				// Only a show the game asked for is reported as a banner show, so timer-driven
				// swaps are not counted as new requests.
				Mediation.getInstance().getUnifiedTracking().bannerShow(adUnit);
			}

			// set only if not same screen
			bannerShownScreen = screen;
			if (!previousScreen.equals(screen)) {
				_maxAds.sendAdTrackingWithAdUnitId(adUnit, "view", "" + PSUtil.isOnline(), "" + adUnit.getAdTimeToLoad());
			}
		});

		return true;
	}

	/**
	 * Uses banner_0's unit data but its own flutterBannerView. Ceiling and floor are applied
	 * together only when a ceiling is set, and the request goes through Amazon bidding only when
	 * APS banners are enabled and APS init is done; otherwise loadAd is called directly.
	 */
	public void addBannerToFlutterView(Activity activity) {
		AdUnitBanner adUnit = this.getAdUnitsMap().get("BANNER".toLowerCase() + "_0");
		if (adUnit == null) {
			return;
		}

		createFlutterBannerView(activity, adUnit);

		adUnit.updateDataBeforeRequest("initial_request");
		adUnit.setAdRequestTime();
		_maxMediationBannerAdUnitController.updateNameToAdUnitMap(adUnit.getName(), adUnit);

		if (!cpmCeilValueToSet.equals("")) {
			_maxMediationBannerAdUnitController.setDynamicBidForAdView(flutterBannerView, cpmCeilValueToSet, cpmFloorValueToSet);
		}

		boolean isAmazonBannerAdsEnabled = _maxAds.maxMediationAPS.isAmazonBannerAdsEnabled();
		if (isAmazonBannerAdsEnabled && _maxAds.maxMediationAPS.getInitDone()) {
			_maxAds.maxMediationAPSBanners.getAmazonBannerBids(flutterBannerView);
		} else {
			flutterBannerView.loadAd();
		}
		_maxAds.sendAdTrackingWithAdUnitId(adUnit, "request", "" + adUnit.getRequestCount(), "");
		Mediation.getInstance().getUnifiedTracking().requestTracking(adUnit, "initial_request");
	}

	/**
	 * Moves the view into a new RelativeLayout inside the game's FrameLayout at a fixed 50dp
	 * height. Layout params are built before the null and parent checks, so a detached view is
	 * left untouched.
	 */
	public void changeBannerPosition(MaxAdView maxAdView) {
		Mediation.getInstance().getMActivity().runOnUiThread(() -> {
			RelativeLayout relativeLayout = new RelativeLayout(Mediation.getInstance().getMActivity());
			FrameLayout frameLayout = AdsGameSpecific.getFrameLayout();
			RelativeLayout.LayoutParams bannerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, Mediation.getInstance().getMActivity().getResources().getDisplayMetrics()));

			// Top only when the game places banners at the top and does not force the bottom;
			// every other case aligns to the bottom.
			if (AdsGameSpecific.getIsBannerAtTop() && !AdsGameSpecific.shouldDisplayBannerAtBottom ()) {
				bannerLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				bannerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			bannerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);

			if (maxAdView == null || maxAdView.getParent() == null) {
				return;
			}
			ViewGroup oldParent = (ViewGroup) maxAdView.getParent();
			oldParent.removeView(maxAdView);
			// The old wrapper is dropped only when it is a RelativeLayout, is now empty and sits
			// directly under the FrameLayout. That keeps wrappers left by earlier calls from
			// piling up.
			if (oldParent instanceof RelativeLayout && oldParent.getChildCount() == 0 && oldParent.getParent() == frameLayout) {
				frameLayout.removeView(oldParent);
			}
			frameLayout.addView(relativeLayout);
			relativeLayout.addView(maxAdView, bannerLp);
		});
	}

	/**
	 * isFreshShow is true for a show the game asks for, false for a resume or a refresh.
	 */
	public boolean checkAndShowBanner(AdUnit updatedAdUnit, boolean isFreshShow) {
		// Off any app activity nothing is shown, and no flag changes.
		if (!PSUtil.isOnAnyAppActivity()) {
			return false;
		}

		// A game-initiated call while a banner is already wanted is treated as done without
		// picking again. For example, two show calls in a row only act on the first.
		if (updatedAdUnit == null && shouldShow) {
			return true;
		}

		shouldShow = true;
		showingBanner = true;
		Log.d("DTC", "mediation log: max: multiple banners: checkAndShowBanner: " + updatedAdUnit);

		// get cpm of adunits which are loaded.
		String bestAdUnitId = getAdUnitIdWithBestLoadedCpm();
		Log.d("DTC", "mediation log: max: multiple banners: checkAndShowBanner: " + updatedAdUnit + " " + bestAdUnitId + " " + placementNameInView);
		AdUnitBanner adUnit = _maxMediationBannerAdUnitController.getAdUnitForAdUnitId(bestAdUnitId);

		// A non-empty id with no unit behind it is tracked as a show error. An empty id means
		// nothing is loaded, so banner_0 is used and showPlacement will start its load.
		if (adUnit == null) {
			if (!bestAdUnitId.equals("")) {
				_maxAds.sendAdTracking("multiple_banners", "error_in_show", bestAdUnitId, placementNameInView, "", "");
				return false;
			}
			adUnit = _maxMediationBannerAdUnitController.getAdUnitForName("BANNER".toLowerCase() + "_0");
			if (adUnit == null) {
				return false;
			}
		}

		long currentTimestamp = MediationUtil.getCurrentTimestamp();
		// Nothing on screen, so the chosen unit is shown at once.
		if (placementNameInView.equals("")) {
			if (!shouldShow) {
				return false;
			}
			_bannerShownAt = currentTimestamp;
			boolean ok = showPlacement(adUnit.getAdUnitId(), isFreshShow);
			if (!ok) {
				return false;
			}
		} else {
			// A callback for a unit that arrives within the refresh interval of the current show
			// must not replace it. Example: with an interval of 30, if banner_1 was shown at 100
			// and banner_2 loads at 110, onLoaded passes banner_2, 110 < 130 and the names differ,
			// so this returns false and banner_1 stays.
			if (updatedAdUnit != null && currentTimestamp < _bannerShownAt + _maxMediationBannerAdUnitController.getBannerRefreshInterval()) {
				// don't hide the currently showing banner
				if (!placementNameInView.equals(updatedAdUnit.getName())) {
					return false;
				}
				// else go ahead and show the currently shown placement, to pull back the autorefresh stopped.
				adUnit = _maxMediationBannerAdUnitController.getAdUnitForName(placementNameInView);
				if (adUnit == null) {
					return false;
				}
				adUnit.setShowScheduled(false);
				_maxMediationBannerAdUnitController.updateNameToAdUnitMap(adUnit.getName(), adUnit);
			} else {
				// Game calls and callbacks after the interval hide the current view before the
				// best unit is shown.
				MaxAdView maxAdView = _maxMediationBannerAdUnitController.getAdViewForPlacementName(placementNameInView);
				hideAdView(maxAdView);
			}

			// A non-zero CPM means the unit is loaded and not yet shown, because showPlacement
			// zeroes it. A re-show of the current placement therefore sends no view_cpm event.
			if (_maxMediationBannerAdUnitController.shouldFireTrackingForFeature() && adUnit.getCpm() != 0.0) {
				try {
					String activeAdUnits = getNumberOfLoadedAdUnits() + "@" + getNumberOfAdUnitsInitialised();
					String cpms = adUnit.getCpm() + "";
					String cpmDataForAllAdUnits = getCPMDataForAllAdUnits();
					String adUnitNamePair = adUnit.getAdUnitId() + "@" + adUnit.getName();
					_maxAds.sendAdTracking("multiple_banners", "view_cpm", activeAdUnits, cpms, cpmDataForAllAdUnits, adUnitNamePair);
				} catch (Exception e) {
					Analytics.logException(e);
				}
			}

			_bannerShownAt = currentTimestamp;
			boolean ok = showPlacement(adUnit.getAdUnitId(), isFreshShow);
			if (!ok) {
				return false;
			}
		}

		// cache and then show logic
		if (!adUnit.getLoadScheduled()) {
			AdUnitBanner finalAdUnit = adUnit;
			adUnit.setLoadScheduled(true);
			_maxMediationBannerAdUnitController.updateNameToAdUnitMap(finalAdUnit.getName(), finalAdUnit);

			long bannerReloadIntervalInMillis = TimeUnit.SECONDS.toMillis(_maxMediationBannerAdUnitController.getBannerReloadInterval());
			Mediation.getInstance().getMActivity().runOnUiThread(() -> {
				// The Handler is created inside runOnUiThread so it binds to the main looper, and
				// the delayed work runs there.
				new Handler().postDelayed(() -> {
					finalAdUnit.setLoadScheduled(false);
					_maxMediationBannerAdUnitController.updateNameToAdUnitMap(finalAdUnit.getName(), finalAdUnit);
					load(finalAdUnit.getAdUnitId(), false);
				}, bannerReloadIntervalInMillis);
			});
		}

		// Re-show timer. After the refresh interval it re-runs checkAndShowBanner with this unit,
		// but only if _nextBannerAt has passed and a banner is still wanted. A later show moves
		// _nextBannerAt forward, so a stale timer does nothing. By then the interval has elapsed,
		// so the call hides the current view and shows the best unit.
		if (!adUnit.getShowScheduled()) {
			AdUnitBanner finalAdUnit1 = adUnit;
			adUnit.setShowScheduled(true);
			_maxMediationBannerAdUnitController.updateNameToAdUnitMap(finalAdUnit1.getName(), finalAdUnit1);

			_nextBannerAt = _bannerShownAt + _maxMediationBannerAdUnitController.getBannerRefreshInterval();
			long nextRefreshTime = TimeUnit.SECONDS.toMillis(_maxMediationBannerAdUnitController.getBannerRefreshInterval());
			Mediation.getInstance().getMActivity().runOnUiThread(() -> {
				new Handler().postDelayed(() -> {
					finalAdUnit1.setShowScheduled(false);
					_maxMediationBannerAdUnitController.updateNameToAdUnitMap(finalAdUnit1.getName(), finalAdUnit1);
					if (_nextBannerAt <= MediationUtil.getCurrentTimestamp() && shouldShow) {
						checkAndShowBanner(finalAdUnit1, false);
					}
				}, nextRefreshTime);
			});
		}

		return true;
	}

	/**
	 * A unit that is on screen or mid-load is kept; only other units are handed to the controller
	 * for teardown.
	 */
	public boolean deInitAdUnit(AdUnit adUnit) {
		if (!placementNameInView.equals(adUnit.getName()) && !adUnit.getLoadInProgress()) {
			return _maxMediationBannerAdUnitController.deInitAdUnit(adUnit);
		} else {
			Log.d("DTC", "mediation log: max: cait: unable to destroy banner adUnit - either loading or showing " + adUnit.getName());
			return false;
		}
	}

	public int getAdUnitsActive() {
		return _maxMediationBannerAdUnitController.getNumberOfAdUnitsInitialised();
	}

	public HashMap<String, AdUnitBanner> getAdUnitsMap() {
		return _maxMediationBannerAdUnitController.getNameToAdUnitMap();
	}

	public String getCPMDataForAllAdUnits() {
		StringBuilder cpmData = new StringBuilder();
		for (Map.Entry<String, AdUnitBanner> set : this.getAdUnitsMap().entrySet()) {
			AdUnitBanner updatedAdUnit = set.getValue();
			if (updatedAdUnit == null || !updatedAdUnit.getLoaded()) {
				continue;
			}
			cpmData.append(updatedAdUnit.getCpm()).append("@");
		}
		if (cpmData.length() > 0) {
			return cpmData.substring(0, cpmData.length() - 1);
		} else {
			return "";
		}
	}

	public String getCpmCeilValueToSet() {
		return cpmCeilValueToSet;
	}

	public String getCpmFloorValueToSet() {
		return cpmFloorValueToSet;
	}

	public MaxMediationBannerAdUnitController getMaxMediationBannerAdUnitControllerInstance() {
		return _maxMediationBannerAdUnitController;
	}

	public int getNumberOfAdUnitsInitialised() {
		return _maxMediationBannerAdUnitController.getNumberOfAdUnitsInitialised();
	}

	/**
	 * Counts non-null units whose loaded flag is set; shown units are excluded because
	 * showPlacement clears their flag.
	 */
	public int getNumberOfLoadedAdUnits() {
		Log.d("DTC", "mediation log: max: multiple banners: getNumberOfLoadedAdUnits: " + this.getAdUnitsMap().toString());
		int adUnitLoadedCount = 0;

		for (Map.Entry<String, AdUnitBanner> set : this.getAdUnitsMap().entrySet()) {
			AdUnitBanner updatedAdUnit = set.getValue();
			if (updatedAdUnit != null && updatedAdUnit.getLoaded()) {
				adUnitLoadedCount++;
			}
		}
		return adUnitLoadedCount;
	}

	public boolean getShouldShowFlutterBanner() {
		return shouldShowFlutterBanner;
	}

	public boolean getShowingBanner() {
		return showingBanner;
	}

	public int getTotalAdUnitsAllowedInSession() {
		return _maxMediationBannerAdUnitController.getTotalAdUnitsAllowedInSession();
	}

	/**
	 * Values are only stored here and take effect on the next load or addBannerToFlutterView call.
	 */
	public void handlePriceCeilingUpdates(String ceilValue, String floorValue) {
		cpmCeilValueToSet = ceilValue;
		cpmFloorValueToSet = floorValue;
	}

	/**
	 * Both flags are cleared before any lookup, so even when this returns false, pending re-show
	 * timers and onLoaded stop showing banners. placementNameInView is cleared later on the UI
	 * thread.
	 */
	public boolean hidePlacement() {
		Log.d("DTC", "mediation log: max: multiple banners: coming here to hide banner ad " + placementNameInView);
		shouldShow = false;
		showingBanner = false;

		AdUnitBanner adUnit = _maxMediationBannerAdUnitController.getAdUnitForName(placementNameInView);
		if (adUnit == null) {
			Log.d("DTC", "mediation log: max: multiple banners: hidePlacement adUnit is null for " + placementNameInView);
			return false;
		}

		MaxAdView maxAdView = _maxMediationBannerAdUnitController.getAdViewForAdUnitId(adUnit.getAdUnitId());
		if (maxAdView == null) {
			Log.d("DTC", "mediation log: max: multiple banners: banner view is null " + adUnit.getAdUnitId());
			return false;
		}

		Mediation.getInstance().getMActivity().runOnUiThread(() -> {
			placementNameInView = "";

			maxAdView.setVisibility(View.GONE);
			maxAdView.stopAutoRefresh();

			_maxAds.sendAdTrackingWithAdUnitId(adUnit, "hidden", "", "", adUnit.getAdUnitId());
		});
		Mediation.getInstance().getUnifiedTracking().bannerHidden(adUnit);
		adUnit.setLastHideRequestTime();
		return true;
	}

	public void init() {
		Track.trackCounter("ad_tracking_max", "banner_init", MediationConstants.AD_MEDIATION_MAX, "", "", "", "", "", "");
	}

	public boolean isMultipleBannerCachingOn() {
		return _maxMediationBannerAdUnitController.isMultipleBannerCachingOn();
	}

	/**
	 * An empty id selects banner_0. Requests are refused when there is no view (tracked as
	 * request_fail), a reload is already scheduled, or the unit is still loaded; an in-progress
	 * load is not checked here.
	 */
	public boolean load(String adUnitId, boolean ignoreCache) {
		Log.d("DTC", "mediation log: max: multiple banners: calling to load banner");

		AdUnitBanner adUnit;
		if (adUnitId.equals("")) {
			adUnit = _maxMediationBannerAdUnitController.getAdUnitForName("BANNER".toLowerCase() + "_0");
		} else {
			adUnit = _maxMediationBannerAdUnitController.getAdUnitForAdUnitId(adUnitId);
		}

		if (adUnit == null) {
			Log.d("DTC", "mediation log: max: multiple banners: banner adUnit is null for " + adUnitId);
			return false;
		}

		MaxAdView maxAdView = _maxMediationBannerAdUnitController.getAdViewForAdUnitId(adUnitId);
		if (maxAdView == null) {
			_maxAds.sendAdTrackingWithAdUnitId(adUnit, "request_fail", "", "");
			Log.d("DTC", "mediation log: max: multiple banners: maxAdView is null, so not loading");
			return false;
		}

		if (adUnit.getLoadScheduled()) {
			Log.d("DTC", "mediation log: max: multiple banners: load is already scheduled " + adUnitId);
			return false;
		}

		if (adUnit.getLoaded()) {
			Log.d("DTC", "mediation log: max: multiple banners: banner is already loaded, so not loading");
			return false;
		}

		Mediation.getInstance().getMActivity().runOnUiThread(() -> {
			// ignoreCache is true only for the backoff retry from onAdLoadFailed, which is
			// reported as a retry_request.
			String requestReason = ignoreCache ? "retry_request" : "initial_request";
			adUnit.updateDataBeforeRequest(requestReason);
			adUnit.setAdRequestTime();
			adUnit.setLoadInProgress(true);

			_maxMediationBannerAdUnitController.updateNameToAdUnitMap(adUnit.getName(), adUnit);

			_maxAds.sendAdTrackingWithAdUnitId(adUnit, "request", "" + adUnit.getRequestCount(), "");
			Mediation.getInstance().getUnifiedTracking().requestTracking(adUnit, requestReason);

			// update tracking table.
			if (_maxMediationBannerAdUnitController.shouldFireTrackingForFeature()) {
				try {
					String activeAdUnits = getNumberOfLoadedAdUnits() + "@" + _maxMediationBannerAdUnitController.getNumberOfAdUnitsInitialised();
					String retryAttempt = adUnit.getRetryAttempt() + "@" + _maxMediationBannerAdUnitController.getBannerReloadInterval() + "@" + _maxMediationBannerAdUnitController.getBannerRefreshInterval();
					String cpmDataForAllAdUnits = getCPMDataForAllAdUnits();
					String adUnitNamePair = adUnit.getAdUnitId() + "@" + adUnit.getName();
					_maxAds.sendAdTracking("multiple_banners", "request", activeAdUnits, retryAttempt, cpmDataForAllAdUnits, adUnitNamePair);
				} catch (Exception e) {
					Analytics.logException(e);
				}
			}

			maxAdView.setPlacement(adUnit.getName());
			Log.d("DTC", "mediation log: max: multiple banners: load call for " + maxAdView.getAdUnitId() + " " + adUnitId);

			if (_maxMediationBannerAdUnitController.isMultipleBannerCachingOn()) {
				int count = getNumberOfLoadedAdUnits();
				Log.d("DTC", "mediation log: max: multiple banners: call to set price data: " + count + " " + _maxMediationBannerAdUnitController.getBannerThreshold() + " " + ignoreCache + " " + cpmFloorValueToSet + " " + cpmCeilValueToSet);

				// With caching on, once the loaded count reaches the threshold and this is not a
				// retry, only the floor is applied; otherwise only the ceiling is. Example:
				// threshold 2 with two loaded units gives floor only on an initial request, but
				// ceiling only on a retry.
				if (count >= _maxMediationBannerAdUnitController.getBannerThreshold() && !ignoreCache) {
					if (!cpmFloorValueToSet.equals("")) {
						_maxMediationBannerAdUnitController.setDynamicBidForAdView(maxAdView, "", cpmFloorValueToSet);
					}
				} else {
					if (!cpmCeilValueToSet.equals("")) {
						_maxMediationBannerAdUnitController.setDynamicBidForAdView(maxAdView, cpmCeilValueToSet, "");
					}
				}
			}

			boolean isAmazonBannerAdsEnabled = _maxAds.maxMediationAPS.isAmazonBannerAdsEnabled();
			if (isAmazonBannerAdsEnabled && _maxAds.maxMediationAPS.getInitDone()) {
				_maxAds.maxMediationAPSBanners.getAmazonBannerBids(maxAdView);
			} else {
				maxAdView.loadAd();
			}

			Log.d("DTC", "mediation log: max: multiple banners: request banner");
			// A preloaded view stays invisible while no banner is wanted. Auto-refresh is stopped
			// so only this class's timers drive reloads.
			if (!shouldShow) {
				maxAdView.setVisibility(View.GONE);
			}
			maxAdView.stopAutoRefresh();
		});
		return true;
	}

	public void newCPMCeilAfterBannerImpressionReceived(String cpm) {
		cpmCeilPostImpression = cpm;
	}

	public void onAdClicked(MaxAd maxAd) {
		Log.d("DTC", "mediation log: max: multiple banners: onAdClicked");
		if (maxAd == null) {
			return;
		}
		AdUnitBanner adUnit = _maxMediationBannerAdUnitController.getAdUnitForAdUnitId(maxAd.getAdUnitId());
		if (adUnit == null) {
			Log.d("DTC", "mediation log: max: multiple banners: onAdClicked: adUnit is null " + maxAd.getAdUnitId());
			return;
		}
		String adUnitNamePair = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@" + maxAd.getWaterfall().getName();
		_maxAds.sendAdTrackingWithAdUnitId(adUnit, "click", maxAd.getAdReviewCreativeId(), maxAd.getNetworkName(), adUnitNamePair);
	}

	public void onAdCollapsed(MaxAd maxAd) {
		Log.d("DTC", "mediation log: max: multiple banners: banner collapsed");
	}

	public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
		if (maxAd == null) {
			return;
		}
		AdUnitBanner adUnit = _maxMediationBannerAdUnitController.getAdUnitForAdUnitId(maxAd.getAdUnitId());
		if (adUnit == null) {
			Log.d("DTC", "mediation log: max: multiple banners: onAdDisplayFailed: adUnit is null " + maxAd.getAdUnitId());
			return;
		}
		// Only the first 50 characters of the error text go into tracking.
		_maxAds.sendAdTrackingWithAdUnitId(adUnit, "view_fail", "" + maxError.toString().substring(0, Math.min(50, maxError.toString().length())), "");
	}

	public void onAdExpanded(MaxAd maxAd) {
		Log.d("DTC", "mediation log: max: multiple banners: banner expanded");
	}

	/**
	 * Clears both load flags so the unit can be requested again and reports the failed load to
	 * Mediation. Retries are scheduled only when multiple-banner caching is on.
	 */
	public void onAdLoadFailed(String adUnitId, MaxError maxError) {
		Log.d("DTC", "mediation log: max: multiple banners: banner failed, " + maxError.toString() + " - " + adUnitId);
		AdUnitBanner adUnit = _maxMediationBannerAdUnitController.getAdUnitForAdUnitId(adUnitId);
		if (adUnit == null) {
			Log.d("DTC", "mediation log: max: multiple banners: onAdLoadFailed: adUnit is null " + adUnitId);
			return;
		}

		adUnit.setLoadInProgress(false);
		adUnit.setLoaded(false);
		_maxMediationBannerAdUnitController.updateNameToAdUnitMap(adUnit.getName(), adUnit);

		Mediation.getInstance().updateAdUnitLoadStatus(false, adUnit);

		String adUnitNamePair = adUnit.getAdUnitId() + "@";
		if (maxError.getWaterfall() != null) {
			adUnitNamePair += maxError.getWaterfall().getName();
		}
		_maxAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail", "" + adUnit.getAdTimeToLoad(), maxError.toString().substring(0, Math.min(50, maxError.toString().length())), adUnitNamePair);

		// fire server exception
		String failMessage = "ad_tracking_max" + "-" + adUnit.getTrackP() + "-" + "load_fail";
		Track.trackCounter("exception", "", maxError.toString(), failMessage, "", "", "", "", "");

		if (_maxMediationBannerAdUnitController.isMultipleBannerCachingOn()) {
			// The decision maker has already counted this attempt.
			_maxMediationBannerAdUnitController.updateNameToAdUnitMap(adUnit.getName(), adUnit);

			// exponential backoff, capped at 2^6 seconds
			int retryDelay = (int) Math.pow(2, Math.min(6, adUnit.getRetryAttempt()));
			long bannerReloadIntervalInMillis = TimeUnit.SECONDS.toMillis(retryDelay);
			new Handler().postDelayed(() -> load(adUnitId, true), bannerReloadIntervalInMillis);
		}
	}

	/**
	 * Loaded-count and CPM-list tracking are sent before this unit is marked loaded, so they
	 * reflect the pool as it was just before this ad arrived.
	 */
	public void onLoaded(MaxAd maxAd) {
		if (maxAd == null) {
			return;
		}
		Log.d("DTC", "mediation log: max: multiple banners: onLoaded: id " + maxAd.getAdUnitId() + ", network " + maxAd.getNetworkName() + " revenue " + Double.parseDouble(new Formatter(Locale.US).format("%.6f", maxAd.getRevenue() * 1000).toString()));

		AdUnitBanner adUnit = _maxMediationBannerAdUnitController.getAdUnitForAdUnitId(maxAd.getAdUnitId());
		if (adUnit == null) {
			Log.d("DTC", "mediation log: max: multiple banners: onLoaded: adUnit is null " + maxAd.getAdUnitId());
			return;
		}

		String formattedRevenue = String.format(Locale.US, "%.2f", maxAd.getRevenue() * 1000);

		if (_maxMediationBannerAdUnitController.shouldFireTrackingForFeature()) {
			// add for updating tracking table.
			try {
				String activeAdUnits = getNumberOfLoadedAdUnits() + "@" + getNumberOfAdUnitsInitialised();
				String reloadTime = formattedRevenue + "@" + _maxMediationBannerAdUnitController.getBannerReloadInterval() + "@" + adUnit.getRetryAttempt();
				String cpmDataForAllAdUnits = getCPMDataForAllAdUnits();
				String adUnitNamePair = adUnit.getAdUnitId() + "@" + adUnit.getName();
				_maxAds.sendAdTracking("multiple_banners", "load", activeAdUnits, reloadTime, cpmDataForAllAdUnits, adUnitNamePair);
			} catch (Exception e) {
				Analytics.logException(e);
			}
		}

		// CPM is revenue times 1000, rounded to six decimals through a US-locale string and parsed
		// back. Example: revenue 0.0012345678 gives 1.234568.
		adUnit.setCpm(Double.parseDouble(new Formatter(Locale.US).format("%.6f", maxAd.getRevenue() * 1000).toString()));

		adUnit.setLoadInProgress(false);
		adUnit.setLoaded(true);
		adUnit.resetRetryAttempt();

		_maxMediationBannerAdUnitController.updateNameToAdUnitMap(adUnit.getName(), adUnit);

		Mediation.getInstance().updateAdUnitLoadStatus(true, adUnit);

		// This may not change the screen, because checkAndShowBanner's refresh-interval guard can
		// return false for a unit that is not on screen.
		if (shouldShow) {
			checkAndShowBanner(adUnit, false);
		}

		// tracking field second param
		String engineGenuses = maxAd.getNetworkName() + "@";
		try {
			Formatter fmt = new Formatter(Locale.US);
			if (!adUnit.getCpmCeil().equals("") && !adUnit.getCpmFloor().equals("") && !cpmCeilPostImpression.equals("")) {
				fmt.format("%.6f", Double.parseDouble(adUnit.getCpmCeil()));
				engineGenuses = engineGenuses + fmt + ",";
				fmt.close();
				fmt = new Formatter(Locale.US);
				fmt.format("%.6f", Double.parseDouble(adUnit.getCpmFloor()));
				engineGenuses = engineGenuses + fmt + ",";
				fmt.close();
				fmt = new Formatter(Locale.US);
				fmt.format("%.6f", Double.parseDouble(cpmCeilPostImpression));
				engineGenuses = engineGenuses + fmt + ",";
				fmt.close();
			}

			fmt = new Formatter(Locale.US);
			fmt.format("%.6f", maxAd.getRevenue());
			engineGenuses = engineGenuses + fmt.toString();
			fmt.close();
		} catch (Exception e) {
			Analytics.logException(e);
		}
		Log.d("DTC", "mediation log: max: multiple banners: load tracking genus field " + engineGenuses + " " + adUnit.getCpmCeil() + " " + cpmCeilPostImpression);

		String adUnitNamePair = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@" + maxAd.getWaterfall().getName();
		String loadStageTime = adUnit.getAdTimeToLoad() + "@" + adUnit.getTimeFromLastLoad() + "@" + adUnit.getRequestCount();
		_maxAds.sendAdTrackingWithAdUnitId(adUnit, "load", loadStageTime, engineGenuses, adUnitNamePair);

		// The decision maker sets the last load time after this tracking, so the time from last
		// load reported above is measured from the previous load.
		_maxMediationBannerAdUnitController.updateNameToAdUnitMap(adUnit.getName(), adUnit);
	}

	public void setMultipleBannersCachingData(MethodCall call) {
		_maxMediationBannerAdUnitController.setMultipleBannersCachingData(call);
	}

	public void setShouldShowFlutterBanner(boolean shouldShow) {
		shouldShowFlutterBanner = shouldShow;
	}

	public void setShouldShowBanner(boolean shouldShow) {
		this.shouldShow = shouldShow;
	}

	/**
	 * Unlike the pooled views, the Flutter view relies on MAX auto-refresh, which is started on
	 * show and stopped on hide.
	 */
	public void showOrHideFlutterBanner(Activity activity, boolean shouldShow) {
		if (flutterBannerView != null) {
			if (shouldShow) {
				activity.runOnUiThread(() -> {
					Log.d("DTC", "mediation log: max: multiple banners: Flutter showing banner");
					flutterBannerView.setVisibility(View.VISIBLE);
					flutterBannerView.startAutoRefresh();
				});
			} else {
				activity.runOnUiThread(() -> {
					Log.d("DTC", "mediation log: max: multiple banners: Flutter hiding banner");
					flutterBannerView.setVisibility(View.GONE);
					flutterBannerView.stopAutoRefresh();
				});
			}
		}
	}

	/**
	 * Expects MULTIPLE_BANNER to hold a JSON string that maps banner_N names to ad unit ids;
	 * "null" or "" resets caching status. Names are scanned from banner_0 upward and stop at the
	 * first missing index, so {"banner_0":"a","banner_2":"c"} only processes banner_0.
	 */
	public void updateAdUnit(JSONObject object) {
		Log.d("DTC", "mediation log: max: multiple banners: updateAdUnits " + object);

		if (!object.has("MULTIPLE_BANNER")) {
			return;
		}
		try {
			String configObject = object.getString("MULTIPLE_BANNER");

			// for null to string config
			if (configObject.equals("null") || configObject.equals("")) {
				Log.d("DTC", "mediation log: max: multiple banners: null config received: " + configObject.equals("null") + " " + configObject.equals(""));
				_maxMediationBannerAdUnitController.resetMultipleBannerCachingStatus();
				return;
			}

			JSONObject updatedObject = new JSONObject(configObject);
			Log.d("DTC", "mediation log: multiple banners: updateAdUnits object: " + updatedObject);

			int index = 0;
			while (true) {
				String adUnitName = "BANNER".toLowerCase() + "_" + index;

				AdUnitBanner adUnit = _maxMediationBannerAdUnitController.getAdUnitForName(adUnitName);

				if (!updatedObject.has(adUnitName)) {
					break;
				}

				String adUnitId = updatedObject.getString(adUnitName);
				// An existing unit gets the new id and a load right away. A new unit is
				// initialised through the controller, and only banner_0 is created with
				// isLoadAvailable set.
				if (adUnit != null) {
					adUnit.setAdUnitId(adUnitId);
					_maxMediationBannerAdUnitController.updateNameToAdUnitMap (adUnitName, adUnit);
					load(adUnit.getAdUnitId(), false);
				} else {
					boolean isLoadAvailable = false;
					if (adUnitName.equals("BANNER".toLowerCase() + "_0")) {
						isLoadAvailable = true;
					}
					_maxMediationBannerAdUnitController.initialiseAdUnit(Mediation.getInstance().getMActivity(), adUnitName, adUnitId, isLoadAvailable);
				}
				index++;
			}
		} catch (JSONException e) {
			// Units handled before a JSON error keep their updates; the rest of the scan is
			// skipped.
			e.printStackTrace();
			Analytics.logException(e);
		}
	}
}
