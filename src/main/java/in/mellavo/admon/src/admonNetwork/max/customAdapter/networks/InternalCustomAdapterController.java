package in.mellavo.admon.src.admonNetwork.max.customAdapter.networks;

import java.util.HashMap;

/**
 * State of the internal "PS Custom Network" adapter: the network it served per ad type. Only that
 * adapter fills it; this app ships none, so no network is known.
 */
public class InternalCustomAdapterController {

    private static InternalCustomAdapterController internalCustomAdapterController;
    private final HashMap<String, String> networkShown = new HashMap<>();

    public static InternalCustomAdapterController getInstance() {
        if (internalCustomAdapterController == null) {
            internalCustomAdapterController = new InternalCustomAdapterController();
        }
        return internalCustomAdapterController;
    }

    public String getNetworkShown(String adTypeName) {
        String network = networkShown.get(adTypeName);
        return network != null ? network : "";
    }

    public void resetNetworkShown(String adTypeName) {
        networkShown.remove(adTypeName);
    }
}
