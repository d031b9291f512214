package in.mellavo.admon.src.interfaces;

/**
 * Screen transition calls of a mediation network: the unit names that compete for the transition ad.
 */
public interface ScreenTransitionInterface {
    String appendScreenTransitionAdUnitNames(String colonSeparatedAdUnitNames);
}
