package in.mellavo.admon.src.interfaces;

/**
 * Rewarded calls of a mediation network: the unit names added to the rewarded candidates.
 */
public interface RvInterface {
    String appendRvCachingAdUnitNames(String colonSeparatedAdUnitNames);
}
