// Stand-in for BidMachine targeting params: the external user ids sent with each ad request.
package io.bidmachine;

import java.util.ArrayList;
import java.util.List;

public class TargetingParams {
    private List<ExternalUserId> externalUserIds = new ArrayList<>();

    public TargetingParams setExternalUserIds(List<ExternalUserId> externalUserIds) {
        this.externalUserIds = externalUserIds;
        return this;
    }
}
