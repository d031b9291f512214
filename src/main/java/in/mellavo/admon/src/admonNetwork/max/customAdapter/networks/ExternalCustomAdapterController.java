package in.mellavo.admon.src.admonNetwork.max.customAdapter.networks;

import android.util.Log;

import in.mellavo.common.Track;

/**
 * The external "ps custom network 2" adapter's side: the network that served each ad type and the
 * CPM its user supplied for each ad unit. Only that adapter would know them; this app ships none, so
 * no network or CPM is known (getAdShownNetworkCpm gives -1) and MAX's own revenue counts.
 */
public class ExternalCustomAdapterController {

    private static ExternalCustomAdapterController externalCustomAdapterController;

    public static ExternalCustomAdapterController getInstance() {
        if (externalCustomAdapterController == null) {
            externalCustomAdapterController = new ExternalCustomAdapterController();
        }
        return externalCustomAdapterController;
    }

    public double getAdShownNetworkCpm(String adUnitName) {
        return -1;
    }

    public String getNetworkShown(String adTypeName) {
        return "";
    }

    /** Nothing is recorded, so there is nothing to reset. */
    public void resetNetworkShown(String adTypeName) {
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

    public void handleAdShownEvent(String adUnitName, String response) {
        Log.d("DTC", "mediation log: max: customAdapter: external: shown " + adUnitName + " " + response);
    }
}
