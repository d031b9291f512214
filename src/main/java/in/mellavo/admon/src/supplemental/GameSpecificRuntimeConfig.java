package in.mellavo.admon.src.supplemental;

import java.util.List;

/**
 * The runtime keys a game reads for a feature, in the order of the runtime string's ':' fields.
 * With cohort buckets on, the first two fields are the payer and non-payer cohort day buckets.
 */
public class GameSpecificRuntimeConfig {
    public final List<String> runtimesToLoad;
    public final boolean isCohortBucketEnabled;

    public GameSpecificRuntimeConfig(List<String> runtimesToLoad, boolean isCohortBucketEnabled) {
        this.runtimesToLoad = runtimesToLoad;
        this.isCohortBucketEnabled = isCohortBucketEnabled;
    }
}
