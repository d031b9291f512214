// Stand-in for BidMachine targeting params: the external user ids for ad requests, which the stand-in ads don't read.
package io.bidmachine;

import java.util.List;

public class TargetingParams {
    public TargetingParams setExternalUserIds(List<ExternalUserId> externalUserIds) {
        return this;
    }
}
