package in.mellavo.admon.src.admonNetwork.max.customAdapter.networks;

/**
 * The internal "PS Custom Network" adapter's side: the network it served per ad type. Only that
 * adapter would know it; this app ships none, so no network is known.
 */
public class InternalCustomAdapterController {

    private static InternalCustomAdapterController internalCustomAdapterController;

    public static InternalCustomAdapterController getInstance() {
        if (internalCustomAdapterController == null) {
            internalCustomAdapterController = new InternalCustomAdapterController();
        }
        return internalCustomAdapterController;
    }

    public String getNetworkShown(String adTypeName) {
        return "";
    }

    /** Nothing is recorded, so there is nothing to reset. */
    public void resetNetworkShown(String adTypeName) {
    }
}
