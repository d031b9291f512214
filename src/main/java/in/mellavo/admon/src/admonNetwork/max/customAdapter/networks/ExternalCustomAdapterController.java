package in.mellavo.admon.src.admonNetwork.max.customAdapter.networks;

import android.util.Log;

import in.mellavo.common.Track;

import java.util.HashMap;

/**
 * State of the external "ps custom network 2" adapter: the network that served each ad type and the
 * CPM its user supplied for each ad unit. Only that adapter fills them; this app ships none, so no
 * network or CPM is known (getAdShownNetworkCpm gives -1) and MAX's own revenue counts.
 */
public class ExternalCustomAdapterController {

    private static ExternalCustomAdapterController externalCustomAdapterController;
    private final HashMap<String, String> networkShown = new HashMap<>();
    private final HashMap<String, Double> adShownNetworkCpm = new HashMap<>();

    public static ExternalCustomAdapterController getInstance() {
        if (externalCustomAdapterController == null) {
            externalCustomAdapterController = new ExternalCustomAdapterController();
        }
        return externalCustomAdapterController;
    }

    public double getAdShownNetworkCpm(String adUnitName) {
        Double cpm = adShownNetworkCpm.get(adUnitName);
        return cpm != null ? cpm : -1;
    }

    public String getNetworkShown(String adTypeName) {
        String network = networkShown.get(adTypeName);
        return network != null ? network : "";
    }

    public void resetNetworkShown(String adTypeName) {
        networkShown.remove(adTypeName);
    }

    public void fireRequestTrackingForExternalFlowLogic(String adType, String adUnitId, boolean loaded) {
        Track.trackCounter("ad_tracking_max", "custom_adapter", adType, "external_request", adUnitId, loaded ? "success" : "fail", "", "", "");
    }

    public void processLoadAdEvent(String adUnitId, String adType) {
        Log.d("DTC", "mediation log: max: customAdapter: external: load " + adType + " " + adUnitId);
    }

    public void sendBannerShowCall() {
        Log.d("DTC", "mediation log: max: customAdapter: external: banner shown " + getNetworkShown("banner"));
    }

    /**
     * The user-supplied CPM of a shown ad is used once, for its revenue.
     */
    public void handleAdShownEvent(String adUnitName, String response) {
        adShownNetworkCpm.remove(adUnitName);
        Log.d("DTC", "mediation log: max: customAdapter: external: shown " + adUnitName + " " + response);
    }
}
