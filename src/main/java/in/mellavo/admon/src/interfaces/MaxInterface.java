package in.mellavo.admon.src.interfaces;

/**
 * MAX-specific calls: successful loads per ad unit id, read by the custom adapters.
 */
public interface MaxInterface {
    int getLoadCountForAdUnit(String adUnitId);
}
