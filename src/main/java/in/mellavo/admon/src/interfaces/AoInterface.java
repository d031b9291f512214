package in.mellavo.admon.src.interfaces;

/**
 * App-open calls of a mediation network: candidates, unit start-up and the loaded count.
 */
public interface AoInterface {
    String appendAppOpenCachingAdUnitNames(String colonSeparatedAdUnitNames);

    void checkAndInitAppOpenAds();

    int numberOfAppOpenAdUnitsLoaded();
}
