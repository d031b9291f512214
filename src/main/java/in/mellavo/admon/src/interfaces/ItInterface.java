package in.mellavo.admon.src.interfaces;

/**
 * Interstitial calls of a mediation network: the unit names that compete for an interstitial.
 */
public interface ItInterface {
    String appendItCachingAdUnitNames();
}
